/*
 * Implements InPubli.inPubliListener, whose methods each take a network index (0 AdMob, 1 own, 2
 * Facebook) and either show that network's ad or call the matching InPubli.cargarSiguiente method
 * so the next network in the cascade gets the slot. inicializar must run first: it registers this
 * object with InPubli, stores the activity, starts loading an AdMob and a Facebook interstitial,
 * and creates the event logger. Interstitials from every network share one static cooldown,
 * sin_anuncios_hasta, which starts after an AdMob or Facebook interstitial is shown. The static
 * Log helper turns text into short event names for the Facebook AppEventsLogger.
 */
package com.teltetro.animarmotivar;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;

public class Common implements InPubli.inPubliListener
{
    /**
     * Application id passed to InPubli.inicializar together with the network count.
     */
    int id_app = 1110;
    /**
     * Number of networks handed to InPubli; the indices 0 to 2 match the switch cases in the
     * cargar methods.
     */
    int num_redes = 3;                                          //0=admob, 1=nuestro, 2=facebook
    /**
     * Static so the static Log method can reach it; it stays null until inicializar runs, and
     * until then Log does nothing.
     */
    static AppEventsLogger logger;
    Activity actividad;
    /**
     * Static AdMob interstitial; cargarInterAdmob replaces it with a fresh, loading instance each
     * time one is shown.
     */
    static InterstitialAd interstitial;
    com.facebook.ads.InterstitialAd interstitialFB;
    NativeAd nativaFB;

    /**
     * Ad unit ids for AdMob and, below, Facebook, read whenever a banner or interstitial is built.
     */
    String admobBanner = "YOUR_ADMOB_BANNER_ID",
            admobInter = "YOUR_ADMOB_INTER_ID";
    String facebookBanner = "YOUR_FACEBOOK_BANNER_ID",
            facebookInter = "YOUR_FACEBOOK_INTER_ID";

    /**
     * Epoch time in milliseconds before which cargarInter drops every request; 0 lets the first
     * interstitial through. Being static, it is shared by every Common instance.
     */
    static long sin_anuncios_hasta = 0;
    /**
     * True only while the Facebook interstitial has reported a load and has not been shown since.
     */
    boolean facebookOk = false;


    /**
     * Must run before any cargar method, since it sets actividad and creates both interstitials
     * those methods use.
     */
    public void inicializar(Activity act) {
        actividad = act;
        InPubli.inicializar(id_app, act, num_redes, this);

        //ADMOB
        interstitial = new InterstitialAd(act);
        interstitial.setAdUnitId(admobInter);
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);

        //FACEBOOK
        interstitialFB = new com.facebook.ads.InterstitialAd(act, facebookInter);
        interstitialFB.loadAd();
        // The listener keeps facebookOk in step with the load result, and cargarInterFacebook
        // reads that flag instead of asking the ad.
        interstitialFB.setAdListener(new InterstitialAdListener() {
            @Override
            public void onError(Ad ad, com.facebook.ads.AdError adError) {
                facebookOk = false;
            }
            @Override
            public void onAdLoaded(Ad ad) {
                facebookOk = true;
            }
            @Override
            public void onAdClicked(Ad ad) {
                Log.d("aaa", "aaa: " + ad.toString());
            }
            @Override
            public void onLoggingImpression(Ad ad) {
                Log.d("aaa", "aaa: " + ad.toString());
            }
            @Override
            public void onInterstitialDismissed(Ad ad) {}
            @Override
            public void onInterstitialDisplayed(Ad ad) {}
        });


        //LOGGER
        logger = AppEventsLogger.newLogger(actividad);
    }

    /**
     * Turns text into an event name: dots become underscores and the result is cut to 40
     * characters, so "menu.compartir" is logged as "menu_compartir". Any exception, including one
     * from a null text, is swallowed and nothing is logged.
     */
    public static void Log(String texto) {
        try {
            String log_s = texto.replace(".","_");
            if(log_s.length() > 40) {
                log_s = log_s.substring(0,40);
            }
            if(logger != null) {
                logger.logEvent(log_s);
            }
        } catch (Exception e) {}
    }

    @Override
    public void cargarBanner(int n, ViewGroup container) {
        // Clears whatever an earlier network left in the container before the next one adds its
        // view.
        container.removeAllViews();
        switch (n) {
            case 0: //ADMOB
                cargarBannerAdmob(container);
                break;
            case 1: //NUESTRO
                InPubli.cargarBannerNuestro(container,actividad);
                break;
            case 2: //FACEBOOK
                cargarBannerFacebook(container);
                break;
            // Any index outside 0 to 2 falls back to the own banner.
            default:
                InPubli.cargarBannerNuestro(container,actividad);
                break;

        }
    }
    public void cargarBannerAdmob(ViewGroup container) {
        final com.google.android.gms.ads.AdView adView = new com.google.android.gms.ads.AdView(actividad);
        adView.setAdUnitId(admobBanner);
        try {
        adView.setAdSize(AdSize.SMART_BANNER);
        container.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
            // An anonymous class cannot take constructor arguments, so sets() stores the container
            // and view and returns the listener itself.
            adView.setAdListener(new AdListener() {
                ViewGroup vg;
                com.google.android.gms.ads.AdView adview;

                public AdListener sets(ViewGroup v, com.google.android.gms.ads.AdView view) {
                    adview = view;
                    vg = v;
                    return this;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    InPubli.cargarSiguienteBanner(vg);
                }

                @Override
                public void onAdLoaded() {
                    // A smart banner taller than the container would not fit, so the slot passes
                    // on even after a successful load; the test compares against the container's
                    // current height in pixels.
                    if (AdSize.SMART_BANNER.getHeightInPixels(actividad) > vg.getHeight()) {
                        InPubli.cargarSiguienteBanner(vg);
                    }
                }
            }.sets(container, adView));
            adView.loadAd(adRequest);
        } catch (Exception e) {
            e.toString();
        }
    }
    public void cargarBannerFacebook(ViewGroup container) {
        // Fixed 50 dp high Facebook banner; bannerFB keeps a reference to it and is replaced on
        // every call.
        bannerFB = new AdView(actividad, facebookBanner, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        container.addView(bannerFB);
        bannerFB.setAdListener(new com.facebook.ads.AdListener() {
            ViewGroup vg;
            public com.facebook.ads.AdListener setVG(ViewGroup v) {
                vg = v;
                return this;
            }
            // Only a load error hands the container to the next network; a loaded ad stays in
            // place.
            @Override
            public void onError(Ad ad, AdError adError) {
                InPubli.cargarSiguienteBanner(vg);
            }
            @Override
            public void onAdLoaded(Ad ad) {

            }
            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        }.setVG(container));
        bannerFB.loadAd();

    }
    AdView bannerFB;

    @Override
    public void cargarInter(int n) {
        long tiempo = System.currentTimeMillis();
        // While the cooldown from the last shown interstitial runs, the request is dropped without
        // trying any network or moving along the cascade.
        if(sin_anuncios_hasta > tiempo) return;

        switch (n) {
            case 0: //ADMOB
                cargarInterAdmob();
                break;
            case 1: //NUESTRO
                InPubli.cargarInterNuestro(actividad);
                break;
            case 2: //FACEBOOK
                cargarInterFacebook();
                break;
            default:
                InPubli.cargarInterNuestro(actividad);
                break;

        }
    }
    public void cargarInterAdmob() {
        // When inicializar has not run, interstitial is null and the call does nothing at all, not
        // even passing on.
        if(interstitial != null) {
            if (interstitial.isLoaded()) {
                interstitial.show();
                // A new instance is built and starts loading so a later call has an ad ready, and
                // the cooldown starts: a show at time T blocks cargarInter until T +
                // InPubli.TIEMPO_ENTRE_INTERS.
                interstitial = new InterstitialAd(actividad);
                interstitial.setAdUnitId(admobInter);

                AdRequest adRequest = new AdRequest.Builder().build();
                interstitial.loadAd(adRequest);
                sin_anuncios_hasta = System.currentTimeMillis() + InPubli.TIEMPO_ENTRE_INTERS;
            } else {
                // Not loaded yet, so the next network gets this turn while this instance keeps
                // loading.
                InPubli.cargarSiguienteInter();
            }
        }
    }
    public void cargarInterFacebook() {
        // facebookOk is false before the first load answer and after each show, so in those
        // windows the cascade moves on.
        if(!facebookOk) {
            InPubli.cargarSiguienteInter();
            return;
        }
        interstitialFB.show();
        // A shown ad is used up, so another one is loaded and facebookOk waits for its answer.
        facebookOk = false;
        interstitialFB.loadAd();
        sin_anuncios_hasta = System.currentTimeMillis() + InPubli.TIEMPO_ENTRE_INTERS;
    }
    /**
     * This app has no native or rewarded ids for AdMob and Facebook, so those networks hand on to
     * the next one of the cascade.
     */
    @Override
    public void cargarNativo(int n, ViewGroup container) {
        switch (n) {
            case 0: //ADMOB
                cargarNativoAdmob(container);
                break;
            case 2: //FACEBOOK
                InPubli.cargarSiguienteNativo(container);
                break;
            case 1: //NUESTRO
            default:
                InPubli.cargarNativoNuestro(container,actividad);
                break;
        }
    }
    /**
     * There is no AdMob native ad here, so index 0 ends up passing the container on just as
     * Facebook does.
     */
    public void cargarNativoAdmob(ViewGroup container) {
        InPubli.cargarSiguienteNativo(container);
    }

    @Override
    public void cargarIncentivado(int n, InPubli.RewardedListener listener) {
        switch (n) {
            case 0: //ADMOB
            case 2: //FACEBOOK
                InPubli.cargarSiguienteIncentivado(listener);
                break;
            case 1: //NUESTRO
            default:
                // The own rewarded page is loaded when it is shown.
                listener.onLoaded();
                break;
        }
    }

    @Override
    public void mostrarIncentivado(int n) {
        switch (n) {
            case 0: //ADMOB
            case 2: //FACEBOOK
                // Unlike cargarIncentivado, this hands on without a listener.
                InPubli.cargarSiguienteIncentivado();
                break;
            case 1: //NUESTRO
            default:
                InPubli.cargarIncentivadoNuestro(actividad);
                break;
        }
    }
}
