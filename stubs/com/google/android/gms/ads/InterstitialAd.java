// Stand-in for Google Mobile Ads, which no registry here serves: only what Common calls.
// It never loads unless a test sets rellenar; show only counts.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public static boolean rellenar = false;
    public static int mostrados = 0;
    boolean cargado = false;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String id) {}

    public void loadAd(AdRequest request) {
        cargado = rellenar;
    }

    public boolean isLoaded() {
        return cargado;
    }

    public void show() {
        mostrados++;
        cargado = false;
    }
}
