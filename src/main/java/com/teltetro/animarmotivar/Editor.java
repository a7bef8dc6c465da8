/*
 * Screen where the user writes text over a chosen background and shares the result as an image.
 * onCreate requests an interstitial and a banner, wires the toolbar and eleven thumbnail buttons,
 * and only after the first layout of contenedor creates the In_ViewPort vp and adds it to that
 * container. Sharing captures contenedor, with its background and vp, through
 * GuardarImagen.compartir. Music follows the activity's life: it starts in onResume when the
 * "audio" preference is on and stops in onPause.
 */
package com.teltetro.animarmotivar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class Editor extends Activity {

    FrameLayout contenedor;
    In_ViewPort vp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, which is why the title and
        // fullscreen settings are applied first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.editor);
        // An interstitial is requested on entry; the shared cooldown in Common may drop it.
        InPubli.cargarInter();
        InPubli.cargarBanner(findViewById(R.id.banner));
        contenedor = findViewById(R.id.contenedor);

        // The menu button behaves exactly like back, returning to SplashScreen.
        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Opening the thumbnails first closes the text editor if it is open; the strip toggles
        // between VISIBLE and INVISIBLE, so it keeps its space in the layout.
        findViewById(R.id.cambiar_fondo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(vp.texto_isVisible()) {
                    vp.texto_mostrarOcultar();
                }
                if(findViewById(R.id.contenedor_miniaturas).getVisibility()==View.VISIBLE) {
                    findViewById(R.id.contenedor_miniaturas).setVisibility(View.INVISIBLE);
                } else {
                    findViewById(R.id.contenedor_miniaturas).setVisibility(View.VISIBLE);
                }
            }
        });
        // Hides the thumbnails with GONE, unlike the toggle above, and then toggles the text
        // editor.
        findViewById(R.id.escribir).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.contenedor_miniaturas).setVisibility(View.GONE);
                vp.texto_mostrarOcultar();
            }
        });
        // vp is deselected before the capture. The app name is used as the file name, so each
        // share writes the same .jpg under the app's folder in external storage, replacing the
        // previous one.
        findViewById(R.id.compartir).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vp.desseleccionar();
                InPubli.cargarInter();
                GuardarImagen.compartir(contenedor, getString(R.string.app_name), R.layout.cargando, Editor.this, null);
            }
        });
        // Thumbnail miniN sets background fondoN, for N from 1 to 11.
        findViewById(R.id.mini1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { cambiarFondo(1); }
        });
        findViewById(R.id.mini2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { cambiarFondo(2); }
        });
        findViewById(R.id.mini3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { cambiarFondo(3); }
        });
        findViewById(R.id.mini4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { cambiarFondo(4);
            }
        });
        findViewById(R.id.mini5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { cambiarFondo(5); }
        });
        findViewById(R.id.mini6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { cambiarFondo(6); }
        });
        findViewById(R.id.mini7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { cambiarFondo(7); }
        });
        findViewById(R.id.mini8).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { cambiarFondo(8); }
        });
        findViewById(R.id.mini9).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { cambiarFondo(9); }
        });
        findViewById(R.id.mini10).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { cambiarFondo(10); }
        });
        findViewById(R.id.mini11).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { cambiarFondo(11); }
        });

        // vp is built once contenedor has been laid out; the listener removes itself first so this
        // runs only once, and vp stays null until then.
        contenedor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                contenedor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                vp = new In_ViewPort(Editor.this, R.drawable.hecho, R.drawable.cerrar, R.drawable.ampliar);

                // Fonts are registered by asset file name, in this order.
                vp.texto_setResourceAceptar(R.drawable.hecho); //BOTON ACEPTAR
                vp.texto_addTipografia("rubik_medium.ttf");
                vp.texto_addTipografia("fuente1.ttf");
                vp.texto_addTipografia("fuente2.ttf");
                vp.texto_addTipografia("fuente3.ttf");
                vp.texto_addTipografia("fuente4.ttf");
                vp.texto_addTipografia("fuente5.ttf");
                vp.texto_addTipografia("fuente6.ttf");
                contenedor.addView(vp);
            }
        });
    }
    @Override
    public void onResume() {
        super.onResume();
        // Music plays only when the "audio" flag in "prefs" is true; it defaults to off.
        if(getSharedPreferences("prefs", MODE_PRIVATE).getBoolean("audio", false)) {
            Sonidos.playMusic(this, R.raw.music);
        }
    }
    @Override
    public void onPause() { super.onPause(); Sonidos.pararTodo(); }

    /**
     * Finds the drawable by name, so i = 3 looks up fondo3. A missing name gives id 0, which
     * setBackgroundResource treats as removing the background.
     */
    public void cambiarFondo(int i) {
        int id = getResources().getIdentifier("fondo"+i, "drawable",getPackageName());
        contenedor.setBackgroundResource(id);
    }

    /**
     * Back does not return to an earlier activity: it starts SplashScreen and finishes this one.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, SplashScreen.class));
        finish();
    }
}
