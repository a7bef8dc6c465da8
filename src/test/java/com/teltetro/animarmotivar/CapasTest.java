/*
 * Drives the Editor's In_ViewPort with synthetic MotionEvents to check selection, dragging, the
 * rotate, ok and close buttons, draw order, mirroring and the public setters. Event times come
 * from t, which grows 50 ms per event and 1000 ms before each double tap, so the two taps inside
 * dobleToque form one double tap while separate calls never chain.
 */
package com.teltetro.animarmotivar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CapasTest {

    Editor editor;
    In_ViewPort vp;
    long t = 1000;
    int mitad;

    @Before
    public void abrir() {
        editor = Robolectric.buildActivity(Editor.class).setup().get();
        // Runs pending main-thread work so the viewport has its laid-out size before the tests
        // read getWidth.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        vp = editor.vp;
        // Half a button's width, the offset from a button's centre to its X or Y.
        mitad = vp.cerrar.getLayoutParams().width / 2;
    }

    void tocar(View v, int accion, float x, float y) {
        t += 50;
        v.dispatchTouchEvent(MotionEvent.obtain(0, t, accion, x, y, 0));
    }

    void dobleToque(float x, float y) {
        t += 1000;
        tocar(vp, MotionEvent.ACTION_DOWN, x, y);
        tocar(vp, MotionEvent.ACTION_UP, x, y);
        tocar(vp, MotionEvent.ACTION_DOWN, x, y);
        tocar(vp, MotionEvent.ACTION_UP, x, y);
    }

    Layer capa(int x, int y) {
        // Every layer made here is 100x50 with its top-left corner at (x, y).
        vp.addLayer(editor, Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888), x, y);
        return vp.getLayerAt(vp.getNumLayers() - 1);
    }

    static float[] mapear(Layer l, float x, float y) {
        float[] p = {x, y};
        l.matrix.mapPoints(p);
        return p;
    }

    @Test
    public void seleccionaMueveGiraYBorraUnaCapa() {
        Layer l = vp.addLayer(editor, Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        float cx = vp.getWidth() / 2f, cy = vp.getHeight() / 2f;
        dobleToque(cx, cy);
        assertSame(l, vp.getLayerSeleccionada());
        assertEquals(View.VISIBLE, vp.rotar.getVisibility());
        // The buttons are centred on the selected layer's edges: for a 100x50 layer centred at
        // (cx, cy), close sits at x cx-50, ok at cx+50, and rotate at y cy+25.
        assertEquals(cx - 50 - mitad, vp.cerrar.getX(), 1);
        assertEquals(cx + 50 - mitad, vp.ok.getX(), 1);
        assertEquals(cy + 25 - mitad, vp.rotar.getY(), 1);

        tocar(vp, MotionEvent.ACTION_DOWN, cx, cy);
        tocar(vp, MotionEvent.ACTION_MOVE, cx + 30, cy + 20);
        tocar(vp, MotionEvent.ACTION_UP, cx + 30, cy + 20);
        cx += 30;
        cy += 20;
        // The drag of (30, 20) moves the layer's corner and the close button by the same amount.
        assertEquals(cx - 50, mapear(l, 0, 0)[0], 1);
        assertEquals(cx - 50 - mitad, vp.cerrar.getX(), 1);
        assertEquals(cy - 25 - mitad, vp.cerrar.getY(), 1);

        // The rotate button turns the corner at (50, 25) from the centre to (-50, 100): a quarter
        // turn at twice the size.
        int[] pos = new int[2];
        // Touches for the rotate button are sent in screen coordinates, offset by limbo's position
        // on screen.
        vp.limbo.getLocationOnScreen(pos);
        tocar(vp.rotar, MotionEvent.ACTION_DOWN, pos[0] + cx + 50, pos[1] + cy + 25);
        tocar(vp.rotar, MotionEvent.ACTION_MOVE, pos[0] + cx - 50, pos[1] + cy + 100);
        float[] v = new float[9];
        l.matrix.getValues(v);
        // A quarter turn at scale 2 gives MSCALE_X = 2·cos 90° = 0 and MSKEW_Y = 2·sin 90° = 2,
        // while the bitmap centre (50, 25) stays at (cx, cy).
        assertEquals(0, v[Matrix.MSCALE_X], 0.05);
        assertEquals(2, v[Matrix.MSKEW_Y], 0.05);
        assertEquals(cx, mapear(l, 50, 25)[0], 1);
        assertEquals(cy, mapear(l, 50, 25)[1], 1);

        // ok acts on ACTION_DOWN alone; no UP is sent.
        tocar(vp.ok, MotionEvent.ACTION_DOWN, 0, 0);
        assertNull(vp.getLayerSeleccionada());
        assertEquals(View.GONE, vp.ok.getVisibility());

        dobleToque(cx, cy);
        // The double tap above selects the layer again so that close is shown; its click then
        // deletes the layer and hides itself.
        vp.cerrar.performClick();
        assertEquals(0, vp.getNumLayers());
        assertEquals(View.GONE, vp.cerrar.getVisibility());
    }

    @Test
    public void elToqueEligeLaCapaDeArribaYLaTraeAlFrente() {
        Layer abajo = capa(0, 0);
        Layer arriba = capa(50, 25);
        // (75,40) lies in both layers, the lower spanning 0..100 by 0..50 and the upper 50..150 by
        // 25..75, and the upper one is chosen.
        dobleToque(75, 40);
        assertTrue(vp.isLayerSelected(arriba));
        dobleToque(25, 10);
        // (25,10) is only in the lower layer; with bringLayersToFront still off, selecting it
        // leaves it at index 0.
        assertSame(abajo, vp.getLayerAt(0));
        vp.setBringLayersToFront(true);
        dobleToque(25, 10);
        // Once bringLayersToFront is on, the selected layer moves to the end of the list, and the
        // old selection is dropped.
        assertSame(abajo, vp.getLayerAt(1));
        assertTrue(vp.isLayerSelected(abajo));
        assertFalse(vp.isLayerSelected(arriba));
    }

    @Test
    public void sinSeleccionableNiEliminableLaCapaQueda() {
        Layer l = capa(0, 0);
        vp.setSeleccionable(false);
        // (10,10) is inside the layer, so only the setSeleccionable(false) call keeps it from
        // being selected.
        dobleToque(10, 10);
        assertNull(vp.getLayerSeleccionada());

        vp.setSeleccionable(true);
        vp.setEliminable(false);
        dobleToque(10, 10);
        // With eliminable off, close leaves the layer in place.
        vp.cerrar.performClick();
        assertSame(l, vp.getLayerAt(0));
    }

    @Test
    public void voltearReflejaLaCapaSobreSuCentro() {
        Layer l = capa(10, 10);
        vp.seleccionar(l);
        vp.voltear();
        // Mirroring about the bitmap's x = 50 sends x 0 to 100, and the (10,10) offset gives 110;
        // the centre x 50 stays put and lands at 60.
        assertEquals(110, mapear(l, 0, 0)[0], 0.01);
        assertEquals(60, mapear(l, 50, 25)[0], 0.01);
    }

    @Test
    public void lasLlamadasPublicasHacenLoQueDicen() {
        Layer[] elegida = new Layer[1];
        vp.setOnLayerSelected(l -> elegida[0] = l);
        vp.addLayerFullScreen(editor, Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888));
        Layer l = vp.getLayerAt(0);
        RectF r = new RectF(0, 0, 10, 20);
        l.matrix.mapRect(r);
        // FILL maps the 10x20 bitmap exactly onto the viewport's bounds.
        assertEquals(new RectF(0, 0, vp.getWidth(), vp.getHeight()), r);
        dobleToque(5, 5);
        assertSame(l, elegida[0]);
        // Selecting null passes null to the listener and clears both the layer's flag and the
        // viewport's selection.
        vp.seleccionar(null);
        assertNull(elegida[0]);
        assertFalse(l.seleccionada);
        assertNull(vp.getLayerSeleccionada());

        vp.texto_setBackgroundColor(Color.BLUE);
        vp.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Color.BLUE, ((ColorDrawable) vp.contenedor_texto.getBackground()).getColor());

        vp.removeLayer(l);
        assertEquals(0, vp.getNumLayers());
        capa(0, 0);
        // vaciar drops every layer but keeps the inner vp as the first child.
        vp.vaciar(editor);
        assertEquals(0, vp.getNumLayers());
        assertSame(vp.vp, vp.getChildAt(0));
    }
}
