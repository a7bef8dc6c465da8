/*
 * Runs the Editor activity under Robolectric once the splash screen has started the ad code, and
 * checks the banner and font list, background thumbnails, text styling turned into a layer,
 * sharing and saving, and cropping of transparent edges. Some calls are passed through
 * ServidorPubli.esperarHilos, and pasar then runs the main looper for 100 ms so posted work such
 * as toasts and removed overlays is done before the asserts.
 */
package com.teltetro.animarmotivar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.Collection;

/**
 * Text and share draw real pixels, so the editor runs in the NATIVE graphics mode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {

    Editor editor;

    @Before
    public void abrir() throws Exception {
        ServidorPubli.iniciar();
        // SplashScreen is set up first because its onCreate runs Common.inicializar, which the
        // editor's ads rely on here.
        ServidorPubli.esperarHilos(Robolectric.buildActivity(SplashScreen.class)::setup);
        editor = Robolectric.buildActivity(Editor.class).setup().get();
        pasar();
    }

    static void pasar() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    void pulsar(int id) {
        editor.findViewById(id).performClick();
        pasar();
    }

    int visibilidadMiniaturas() {
        return editor.findViewById(R.id.contenedor_miniaturas).getVisibility();
    }

    @Test
    public void abreConPublicidadYElVisorConSusFuentes() throws Exception {
        assertTrue(((ViewGroup) editor.findViewById(R.id.banner)).getChildCount() > 0);
        // Opening the editor starts InInterstitial right away.
        assertEquals(InInterstitial.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertSame(editor.vp, editor.contenedor.getChildAt(0));
        ViewGroup fuentes = editor.vp.ll_tipografias;
        Collection<Typeface> sistema = Typeface.getSystemFontMap().values();
        // Seven fixed fonts come first, then one entry per system font; the loop checks that only
        // the entries from index 7 on carry system typefaces.
        assertEquals(7 + sistema.size(), fuentes.getChildCount());
        for (int i = 0; i < fuentes.getChildCount(); i++) {
            assertEquals(i >= 7, sistema.contains(((TextView) fuentes.getChildAt(i)).getTypeface()));
        }
    }

    @Test
    public void cambiarFondoMuestraLasMiniaturasYPoneElFondo() {
        pulsar(R.id.escribir);
        pulsar(R.id.cambiar_fondo);
        // Opening the thumbnails hides the text panel that escribir opened.
        assertFalse(editor.vp.texto_isVisible());
        assertEquals(View.VISIBLE, visibilidadMiniaturas());
        pulsar(R.id.mini3);
        assertEquals(R.drawable.fondo3, shadowOf(editor.contenedor.getBackground()).getCreatedFromResId());
        pulsar(R.id.cambiar_fondo);
        // A second press hides the thumbnails as INVISIBLE, while escribir in the next test leaves
        // them GONE.
        assertEquals(View.INVISIBLE, visibilidadMiniaturas());

        editor.cambiarFondo(12);
        assertNull(editor.contenedor.getBackground());
    }

    @Test
    public void escribirDaEstiloAlTextoYLoHaceCapa() {
        pulsar(R.id.cambiar_fondo);
        pulsar(R.id.escribir);
        assertEquals(View.GONE, visibilidadMiniaturas());
        assertTrue(editor.vp.texto_isVisible());

        TextView fuente = (TextView) editor.vp.ll_tipografias.getChildAt(1);
        fuente.performClick();
        // Tapping a font entry copies its typeface onto the edit text.
        assertSame(fuente.getTypeface(), editor.vp.edittext.getTypeface());
        editor.vp.ll_colores.getChildAt(0).performClick();
        assertEquals(Color.WHITE, ((ColorDrawable) editor.vp.edittext.getBackground()).getColor());
        // The first swatch gives a white background; the second gives white text on a #999999
        // background.
        editor.vp.ll_colores.getChildAt(1).performClick();
        assertEquals(Color.WHITE, editor.vp.edittext.getCurrentTextColor());
        assertEquals(Color.parseColor("#999999"), ((ColorDrawable) editor.vp.edittext.getBackground()).getColor());

        editor.vp.edittext.setText("Hola");
        // Accept turns the text into one bitmap layer and hides the panel; the pixel scan then
        // needs at least one white pixel, showing the text was drawn in the chosen colour.
        editor.vp.boton_aceptar.performClick();
        pasar();
        assertFalse(editor.vp.texto_isVisible());
        assertEquals(1, editor.vp.getNumLayers());
        Bitmap capa = editor.vp.getLayerAt(0).bitmap;
        boolean blanco = false;
        for (int x = 0; x < capa.getWidth(); x++) {
            for (int y = 0; y < capa.getHeight(); y++) {
                blanco |= capa.getPixel(x, y) == Color.WHITE;
            }
        }
        assertTrue(blanco);
    }

    @Test
    public void compartirGuardaLaImagenYAbreElSelector() throws Exception {
        Layer capa = editor.vp.addLayer(editor, Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
        editor.vp.seleccionar(capa);
        shadowOf(editor).clearNextStartedActivities();
        ViewGroup contenido = editor.findViewById(android.R.id.content);
        // Share clears the selection, so no highlight box is drawn into the capture, starts an
        // interstitial, and adds an overlay to the content view.
        ServidorPubli.esperarHilos(editor.findViewById(R.id.compartir)::performClick);
        assertFalse(editor.vp.isLayerSelected(capa));
        assertEquals(InInterstitial.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        // The content view holds the layout plus the overlay until pasar runs the looper, which
        // removes the overlay.
        assertEquals(2, contenido.getChildCount());
        pasar();
        assertEquals(1, contenido.getChildCount());
        assertEquals("Image Saved!", ShadowToast.getTextOfLatestToast());

        File f = new File(Environment.getExternalStorageDirectory(), "AnimarMotivar/AnimarMotivar.jpg");
        // The saved JPEG is as wide as the container, sits under AnimarMotivar on external
        // storage, and is handed to the media scanner.
        assertEquals(editor.contenedor.getWidth(), BitmapFactory.decodeStream(new FileInputStream(f)).getWidth());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(f.getPath()));
        // The chooser wraps an ACTION_SEND whose stream is a content URI from the app's own
        // provider authority.
        Intent selector = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        Intent enviar = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, enviar.getAction());
        assertEquals("image/jpg", enviar.getType());
        Uri uri = enviar.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.teltetro.animarmotivar.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("AnimarMotivar/AnimarMotivar.jpg"));

        // With no background and no layer the capture is all transparent, and nothing is saved.
        editor.vp.removeLayer(capa);
        editor.cambiarFondo(12);
        ServidorPubli.esperarHilos(editor.findViewById(R.id.compartir)::performClick);
        pasar();
        // No overlay is left behind, and the toast reads Error.
        assertEquals(1, contenido.getChildCount());
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void guardarSinNombreUsaLaHora() throws Exception {
        String[] ruta = new String[1];
        // guardar is called with no file name, so the saved file is named saved_ followed by
        // digits.
        ServidorPubli.esperarHilos(() -> GuardarImagen.guardar(editor.contenedor, R.layout.cargando, editor, r -> ruta[0] = r));
        pasar();
        assertTrue(new File(ruta[0]).getName().matches("saved_\\d+\\.jpg"));
        assertTrue(new File(ruta[0]).length() > 0);
    }

    @Test
    public void recortarDejaLaCajaDeLosPixelesVisibles() {
        Bitmap b = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        // An all-transparent bitmap crops to null.
        assertNull(GuardarImagen.cropBitmapTransparency(b));
        for (int x = 10; x < 20; x++) {
            for (int y = 5; y < 10; y++) {
                b.setPixel(x, y, Color.RED);
            }
        }
        Bitmap recorte = GuardarImagen.cropBitmapTransparency(b);
        // The red block covers x 10..19 and y 5..9, so the crop is 10 by 5.
        assertEquals(10, recorte.getWidth());
        assertEquals(5, recorte.getHeight());
    }
}
