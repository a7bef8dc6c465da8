/*
 * Starts SplashScreen with the ad code set up and checks each menu button: play, rate, more apps
 * and sound. Sonidos.musica is static, so parar releases any player after each test to keep music
 * from carrying over into the next one.
 */
package com.teltetro.animarmotivar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    SplashScreen menu;

    @Before
    public void arrancar() throws Exception {
        ServidorPubli.iniciar();
        ActivityController<SplashScreen> c = Robolectric.buildActivity(SplashScreen.class);
        ServidorPubli.esperarHilos(c::setup);
        menu = c.get();
    }

    @After
    public void parar() {
        Sonidos.pararTodo();
    }

    @Test
    public void arrancaElMenuYLaPublicidad() {
        assertEquals("Sound: OFF", ((Button) menu.findViewById(R.id.sonido)).getText().toString());
        assertNotNull(Common.logger);
        // Setup stores 1 under ultima_version_app in the InPubli preferences.
        assertEquals(1, menu.getSharedPreferences("InPubli", Context.MODE_PRIVATE).getInt("ultima_version_app", 0));
    }

    @Test
    public void jugarAbreElEditorYMenuVuelve() {
        menu.findViewById(R.id.jugar).performClick();
        // Play finishes the menu and starts Editor; the editor's menu button then finishes the
        // editor and starts SplashScreen again.
        assertTrue(menu.isFinishing());
        Intent i = shadowOf(menu).getNextStartedActivity();
        assertEquals(Editor.class.getName(), i.getComponent().getClassName());
        Editor editor = Robolectric.buildActivity(Editor.class, i).setup().get();
        editor.findViewById(R.id.menu).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(SplashScreen.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void valorarAbreLaTiendaOLaWeb() {
        // checkActivities(true) makes startActivity throw for intents that nothing resolves; with
        // only the web intent resolvable, the click opens the web page, and once the market intent
        // resolves, that is opened instead.
        shadowOf(menu.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.teltetro.animarmotivar"));
        shadowOf(menu.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        menu.findViewById(R.id.valorar).performClick();
        assertEquals(web.getData(), shadowOf(menu).getNextStartedActivity().getData());

        Intent tienda = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.teltetro.animarmotivar"));
        shadowOf(menu.getPackageManager()).addResolveInfoForIntent(tienda, new ResolveInfo());
        menu.findViewById(R.id.valorar).performClick();
        assertEquals(tienda.getData(), shadowOf(menu).getNextStartedActivity().getData());
        // Each of the two clicks logs Click_RateUs once.
        assertEquals(2, ShadowLog.getLogsForTag("AppEventsLogger").stream().filter(l -> l.msg.equals("Click_RateUs")).count());
    }

    @Test
    public void masAppsAbreElIntersticialPropioSoloConRed() {
        menu.findViewById(R.id.mas_apps).performClick();
        Intent i = shadowOf(menu).getNextStartedActivity();
        assertEquals(InInterstitial.class.getName(), i.getComponent().getClassName());
        // More apps opens InInterstitial on the inter1.html page and logs click_moreapps.
        assertTrue(i.getStringExtra("url").endsWith("/htmls/inter1.html"));
        assertEquals("click_moreapps", ShadowLog.getLogsForTag("AppEventsLogger").get(0).msg);

        ConnectivityManager cm = (ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the click starts nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        menu.findViewById(R.id.mas_apps).performClick();
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void sonidoEnciendeYApagaLaMusicaDelEditor() {
        // Gives every data source a 1000 ms duration so MediaPlayer.create can prepare under
        // Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        menu.findViewById(R.id.sonido).performClick();
        assertEquals("Sound: ON", ((Button) menu.findViewById(R.id.sonido)).getText().toString());
        ActivityController<Editor> editor = Robolectric.buildActivity(Editor.class).setup();
        MediaPlayer musica = Sonidos.musica;
        assertTrue(musica.isPlaying());
        // A second playMusic while music plays keeps the same player.
        Sonidos.playMusic(editor.get(), R.raw.music);
        assertSame(musica, Sonidos.musica);
        // Pausing the editor stops and releases the music.
        editor.pause();
        assertNull(Sonidos.musica);

        menu.findViewById(R.id.sonido).performClick();
        assertEquals("Sound: OFF", ((Button) menu.findViewById(R.id.sonido)).getText().toString());
        // With sound turned off again, resuming the editor starts no music.
        editor.resume();
        assertNull(Sonidos.musica);
    }
}
