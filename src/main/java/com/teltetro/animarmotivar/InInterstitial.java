/*
 * Shows a full-screen interstitial: a WebView loads the page named by the launching intent's "url"
 * extra, and any link tapped inside it is handed to another app through ACTION_VIEW instead of
 * loading in place. The display and each tap are passed to Common.Log, tagged with the URL's last
 * path segment. After the first layout pass, a close button sized from the root width is placed
 * over the top-right corner on a drawn circular background, and tapping it finishes the activity.
 */
package com.teltetro.animarmotivar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InInterstitial extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        FrameLayout layoutPadre = new FrameLayout(this);
        layoutPadre.setBackgroundColor(Color.RED);
        setContentView(layoutPadre);
        WebView webview = new WebView(this);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView wv, String url) {
                String[] partes = wv.getUrl().split("/");
                Common.Log("click_inter-"+partes[partes.length-1]);
                try
                {
                    startActivity (
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    );
                }
                catch (ActivityNotFoundException e) {
                    // ignored when no app can open the link
                }
                // Returning true stops the WebView from loading the link itself, so the
                // interstitial page stays on screen.
                return (true);
            }
        });
        webview.setLayoutParams(new FrameLayout.LayoutParams (
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER));
            // The launching intent must carry a "url" string extra.
            Bundle b = getIntent().getExtras();
            String url = b.getString("url");
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(url);
        String[] partes = url.split("/");
        Common.Log("inter_mostrado-"+partes[partes.length-1]);
        layoutPadre.addView(webview);
        // A vertical layer stacked above the WebView. Its only child is a zero-height spacer whose
        // weight of 100 takes all the vertical space.
        LinearLayout layoutEsclavo = new LinearLayout(this);
        layoutEsclavo.setOrientation(LinearLayout.VERTICAL);
        layoutEsclavo.setLayoutParams(new FrameLayout.LayoutParams (
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        View v = new View(this);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,100));
        layoutEsclavo.addView(v);
        layoutPadre.addView(layoutEsclavo);

        // Widths read before layout are 0, so the close button is built in a global-layout
        // callback, when layoutPadre's real width is known.
        layoutPadre.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new OnGlobalLayoutListener() {

                            // The anonymous listener has no constructor, so setView fills this
                            // field and returns the listener before it is registered.
                            FrameLayout layoutPadre;

                            @Override
                            public void onGlobalLayout() {
                                // The listener removes itself on its first call, so the button is
                                // added only once. The removal method's name changed at API 16.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                    layoutPadre.getViewTreeObserver().
                                            removeOnGlobalLayoutListener(this);
                                else
                                    layoutPadre.getViewTreeObserver().
                                            removeGlobalOnLayoutListener(this);
                                TextView cerrar = new TextView(InInterstitial.this);
                                cerrar.setText("\u2715");
                                Bitmap fondo = getFondoCerrar();
                                // All sizes derive from the root width. With a width of 1080 px,
                                // the text is 49 px, the box is 72 px square (1080/15), the margin
                                // is 24 px (1080/45), x is 1080-72-24 = 984, and y is 24.
                                cerrar.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                        layoutPadre.getWidth() / 22);
                                cerrar.setGravity(Gravity.CENTER);
                                cerrar.setTextColor(Color.BLACK);
                                FrameLayout.LayoutParams parametros = new FrameLayout.LayoutParams(
                                        layoutPadre.getWidth() / 15,
                                        layoutPadre.getWidth() / 15
                                );
                                cerrar.setX(layoutPadre.getWidth() - layoutPadre.getWidth() / 15 -
                                        layoutPadre.getWidth() / 45);
                                cerrar.setY(layoutPadre.getWidth() / 45);
                                cerrar.setLayoutParams(parametros);
                                cerrar.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        finish();
                                    }
                                });
                                // The background image takes the same size and position as the
                                // text. It is added first, so the ✕ draws on top of it.
                                ImageView imagen = new ImageView(InInterstitial.this);
                                imagen.setImageBitmap(fondo);
                                FrameLayout.LayoutParams parametrosImagen = new FrameLayout.LayoutParams(
                                        layoutPadre.getWidth() / 15,
                                        layoutPadre.getWidth() / 15
                                );
                                imagen.setX(layoutPadre.getWidth() - layoutPadre.getWidth() / 15 -
                                        layoutPadre.getWidth() / 45);
                                imagen.setY(layoutPadre.getWidth() / 45);
                                imagen.setLayoutParams(parametrosImagen);
                                layoutPadre.addView(imagen);
                                layoutPadre.addView(cerrar);
                            }

                            public OnGlobalLayoutListener setView(FrameLayout layoutPadre)
                            {
                                this.layoutPadre = layoutPadre;
                                return (this);
                            }
                        }.setView(layoutPadre));
    }

    /**
     * Draws a 100×100 button background. A gray circle of radius 48 centred at (52,52) sits
     * beneath a white circle of radius 47 at (50,50), leaving a gray rim toward the bottom-right.
     * The ImageView scales the bitmap to the width/15 square.
     */
    public Bitmap getFondoCerrar() {
        Bitmap output = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);

        final Paint paint2 = new Paint();
        paint2.setAntiAlias(true);
        paint2.setColor(Color.GRAY);

        // An alpha of 0 leaves the corners outside the circles transparent.
        canvas.drawARGB(0, 0, 255, 0);
        canvas.drawCircle(52, 52, 48, paint2);
        canvas.drawCircle(50, 50, 47, paint);

        return output;
    }
}
