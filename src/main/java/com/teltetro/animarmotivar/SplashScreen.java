/*
 * Sets up a full-screen menu, starts the ad code through Common.inicializar, then wires four
 * buttons: play opens Editor and finishes the menu, rate and more-apps hand off to InPubli, and
 * sound flips the audio flag in the "prefs" preferences. The sound label is read back from that
 * stored flag after each toggle and once at creation.
 */
package com.teltetro.animarmotivar;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

/**
 * The launcher activity and the app's menu. It starts the ad code and opens the editor.
 */
public class SplashScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView; the platform rejects a feature
        // request once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash_screen);
        new Common().inicializar(this);

        findViewById(R.id.jugar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SplashScreen.this, Editor.class));
                // Finishing removes the menu from the back stack; in MenuTest the editor's menu
                // button starts a new SplashScreen instead of returning to this one.
                finish();
            }
        });
        findViewById(R.id.valorar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { InPubli.click_rateus(SplashScreen.this); }
        });
        findViewById(R.id.mas_apps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { InPubli.click_moreapps(SplashScreen.this); }
        });
        findViewById(R.id.sonido).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Editor reads the same preference on resume, off by default.
                SharedPreferences sp = getSharedPreferences("prefs", MODE_PRIVATE);
                // With nothing stored, the default false makes the first press turn sound on.
                sp.edit().putBoolean("audio", !sp.getBoolean("audio", false)).commit();
                mostrarSonido();
            }
        });
        mostrarSonido();
    }

    void mostrarSonido() {
        boolean audio = getSharedPreferences("prefs", MODE_PRIVATE).getBoolean("audio", false);
        ((Button) findViewById(R.id.sonido)).setText(audio ? "Sound: ON" : "Sound: OFF");
    }
}
