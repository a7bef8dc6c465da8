/*
 * Tests InPubli against the server whose base address ServidorPubli.iniciar returns: downloading
 * and caching the config, banner, interstitial, native and rewarded loading, the interstitial
 * cooldown, event logging, and the offline fallbacks. The network classes expose static switches
 * (rellenar, mostrados), and Common.sin_anuncios_hasta and the default Locale are static too, so
 * limpiar puts them back after each test. Tests that need to see which network is picked call
 * iniciar, which hands InPubli the recording listener registro; each request is recorded as a kind
 * plus a network index.
 */
package com.teltetro.animarmotivar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PubliTest {

    String base;
    SplashScreen menu;
    List<String> llamadas = new ArrayList<>();
    /** Records what InPubli asks of its networks; the banner and native calls hand on. */
    InPubli.inPubliListener registro = new InPubli.inPubliListener() {
        public void cargarBanner(int idRed, ViewGroup vg) {
            llamadas.add("banner" + idRed);
            // Handing on to cargarSiguienteBanner makes InPubli try its next network, so a single
            // cargarBanner call records every step it walks.
            InPubli.cargarSiguienteBanner(vg);
        }
        // Interstitial requests are not handed on, so only the first network asked is recorded.
        public void cargarInter(int idRed) { llamadas.add("inter" + idRed); }
        public void cargarNativo(int idRed, ViewGroup vg) {
            llamadas.add("nativo" + idRed);
            InPubli.cargarSiguienteNativo(vg);
        }
        public void cargarIncentivado(int idRed, InPubli.RewardedListener rl) {}
        public void mostrarIncentivado(int idRed) {}
    };

    @Before
    public void arrancar() throws Exception {
        base = ServidorPubli.iniciar();
        menu = arrancarMenu();
    }

    @After
    public void limpiar() {
        // Puts the default locale back to US after laZonaGanaAlIdiomaYEsteAlGeneral changes it.
        Locale.setDefault(Locale.US);
        // Clearing the cooldown end lets the next test show an interstitial straight away.
        Common.sin_anuncios_hasta = 0;
        com.google.android.gms.ads.AdView.rellenar = false;
        com.google.android.gms.ads.InterstitialAd.rellenar = false;
        com.google.android.gms.ads.InterstitialAd.mostrados = 0;
        com.facebook.ads.InterstitialAd.rellenar = false;
        com.facebook.ads.InterstitialAd.mostrados = 0;
    }

    SplashScreen arrancarMenu() throws Exception {
        SplashScreen[] s = new SplashScreen[1];
        ServidorPubli.esperarHilos(() -> s[0] = Robolectric.buildActivity(SplashScreen.class).setup().get());
        return s[0];
    }

    static void pasar() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    SharedPreferences prefs() {
        return menu.getSharedPreferences("InPubli", Context.MODE_PRIVATE);
    }

    /** Starts InPubli with the recording listener; given a cached config json, offline with it. */
    void iniciar(String json) throws Exception {
        if (json != null) {
            // Clearing first leaves the given json as the only cached state, and the download
            // address points at port 1 on loopback so the cached copy is what gets used.
            prefs().edit().clear().putString("json", json).commit();
            System.setProperty("inpubli.url", "http://127.0.0.1:1/");
        }
        // llamadas is cleared right after, so only requests made after startup are counted.
        ServidorPubli.esperarHilos(() -> InPubli.inicializar(1110, menu, 3, registro));
        llamadas.clear();
    }

    String abrirInterstitial() {
        Intent i = shadowOf(menu).getNextStartedActivity();
        assertEquals(InInterstitial.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra("url");
    }

    List<String> eventos() {
        List<String> e = new ArrayList<>();
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("AppEventsLogger")) {
            e.add(l.msg);
        }
        return e;
    }

    @Test
    public void descargaGuardaYAplicaLaConfiguracion() throws Exception {
        // The stored copy is the config file with its newlines removed.
        String json = new String(Files.readAllBytes(Paths.get("stubs/publi/jsons/GP-1110v1.json"))).replace("\n", "");
        assertEquals(json, prefs().getString("json", ""));
        assertTrue(prefs().getString("jsonAds", "").contains("banner1.html"));
        assertFalse(prefs().getBoolean("nueva", true));
        // The downloaded config gives 90000 ms between interstitials.
        assertEquals(90000, InPubli.TIEMPO_ENTRE_INTERS);

        System.setProperty("inpubli.registro", base + "jsons/anuncios.json");
        prefs().edit().clear().commit();
        arrancarMenu();
        // With the preferences cleared and the inpubli.registro property set, a fresh start marks
        // the install as new again.
        assertTrue(prefs().getBoolean("nueva", true));
        assertEquals(1, prefs().getInt("ultima_version_app", 0));
    }

    @Test
    public void elBannerPasaDeAdmobAlPropioCentrado() {
        Editor editor = Robolectric.buildActivity(Editor.class).setup().get();
        ViewGroup banner = editor.findViewById(R.id.banner);
        pasar();
        WebView wv = (WebView) ((FrameLayout) banner.getChildAt(0)).getChildAt(0);
        assertEquals(base + "htmls/banner1.html", shadowOf(wv).getLastLoadedUrl());
        int alto = banner.getHeight();
        // The banner WebView is 6.4 times the banner's height wide and centred: a 50 px banner
        // gives width 320 and X = (banner width − 320) / 2.
        assertEquals((int) (6.4f * alto), wv.getLayoutParams().width);
        assertEquals((banner.getWidth() - (int) (6.4f * alto)) / 2, wv.getX(), 0.5);
    }

    @Test
    public void admobCargadoQuedaSiCabe() {
        // With AdMob filling, the 200 px container keeps the AdView, while the 10 px one ends up
        // with the next network's FrameLayout.
        com.google.android.gms.ads.AdView.rellenar = true;
        FrameLayout bajo = new FrameLayout(menu);
        menu.addContentView(bajo, new ViewGroup.LayoutParams(300, 10));
        FrameLayout alto = new FrameLayout(menu);
        menu.addContentView(alto, new ViewGroup.LayoutParams(300, 200));
        pasar();
        InPubli.cargarBanner(alto);
        InPubli.cargarBanner(bajo);
        pasar();
        assertTrue(alto.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        assertTrue(bajo.getChildAt(0) instanceof FrameLayout);
    }

    @Test
    public void elIntersticialPropioMuestraLaPaginaYSeCierra() {
        InPubli.cargarInter();
        String url = abrirInterstitial();
        assertEquals(base + "htmls/inter1.html", url);
        InInterstitial inter = Robolectric.buildActivity(InInterstitial.class,
                new Intent(menu, InInterstitial.class).putExtra("url", url)).setup().get();
        pasar();
        ViewGroup padre = (ViewGroup) ((ViewGroup) inter.findViewById(android.R.id.content)).getChildAt(0);
        WebView wv = (WebView) padre.getChildAt(0);
        assertEquals(url, shadowOf(wv).getLastLoadedUrl());
        assertTrue(eventos().contains("inter_mostrado-inter1_html"));

        // shouldOverrideUrlLoading returns true, opens the link through a view intent, and logs
        // click_inter.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://example.org/app"));
        assertEquals("https://example.org/app", shadowOf(inter).getNextStartedActivity().getDataString());
        assertTrue(eventos().contains("click_inter-inter1_html"));

        // The close control is the last child, a ✕ text.
        TextView cerrar = (TextView) padre.getChildAt(padre.getChildCount() - 1);
        assertEquals("\u2715", cerrar.getText().toString());
        cerrar.performClick();
        assertTrue(inter.isFinishing());
    }

    @Test
    public void elEnfriamientoFrenaElSiguienteIntersticial() throws Exception {
        com.google.android.gms.ads.InterstitialAd.rellenar = true;
        com.facebook.ads.InterstitialAd.rellenar = true;
        Common c = new Common();
        ServidorPubli.esperarHilos(() -> c.inicializar(menu));
        pasar();
        InPubli.cargarInter();
        // The second call falls inside the cooldown, so mostrados stays 1 and no interstitial of
        // the app's own is started; the cooldown end is now plus TIEMPO_ENTRE_INTERS, to within 1
        // s.
        InPubli.cargarInter();
        assertEquals(1, com.google.android.gms.ads.InterstitialAd.mostrados);
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals(System.currentTimeMillis() + InPubli.TIEMPO_ENTRE_INTERS, Common.sin_anuncios_hasta, 1000);

        Common.sin_anuncios_hasta = 0;
        // With the cooldown cleared, cargarInter(2) shows the Facebook interstitial.
        c.cargarInter(2);
        assertEquals(1, com.facebook.ads.InterstitialAd.mostrados);
        // A shown Facebook ad is used up: with no new one loaded, the next request passes it over.
        com.facebook.ads.InterstitialAd.rellenar = false;
        pasar();
        Common.sin_anuncios_hasta = 0;
        c.cargarInter(2);
        assertEquals(1, com.facebook.ads.InterstitialAd.mostrados);
    }

    @Test
    public void nativoEIncentivadoLleganALaRedPropia() {
        FrameLayout nativo = new FrameLayout(menu);
        InPubli.cargarNativo(nativo);
        // The native request ends in a WebView loading nativo1.html.
        assertEquals(base + "htmls/nativo1.html", shadowOf((WebView) nativo.getChildAt(0)).getLastLoadedUrl());

        boolean[] cargado = new boolean[1];
        InPubli.cargarIncentivado(new InPubli.RewardedListener() {
            public void onLoaded() { cargado[0] = true; }
            public void onFailed() {}
            public void onStarted() {}
            public void onRewarded() {}
            public void onClosed() {}
        });
        // The rewarded load reports onLoaded at once, and showing it opens incentivado1.html in
        // InInterstitial.
        assertTrue(cargado[0]);
        InPubli.mostrarIncentivado();
        assertEquals(base + "htmls/incentivado1.html", abrirInterstitial());
    }

    @Test
    public void losEventosYLaPaginaAPantallaCompleta() {
        Common.Log("menu.abierto");
        Common.Log("0123456789012345678901234567890123456789_cortado");
        // Dots in event names become underscores, and names are cut to 40 characters.
        assertTrue(eventos().contains("menu_abierto"));
        assertTrue(eventos().contains("0123456789012345678901234567890123456789"));

        ViewGroup contenido = menu.findViewById(android.R.id.content);
        // The full-screen page is added as a second content child, with the close image first and
        // the WebView second; clicking close removes it.
        InPubli.mostrarWebViewPantallaCompleta(menu, base + "htmls/inter1.html", R.drawable.cerrar);
        LinearLayout capa = (LinearLayout) contenido.getChildAt(1);
        assertEquals(base + "htmls/inter1.html", shadowOf((WebView) capa.getChildAt(1)).getLastLoadedUrl());
        ((ImageView) capa.getChildAt(0)).performClick();
        assertEquals(1, contenido.getChildCount());
    }

    @Test
    public void laZonaGanaAlIdiomaYEsteAlGeneral() throws Exception {
        // Country beats language, and language beats the general order: es-MX starts with network
        // 2, es-ES with 1, and en-US falls back to 0.
        String[][] casos = {{"es", "MX", "banner2"}, {"es", "ES", "banner1"}, {"en", "US", "banner0"}};
        for (String[] caso : casos) {
            Locale.setDefault(new Locale(caso[0], caso[1]));
            iniciar(null);
            InPubli.cargarBanner(new FrameLayout(menu));
            assertEquals(caso[2], llamadas.get(0));
        }
    }

    @Test
    public void sinRedUsaLaCopiaGuardadaConSusReglas() throws Exception {
        iniciar("{\"nombre\":\"x\", \"segundos_inters\":\"abc\", \"numero_redes\":\"3\", \"general\": {"
                + "\"cascada_banner\":\"2-x-1\", \"cascada_inter\":\"2-1\", \"cascada_nativo\":\"2-0-1\"},"
                + "\"porcentajes_nativo\": {\"red0\":\"100\", \"red1\":\"0\", \"red2\":\"100\"}}");
        // segundos_inters "abc" can't be read, so the gap stays at 60000 ms.
        assertEquals(60000, InPubli.TIEMPO_ENTRE_INTERS);
        InPubli.cargarBanner(new FrameLayout(menu));
        assertEquals(25, llamadas.size());
        // With the banner order "2-x-1", one banner call walks networks 0, 1, 2, 0 and so on, for
        // 25 recorded requests.
        assertEquals(List.of("banner0", "banner1", "banner2", "banner0"), llamadas.subList(0, 4));
        llamadas.clear();
        InPubli.cargarInter();
        assertEquals(List.of("inter0"), llamadas);
        llamadas.clear();
        InPubli.cargarNativo(new FrameLayout(menu));
        // Native requests go 2, 0, 2; network 1, set to 0 percent, is not among the first three.
        assertEquals(List.of("nativo2", "nativo0", "nativo2"), llamadas.subList(0, 3));
    }

    @Test
    public void sinRedNiCopiaUsaLaConfiguracionDeRelleno() throws Exception {
        prefs().edit().clear().commit();
        System.setProperty("inpubli.url", "http://127.0.0.1:1/");
        ServidorPubli.esperarHilos(() -> InPubli.inicializar(1110, menu, 3, registro));
        // With no cached copy and no reachable server, InPubli stores a built-in config whose
        // banner order is 0-1-2.
        assertTrue(prefs().getString("json", "").contains("\"cascada_banner\":\"0-1-2\""));
        InPubli.cargarBanner(new FrameLayout(menu));
        assertEquals("banner0", llamadas.get(0));
    }
}
