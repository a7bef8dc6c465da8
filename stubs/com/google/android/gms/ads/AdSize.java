// Stand-in for Google Mobile Ads, which no registry here serves: only what Common calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public class AdSize {

    public static final AdSize SMART_BANNER = new AdSize();

    /**
     * A smart banner is 32 dp high on screens up to 400 dp high, 50 dp up to 720 dp, else 90 dp.
     */
    public int getHeightInPixels(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float alto = dm.heightPixels / dm.density;
        int dp = alto <= 400 ? 32 : alto <= 720 ? 50 : 90;
        return (int) (dp * dm.density);
    }
}
