/*
 * Picks which ad network serves each banner, interstitial, native or rewarded request, using a
 * JSON configuration downloaded from a server and cached in SharedPreferences. inicializar must
 * run first. It stores the listener, app id and preferences, seeds a default configuration if none
 * is cached, and then either starts a background download through cargarDatos or parses the cached
 * JSON at once. The parsed data fills static per-format cascades (network order) and percentage
 * tables, which the cargarX/cargarSiguienteX pairs walk, handing each chosen network id to the
 * inPubliListener. The *Nuestro methods show house ads as HTML pages in a WebView or in
 * InInterstitial, using a second JSON of ad files.
 */
package com.teltetro.animarmotivar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Every member is static, so the whole configuration and all cascade positions are one global
 * state per process, written by the download thread and read by the callers.
 */
public class InPubli {

    /**
     * Set by inicializar from the system property inpubli.url, by default the own ad server.
     */
    private static String URL_BASE;
    /**
     * Milliseconds; cargarTiempoEntreInters overwrites it with "segundos_inters" × 1000, so "45"
     * gives 45000, and a missing or non-numeric value gives 60000.
     */
    public static int TIEMPO_ENTRE_INTERS = 60 * 1000;
    /**
     * Wall-clock time in ms of the last download that was accepted and cached; it is persisted,
     * and inicializar reloads it to decide whether to download again.
     */
    private static long tiempo_json_cargado;
    /**
     * The app's versionCode once inicializar reads it. It is part of the config file name and is
     * compared with "ultima_version_app" to force a download after an update.
     */
    private static int version = 1;
    private static SharedPreferences sp;
    private static SharedPreferences.Editor ed;
    /**
     * Parsed configuration; stays null until inicializar or the download thread sets it, and every
     * loader reads it.
     */
    private static JSONObject datos;
    /**
     * Lowercase language and country of the default locale, used by obtenerDatosDispositivo to
     * build the "lang_" and "zone_" section keys.
     */
    private static String lang = "";
    private static String zona = "";
    private static inPubliListener ipl;
    private static int idApp;
    /**
     * Number of networks and the length of every cascade and percentage array. Each loader resets
     * it from "numero_redes", and the aumentarX methods wrap their index at this value.
     */
    private static int num_redes;
    private static long tiempo_ultimo_inter;
    /**
     * Network ids in the order to try them, one array per format, filled from hyphen-separated
     * strings in the device section of datos.
     */
    private static int[] cascadaBanner;
    private static int[] cascadaInter;
    private static int[] cascadaNativo;
    private static int[] cascadaIncentivado;
    /**
     * For each format, siguientesX counts attempts in the current round (capped at 25) and
     * indice_X is the current cascade position, -1 before the first attempt.
     */
    private static int siguientesBanner;
    private static int indice_banner;
    private static int siguientesInter;
    private static int indice_inter;
    private static int siguientesNativo;
    private static int indice_nativo;
    private static int siguientesIncentivado;
    private static int indice_incentivado;
    /**
     * House-ad catalogue with sections "banners", "inters", "nativos" and "incentivados", each
     * keyed by an index written as a string.
     */
    private static JSONObject datosAdsNuestros;
    /**
     * Round-robin positions in the house-ad sections; banner and inter wrap after 9 (ten slots),
     * native and rewarded after 3 (four slots).
     */
    private static int indice_ads_banner;
    private static int indice_ads_nativo;
    private static int indice_ads_inter;
    private static int indice_ads_incentivado;
    /**
     * Chance in percent that a network is used when its turn comes, indexed by network id rather
     * than by cascade position.
     */
    private static int[] porcentajesBanner;
    private static int[] porcentajesInter;
    private static int[] porcentajesNativo;
    private static int[] porcentajesIncentivado;
    private static final String PREFIJO_PLATAFORMA = "GP-";
    /**
     * Minimum age in ms of the cached configuration before a new download. At 0, any stored time
     * earlier than now already qualifies.
     */
    private static final long TIEMPO_ENTRE_CARGAS = 0;

    /**
     * Runs one background thread that registers the install once, downloads the app configuration
     * and the house-ad catalogue, caches them, and rebuilds all cascades and percentages. If any
     * step fails, it rebuilds them from the cached JSON instead.
     */
    private static void cargarDatos(Activity act) {
        Thread t = new Thread(new Runnable() {
            // The Activity reaches the anonymous Runnable through setActivity, which stores it in
            // this field and returns the same Runnable for the Thread constructor.
            Activity act;

            @Override
            public void run() {
                try {
                    // "nueva" stays true until the registration reply's first line is exactly
                    // "true". Any other reply or any error leaves it true, so the request is sent
                    // again on the next download.
                    boolean nueva = sp.getBoolean("nueva", true);
                    if (nueva) {
                        try {
                            String country = act.getResources()
                                    .getConfiguration().locale.getCountry();

                            String pais = country.toUpperCase();

                            // The registration endpoint comes from the system property
                            // inpubli.registro, with the app id and the uppercase country as query
                            // parameters.
                            String url_generada = System.getProperty("inpubli.registro",
                                    "http://registro.example/new_user.php") + "?i=" + idApp + "&c="
                                    +
                                    pais;
                            URL url = new URL(url_generada);
                            URLConnection urlConnection = url
                                    .openConnection();
                            BufferedReader in = new BufferedReader
                                    (new InputStreamReader
                                            (urlConnection.getInputStream()));
                            // An empty reply makes readLine return null and the equals call throw;
                            // the inner catch absorbs it, and the configuration download still
                            // goes ahead.
                            if (in.readLine().equals("true")) {
                                ed.putBoolean("nueva", false);
                                ed.commit();
                            }
                            in.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The file name joins the prefix, app id and version, so app id 12 at
                    // versionCode 3 requests jsons/GP-12v3.json under URL_BASE.
                    URL url = new URL(URL_BASE + "jsons/" + PREFIJO_PLATAFORMA + idApp + "v" + version + ".json");
                    URLConnection urlConnection = url.openConnection();
                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String inputLine;
                    StringBuilder a = new StringBuilder();
                    // Lines are concatenated without separators, which leaves JSON content intact.
                    while ((inputLine = in.readLine()) != null)
                        a.append(inputLine);
                    in.close();
                    String resultado = a.toString();
                    // datos is replaced here before any check, so a later failure in this block
                    // leaves the new object in place until the catch branch reparses the cached
                    // copy.
                    datos = new JSONObject(resultado);

                    // The house-ad catalogue has a fixed name, not tied to the app id or version.
                    url = new URL(URL_BASE + "jsons/anuncios.json");
                    urlConnection = url.openConnection();
                    in = new BufferedReader (new InputStreamReader
                            (urlConnection.getInputStream()));
                    a = new StringBuilder();
                    while ((inputLine = in.readLine()) != null)
                        a.append(inputLine);
                    in.close();
                    String resultadoAds = a.toString();
                    datosAdsNuestros = new JSONObject(resultadoAds);

                    // The download is cached only when "nombre" has at least two characters.
                    // Otherwise it is used for this session but not stored, and a missing "nombre"
                    // throws into the fallback below.
                    if (datos.getString("nombre").length() > 1) {
                        tiempo_json_cargado = System.currentTimeMillis();
                        ed.putLong("tiempo_json_cargado", tiempo_json_cargado);
                        ed.putString("json", resultado);
                        ed.putString("jsonAds", resultadoAds);
                        ed.commit();
                    }
                    // The loaders must run after datos is set, because each one reads
                    // "numero_redes" and the device section from it.
                    cargarTiempoEntreInters();
                    cargarCascadaBanner();
                    cargarCascadaInter();
                    cargarCascadaNativa();
                    cargarCascadaIncentivada();

                    cargarPorcentajesBanner();
                    cargarPorcentajesInter();
                    cargarPorcentajesNativa();
                    cargarPorcentajesIncentivada();
                    // Records which app version this configuration was fetched for, so inicializar
                    // can force a new download when the versionCode changes.
                    ed.putInt("ultima_version_app", version);
                    ed.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                    String repuesto = sp.getString("json", "");
                    try {
                        datos = new JSONObject(repuesto);
                        cargarTiempoEntreInters();
                        cargarCascadaBanner();
                        cargarCascadaInter();
                        cargarCascadaNativa();
                        cargarCascadaIncentivada();

                        cargarPorcentajesBanner();
                        cargarPorcentajesInter();
                        cargarPorcentajesNativa();
                        cargarPorcentajesIncentivada();
                        datosAdsNuestros = new JSONObject(sp.getString("jsonAds", ""));
                    } catch (Exception k) {
                        Log.d("", "" + k.toString());
                    }

                }
            }

            public Runnable setActivity(Activity act) {
                this.act = act;
                return this;
            }
        }.setActivity(act));
        t.start();
    }

    /**
     * Reads "porcentajes_incentivado" as keys red0 to redN-1, each a percentage string. For
     * example, numero_redes "3" with red0 "50", red1 "100" and red2 "0" gives [50,100,0]. Any
     * missing key or bad number sets every network to 100. If "numero_redes" itself fails, the
     * array keeps the previous num_redes length.
     */
    private static void cargarPorcentajesIncentivada() {
        try {
            num_redes = Integer.parseInt(datos.getString("numero_redes"));
            porcentajesIncentivado = new int[num_redes];
            JSONObject pos = datos.getJSONObject("porcentajes_incentivado");
            for (int i = 0; i < num_redes; i++) {
                porcentajesIncentivado[i] = Integer.parseInt(pos.getString("red" + i));
            }
        } catch (Exception e) {
            porcentajesIncentivado = new int[num_redes];
            for (int i = 0; i < num_redes; i++) {
                porcentajesIncentivado[i] = 100;
            }
        }
    }

    /**
     * Same scheme as cargarPorcentajesIncentivada, reading "porcentajes_nativo".
     */
    private static void cargarPorcentajesNativa() {
        try {
            num_redes = Integer.parseInt(datos.getString("numero_redes"));
            porcentajesNativo = new int[num_redes];
            JSONObject pos = datos.getJSONObject("porcentajes_nativo");
            for (int i = 0; i < num_redes; i++) {
                porcentajesNativo[i] = Integer.parseInt(pos.getString("red" + i));
            }
        } catch (Exception e) {
            porcentajesNativo = new int[num_redes];
            for (int i = 0; i < num_redes; i++) {
                porcentajesNativo[i] = 100;
            }
        }
    }

    /**
     * Same scheme as cargarPorcentajesIncentivada, reading "porcentajes_banner".
     */
    private static void cargarPorcentajesBanner() {
        try {
            num_redes = Integer.parseInt(datos.getString("numero_redes"));
            porcentajesBanner = new int[num_redes];
            JSONObject pos = datos.getJSONObject("porcentajes_banner");
            for (int i = 0; i < num_redes; i++) {
                porcentajesBanner[i] = Integer.parseInt(pos.getString("red" + i));
            }
        } catch (Exception e) {
            porcentajesBanner = new int[num_redes];
            for (int i = 0; i < num_redes; i++) {
                porcentajesBanner[i] = 100;
            }
        }
    }

    /**
     * Same scheme as cargarPorcentajesIncentivada, reading "porcentajes_inter".
     */
    private static void cargarPorcentajesInter() {
        try {
            num_redes = Integer.parseInt(datos.getString("numero_redes"));
            porcentajesInter = new int[num_redes];
            JSONObject pos = datos.getJSONObject("porcentajes_inter");
            for (int i = 0; i < num_redes; i++) {
                porcentajesInter[i] = Integer.parseInt(pos.getString("red" + i));
            }
        } catch (Exception e) {
            porcentajesInter = new int[num_redes];
            for (int i = 0; i < num_redes; i++) {
                porcentajesInter[i] = 100;
            }
        }
    }

    /**
     * Splits the device section's "cascada_banner" on hyphens, so "2-0-1" with three networks
     * gives [2,0,1]. Extra parts are ignored. Too few parts, a non-number or a null section throws
     * and falls back to natural order [0,1,2].
     */
    private static void cargarCascadaBanner() {
        try {
            num_redes = Integer.parseInt(datos.getString("numero_redes"));
            cascadaBanner = new int[num_redes];
            String orden = obtenerDatosDispositivo().getString("cascada_banner");
            String[] separados = orden.split("-");
            for (int i = 0; i < num_redes; i++) {
                cascadaBanner[i] = Integer.parseInt(separados[i]);
            }
        } catch (Exception e) {
            cascadaBanner = new int[num_redes];
            for (int i = 0; i < num_redes; i++) {
                cascadaBanner[i] = i;
            }
        }
    }

    /**
     * Sets TIEMPO_ENTRE_INTERS from the configuration, falling back to 60 seconds.
     */
    private static void cargarTiempoEntreInters() {
        try {
            TIEMPO_ENTRE_INTERS = Integer.parseInt(datos.getString("segundos_inters")) * 1000;
        } catch (Exception e) {
            TIEMPO_ENTRE_INTERS = 60 * 1000;
        }
    }

    /**
     * Same parsing and fallback as cargarCascadaBanner, for "cascada_inter".
     */
    private static void cargarCascadaInter() {
        try {
            num_redes = Integer.parseInt(datos.getString("numero_redes"));
            cascadaInter = new int[num_redes];
            String orden = obtenerDatosDispositivo().getString("cascada_inter");
            String[] separados = orden.split("-");
            for (int i = 0; i < num_redes; i++) {
                cascadaInter[i] = Integer.parseInt(separados[i]);
            }
        } catch (Exception e) {
            cascadaInter = new int[num_redes];
            for (int i = 0; i < num_redes; i++) {
                cascadaInter[i] = i;
            }
        }
    }

    /**
     * Same parsing and fallback as cargarCascadaBanner, for "cascada_nativo".
     */
    private static void cargarCascadaNativa() {
        try {
            num_redes = Integer.parseInt(datos.getString("numero_redes"));
            cascadaNativo = new int[num_redes];
            String orden = obtenerDatosDispositivo().getString("cascada_nativo");
            String[] separados = orden.split("-");
            for (int i = 0; i < num_redes; i++) {
                cascadaNativo[i] = Integer.parseInt(separados[i]);
            }
        } catch (Exception e) {
            cascadaNativo = new int[num_redes];
            for (int i = 0; i < num_redes; i++) {
                cascadaNativo[i] = i;
            }
        }
    }

    /**
     * Same parsing and fallback as cargarCascadaBanner, for "cascada_incentivado".
     */
    private static void cargarCascadaIncentivada() {
        try {
            num_redes = Integer.parseInt(datos.getString("numero_redes"));
            cascadaIncentivado = new int[num_redes];
            String orden = obtenerDatosDispositivo().getString("cascada_incentivado");
            String[] separados = orden.split("-");
            for (int i = 0; i < num_redes; i++) {
                cascadaIncentivado[i] = Integer.parseInt(separados[i]);
            }
        } catch (Exception e) {
            cascadaIncentivado = new int[num_redes];
            for (int i = 0; i < num_redes; i++) {
                cascadaIncentivado[i] = i;
            }
        }
    }

    /**
     * Returns the first section found among "zone_<country>", "lang_<language>" and "general", so
     * a country section beats a language section. It returns null when datos is null or no
     * "general" section exists, and the cascade loaders then fall back to natural order.
     */
    private static JSONObject obtenerDatosDispositivo() {
        JSONObject devolver = null;
        try {
            if (datos.has("zone_" + zona)) {
                devolver = datos.getJSONObject("zone_" + zona);
            } else if (datos.has("lang_" + lang)) {
                devolver = datos.getJSONObject("lang_" + lang);
            } else {
                devolver = datos.getJSONObject("general");
            }
        } catch (Exception ignored) {

        }
        return devolver;
    }

    /**
     * Starts a new banner round; the index starts at -1 so the first aumentarBanner moves it to
     * cascade position 0.
     */
    public static void cargarBanner(ViewGroup vg) {
        siguientesBanner = 0;
        indice_banner = -1;
        cargarSiguienteBanner(vg);
    }

    /**
     * Starts a round of showing rewarded ads. It shares its counter and index with
     * cargarIncentivado, so starting either one resets the other's round.
     */
    public static void mostrarIncentivado() {
        siguientesIncentivado = 0;
        indice_incentivado = -1;
        cargarSiguienteIncentivado();
    }

    /**
     * Moves to the next rewarded network without any percentage check and asks the listener to
     * show it. Once 25 attempts are made in a round, further calls do nothing.
     */
    public static void cargarSiguienteIncentivado() {
        siguientesIncentivado++;
        if (siguientesIncentivado > 25) {
            return;
        }
        aumentarIncentivado();
        if (ipl != null && cascadaIncentivado != null) {
            ipl.mostrarIncentivado(cascadaIncentivado[indice_incentivado]);
        }
    }

    /**
     * Cycles through positions 0 to num_redes-1; with three networks the order is 0,1,2,0,1,…
     */
    private static void aumentarBanner() {
        indice_banner++;
        if (indice_banner >= num_redes) {
            indice_banner = 0;
        }
    }

    /**
     * Each call counts one attempt and advances the position. The network there is used with
     * probability percentage/100; otherwise the method recurses to the next one. A network at 30
     * is chosen when Math.random() < 0.3. The 25-attempt cap bounds the recursion even if every
     * percentage is 0. Callers can call this again to try the next network.
     */
    public static void cargarSiguienteBanner(ViewGroup vg) {
        siguientesBanner++;
        if (siguientesBanner > 25) {
            return;
        }
        aumentarBanner();
        if (ipl != null && cascadaBanner != null && porcentajesBanner != null) {
            if (Math.random() < (porcentajesBanner[cascadaBanner[indice_banner]] / 100.)) {
                ipl.cargarBanner(cascadaBanner[indice_banner], vg);
            } else {
                cargarSiguienteBanner(vg);
            }
        }

    }

    /**
     * Starts a new interstitial round from cascade position 0.
     */
    public static void cargarInter() {
        siguientesInter = 0;
        indice_inter = -1;
        cargarSiguienteInter();

    }

    private static void aumentarInter() {
        indice_inter++;
        if (indice_inter >= num_redes) {
            indice_inter = 0;
        }
    }

    /**
     * Same selection as cargarSiguienteBanner for interstitials. Any exception, such as an array
     * length mismatch, ends the attempt silently.
     */
    public static void cargarSiguienteInter() {
        siguientesInter++;
        if (siguientesInter > 25) {
            return;
        }
        aumentarInter();
        if (ipl != null && cascadaInter != null) {
            try {
                if (Math.random() < (porcentajesInter[cascadaInter[indice_inter]] / 100.)) {
                    ipl.cargarInter(cascadaInter[indice_inter]);
                } else {
                    cargarSiguienteInter();
                }
            } catch (Exception e) {

            }
        }

    }

    /**
     * Starts a new native round from cascade position 0.
     */
    public static void cargarNativo(ViewGroup vg) {
        siguientesNativo = 0;
        indice_nativo = -1;
        cargarSiguienteNativo(vg);
    }

    private static void aumentarNativo() {
        indice_nativo++;
        if (indice_nativo >= num_redes) {
            indice_nativo = 0;
        }
    }

    /**
     * Same selection as cargarSiguienteBanner for native ads, with exceptions swallowed as in
     * cargarSiguienteInter.
     */
    public static void cargarSiguienteNativo(ViewGroup vg) {
        siguientesNativo++;
        if (siguientesNativo > 25) {
            return;
        }
        aumentarNativo();
        if (ipl != null && cascadaNativo != null) {
            try {
                if (Math.random() < (porcentajesNativo[cascadaNativo[indice_nativo]] / 100.)) {
                    ipl.cargarNativo(cascadaNativo[indice_nativo], vg);
                } else {
                    cargarSiguienteNativo(vg);
                }
            } catch (Exception e) {

            }
        }

    }


    /**
     * Starts a new rewarded-load round and passes the caller's RewardedListener through to the
     * network.
     */
    public static void cargarIncentivado(RewardedListener rl) {
        siguientesIncentivado = 0;
        indice_incentivado = -1;
        cargarSiguienteIncentivado(rl);
    }

    private static void aumentarIncentivado() {
        indice_incentivado++;
        if (indice_incentivado >= num_redes) {
            indice_incentivado = 0;
        }
    }

    /**
     * Loads the next rewarded network in cascade order with no percentage check, stopping after 25
     * attempts per round.
     */
    public static void cargarSiguienteIncentivado(RewardedListener rl) {
        siguientesIncentivado++;
        if (siguientesIncentivado > 25) {
            return;
        }
        aumentarIncentivado();
        if (ipl != null && cascadaIncentivado != null) {
            ipl.cargarIncentivado(cascadaIncentivado[indice_incentivado], rl);
        }
    }

    /**
     * Implemented by the host app. Each method receives a network id taken from a cascade array
     * and does the actual loading or showing.
     */
    interface inPubliListener {
        void cargarBanner(int idRed, ViewGroup vg);

        void cargarInter(int idRed);

        void cargarNativo(int idRed, ViewGroup vg);

        void cargarIncentivado(int idRed, RewardedListener rl);

        void mostrarIncentivado(int idRed);
    }

    /**
     * Handed unchanged to inPubliListener.cargarIncentivado; this class never calls these
     * callbacks itself.
     */
    interface RewardedListener {
        void onLoaded();

        void onFailed();

        void onStarted();

        void onRewarded();

        void onClosed();
    }

    /**
     * Must be called before any other method. It sets up the listener, preferences, locale and
     * version, ensures some configuration is cached, and then either downloads asynchronously or
     * parses the cache synchronously.
     */
    public static void inicializar(int id, Activity act, int n_redes, inPubliListener ipl) {
        InPubli.ipl = ipl;
        idApp = id;
        URL_BASE = System.getProperty("inpubli.url", "https://publicidad.example/publi/");

        // All cached values live in the private preferences file "InPubli".
        sp = act.getSharedPreferences("InPubli", Context.MODE_PRIVATE);
        ed = sp.edit();
        // Initial network count, used until a configuration's "numero_redes" replaces it.
        num_redes = n_redes;
        tiempo_json_cargado = sp.getLong("tiempo_json_cargado", 0);

        lang = Locale.getDefault().getLanguage().toLowerCase();
        zona = Locale.getDefault().getCountry().toLowerCase();
        // If the package lookup fails, version keeps its previous value (1 on first use).
        try {
            version = act.getPackageManager().getPackageInfo
                    (act.getPackageName(), 0).versionCode;
        } catch (Exception e) {

        }
        // With no cached JSON, this builds a default that lists the networks in natural order for
        // every cascade. For example, n_redes 3 gives "0-1-2", a 60-second interval and empty
        // *_especifico fields. If n_redes is 1 or less, the cascade string stays "0".
        String repuesto = sp.getString("json", "");
        if (repuesto.length() < 1) {
            String cascadaGeneral = "0";
            for (int i = 1; i < n_redes; i++) {
                cascadaGeneral += "-" + i;
            }
            repuesto =
                    "{ \"nombre\":\"sin_titulo\", \"segundos_inters\":\"60\"," +
                            " \"numero_redes\":\"" + n_redes + "\", " +
                            "\"nombre_redes\": {}, " +
                            "\"general\": { \"cascada_banner\":\"" +
                            cascadaGeneral + "\", \"cascada_inter\":\"" +
                            cascadaGeneral + "\", \"cascada_nativo\":\"" +
                            cascadaGeneral + "\", \"cascada_incentivado\":\"" +
                            cascadaGeneral + "\", \"cascada_especial\":\"" +
                            cascadaGeneral + "\" }, \"banner_especifico\":\"" +
                            "\", \"inter_especifico\":\"" + "\", \"nativo_especifico\":\"" +
                            "\", \"incentivado_especifico\":\"" + "\" }";
            ed.putString("json", repuesto);
            ed.commit();
        }

        // A download starts when the cache is older than TIEMPO_ENTRE_CARGAS or was fetched for
        // another app version.
        if (tiempo_json_cargado + TIEMPO_ENTRE_CARGAS < System
                .currentTimeMillis() ||
                sp.getInt("ultima_version_app", 0) != version) {
            // Runs in the background, so this method returns before datos and the cascades exist
            // on a first launch. Until then, the cargarX methods find null arrays and call
            // nothing.
            cargarDatos(act);
        } else {
            // Parses the cached copy on the calling thread, so the cascades are ready when
            // inicializar returns; a parse failure leaves them as they were.
            String data = sp.getString("json", "");
            try {
                datos = new JSONObject(data);

                cargarTiempoEntreInters();
                cargarCascadaBanner();
                cargarCascadaInter();
                cargarCascadaNativa();
                cargarCascadaIncentivada();
                cargarPorcentajesBanner();
                cargarPorcentajesInter();
                cargarPorcentajesNativa();
                cargarPorcentajesIncentivada();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Replaces vg's content with a FrameLayout holding a JavaScript-enabled WebView that loads one
     * house banner. The banner is the configured "banner_especifico" if set, otherwise the next
     * entry from the "banners" rotation, otherwise the default file.
     */
    public static void cargarBannerNuestro(final ViewGroup vg, Activity act) {
        vg.removeAllViews();
        WebView wv = new WebView(act);
        FrameLayout fl = new FrameLayout(act);
        fl.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup
                .LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                .MATCH_PARENT));
        fl.addView(wv);
        // The WebView is sized only after layout, when the frame's height is known: width is 6.4 ×
        // height and it is centred horizontally. For example, height 50 and frame width 400 give a
        // 320-wide view at x = 40.
        fl.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            FrameLayout vg;
            WebView wv;

            @Override
            public void onGlobalLayout() {
                // The listener removes itself on the first callback so the sizing runs once; the
                // removal method has a different name before Jelly Bean.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES
                        .JELLY_BEAN) {
                    vg.getViewTreeObserver()
                            .removeOnGlobalLayoutListener(this);
                } else {
                    vg.getViewTreeObserver()
                            .removeGlobalOnLayoutListener(this);
                }

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams
                        ((int) (6.4f * vg.getHeight()),
                                vg.getHeight());
                wv.setLayoutParams(lp);

                wv.setX((vg.getWidth() - (int) (6.4f * vg.getHeight())) / 2);
            }

            public ViewTreeObserver.OnGlobalLayoutListener setView(FrameLayout vg, WebView wv) {
                this.vg = vg;
                this.wv = wv;
                return this;
            }
        }.setView(fl, wv));

        wv.getSettings().setJavaScriptEnabled(true);
        try {
            String archivo = "";
            if (!datos.getString("banner_especifico").equals("")) {
                archivo = datos.getString("banner_especifico");
            }
            // Takes the entry at the current rotation index and advances it. An empty entry moves
            // on to the next index, and a missing key throws to the default below.
            while (archivo.equals("")) {
                archivo = datosAdsNuestros.getJSONObject("banners").getString(indice_ads_banner + "");
                indice_ads_banner++;
                if (indice_ads_banner > 9) {
                    indice_ads_banner = 0;
                }
            }
            wv.loadUrl(URL_BASE + "htmls/" + archivo);
        } catch (Exception e) {
            // Also reached when datos or datosAdsNuestros is still null, so a banner is always
            // loaded.
            wv.loadUrl(URL_BASE + "htmls/" + PREFIJO_PLATAFORMA + "banner-default.html");
        }
        vg.addView(fl);
    }

    /**
     * Does nothing when offline. Otherwise it resolves the same way as the house banner, using
     * "inter_especifico" and the "inters" section, and passes the resulting URL to InInterstitial
     * as the "url" extra.
     */
    public static void cargarInterNuestro(Activity act) {
        if (!isOnline(act)) {
            return;
        }
        String archivo = "";
        String url = URL_BASE + "htmls/" + PREFIJO_PLATAFORMA + "inter-default.html";
        try {
            if (!datos.getString("inter_especifico").equals("")) {
                archivo = datos.getString("inter_especifico");
            }
            while (archivo.equals("")) {
                archivo = datosAdsNuestros.getJSONObject("inters").getString(indice_ads_inter + "");
                indice_ads_inter++;
                if (indice_ads_inter > 9) {
                    indice_ads_inter = 0;
                }
            }
            url = URL_BASE + "htmls/" + archivo;
        } catch (Exception ignored) {

        }
        Intent i = new Intent(act, InInterstitial.class);
        i.putExtra("url", url);
        act.startActivity(i);
    }

    public static void click_moreapps(Activity act) {
        cargarInterNuestro(act);
        Common.Log("click_moreapps");
    }

    /**
     * Fills vg with a full-size, centred WebView in which JavaScript may open windows. It picks
     * "nativo_especifico" or the four-slot "nativos" rotation, falling back to the default native
     * file.
     */
    public static void cargarNativoNuestro(ViewGroup vg, Activity act) {
        vg.removeAllViews();
        WebView wv = new WebView(act);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        try {
            String archivo = "";
            if (!datos.getString("nativo_especifico").equals("")) {
                archivo = datos.getString("nativo_especifico");
            }
            while (archivo.equals("")) {
                archivo = datosAdsNuestros.getJSONObject("nativos").getString(indice_ads_nativo + "");
                indice_ads_nativo++;
                if (indice_ads_nativo > 3) {
                    indice_ads_nativo = 0;
                }
            }
            wv.loadUrl(URL_BASE + "htmls/" + archivo);
        } catch (Exception e) {
            wv.loadUrl(URL_BASE + "htmls/" + PREFIJO_PLATAFORMA + "nativo-default.html");
        }
        vg.addView(wv);
    }

    /**
     * Does nothing when offline. Otherwise it picks "incentivado_especifico" or the four-slot
     * "incentivados" rotation and opens the URL in InInterstitial.
     */
    public static void cargarIncentivadoNuestro(Activity act) {
        if (!isOnline(act)) {
            return;
        }
        String archivo = "";
        String url = URL_BASE + "htmls/" + PREFIJO_PLATAFORMA + "incentivado-default.html";
        try {
            if (!datos.getString("incentivado_especifico").equals("")) {
                archivo = datos.getString("incentivado_especifico");
            }
            while (archivo.equals("")) {
                archivo = datosAdsNuestros.getJSONObject("incentivados").getString(indice_ads_incentivado + "");
                indice_ads_incentivado++;
                if (indice_ads_incentivado > 3) {
                    indice_ads_incentivado = 0;
                }
            }
            url = URL_BASE + "htmls/" + archivo;
        } catch (Exception ignored) {

        }
        Intent i = new Intent(act, InInterstitial.class);
        i.putExtra("url", url);
        act.startActivity(i);
    }

    /**
     * getActiveNetworkInfo returns null when no network is active, which counts as offline here.
     */
    public static boolean isOnline(Activity act) {
        ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }


    /**
     * Overlays a vertical layout on the activity's content frame: a close image and a WebView
     * loading url. With zero heights and weights 10 and 90, they take 10% and 90% of the height.
     * Tapping the image removes the whole overlay.
     */
    public static void mostrarWebViewPantallaCompleta(final Activity act,
                                                      String url, int
                                                              resDrawableIdCerrar) {
        try {
            WebView wv = new WebView(act);
            wv.getSettings().setJavaScriptEnabled(true);
            wv.loadUrl(url);

            final FrameLayout fl = act.getWindow().getDecorView().findViewById(android.R.id.content);
            final LinearLayout ll = new LinearLayout(act);
            ll.setOrientation(LinearLayout.VERTICAL);

            ImageView iv = new ImageView(act);
            iv.setImageResource(resDrawableIdCerrar);
            iv.setBackgroundColor(Color.WHITE);
            iv.setScaleType(ImageView.ScaleType.FIT_END);
            iv.setOnClickListener(new View.OnClickListener() {
                Activity act;
                LinearLayout ll;

                @Override
                public void onClick(View v) {
                    FrameLayout fl = act.getWindow().getDecorView().findViewById(android.R.id.content);
                    fl.removeView(ll);
                }

                public View.OnClickListener setLL(LinearLayout ll, Activity act) {
                    this.act = act;
                    this.ll = ll;
                    return this;
                }
            }.setLL(ll, act));

            iv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup
                    .LayoutParams.MATCH_PARENT, 0, 10f));

            wv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup
                    .LayoutParams.MATCH_PARENT, 0, 90f));

            ll.addView(iv);
            ll.addView(wv);
            fl.addView(ll);
        } catch (Exception e) {
            Common.Log("Exception 5369: 1");
        }
    }


    /**
     * Opens this package's store page in the store app. If no activity handles that intent, it
     * opens the store's web page instead.
     */
    public static void click_rateus(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity
                            .getPackageName())));
        } catch (ActivityNotFoundException e) {//market app not
            // installed, open mobile website
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details" +
                            "?id=" + activity.getPackageName())));
        }
        Common.Log("Click_RateUs");
    }
}
