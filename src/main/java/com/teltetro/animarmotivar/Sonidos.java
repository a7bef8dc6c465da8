package com.teltetro.animarmotivar;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * The app's sounds: one looping music track at a time.
 */
public class Sonidos {

    static MediaPlayer musica;

    /**
     * Plays the raw resource id in a loop. While music is playing, a second call starts nothing.
     */
    public static void playMusic(Context c, int id) {
        if (musica != null && musica.isPlaying()) {
            return;
        }
        pararTodo();
        try {
            musica = MediaPlayer.create(c, id);
            musica.setLooping(true);
            musica.start();
        } catch (Exception e) {
            musica = null;
        }
    }

    public static void pararTodo() {
        if (musica != null) {
            musica.stop();
            musica.release();
            musica = null;
        }
    }
}
