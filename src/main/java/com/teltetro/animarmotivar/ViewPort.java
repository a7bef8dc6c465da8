/*
 * Keeps an ordered list of Layer objects and paints them first to last, so later entries cover
 * earlier ones. onTouchEvent feeds each event to a GestureDetector, whose double tap passes the
 * topmost hit layer to an In_ViewPort parent, and also drags whatever layer was under the finger
 * at DOWN. The selected layer is a single reference that Layer.seleccionar, Layer.desSeleccionar,
 * removeLayer and desseleccionar update.
 */
package com.teltetro.animarmotivar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws its layers in order, the last on top. A double tap selects the topmost layer under the
 * finger through the In_ViewPort that holds it, and a drag moves the layer under the finger.
 */
public class ViewPort extends View {

    ArrayList<Layer> layers = new ArrayList<>();
    Layer layer_seleccionada;
    /**
     * False by default, so selecting a layer leaves the draw order alone until
     * setBringLayersToFront(true).
     */
    boolean bringLayersToFront = false;
    Layer layer_arrastrada;
    /**
     * Updated after every event, so each MOVE shifts the layer by the distance since the previous
     * event, not since DOWN.
     */
    float ultimo_x, ultimo_y;
    GestureDetector detector;

    public ViewPort(Context context) {
        super(context);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Layer l = getLayerEn(e.getX(), e.getY());
                // A tap on empty space, or a parent that isn't an In_ViewPort, selects nothing,
                // but the tap still counts as handled.
                if (l != null && getParent() instanceof In_ViewPort) {
                    ((In_ViewPort) getParent()).onDoubleTapListener(l);
                }
                return true;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Layer l : layers) {
            l.dibujar(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The detector sees the event first, so the second DOWN of a double tap also starts a drag
        // on that layer.
        detector.onTouchEvent(e);
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            layer_arrastrada = getLayerEn(e.getX(), e.getY());
        } else if (e.getAction() == MotionEvent.ACTION_MOVE && layer_arrastrada != null) {
            layer_arrastrada.matrix.postTranslate(e.getX() - ultimo_x, e.getY() - ultimo_y);
            // Only the selected layer has buttons to move along; dragging any other layer just
            // redraws.
            if (layer_arrastrada == layer_seleccionada && getParent() instanceof In_ViewPort) {
                ((In_ViewPort) getParent()).actualizarBotonesSeleccionado();
            }
            invalidate();
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            layer_arrastrada = null;
        }
        ultimo_x = e.getX();
        ultimo_y = e.getY();
        return true;
    }

    /**
     * The topmost layer under the point, or null.
     */
    Layer getLayerEn(float x, float y) {
        // Walks from the end because the last layer is drawn on top: with 100x50 layers at (0,0)
        // and (50,25), the point (75,40) is in both and the second is returned.
        for (int i = layers.size() - 1; i >= 0; i--) {
            if (layers.get(i).contiene(x, y)) {
                return layers.get(i);
            }
        }
        return null;
    }

    private Layer anadir(Bitmap bitmap, Matrix matrix) {
        Layer l = new Layer(this, bitmap);
        l.matrix.set(matrix);
        layers.add(l);
        invalidate();
        return l;
    }

    public Layer addLayer(Context context, Bitmap bitmap) {
        Matrix m = new Matrix();
        // Centres the bitmap in the view's current size: a 100x50 bitmap in a 400x300 view gets
        // the offset (150, 125).
        m.setTranslate((getWidth() - bitmap.getWidth()) / 2f, (getHeight() - bitmap.getHeight()) / 2f);
        return anadir(bitmap, m);
    }

    /**
     * Places the layer's top-left corner at (x, y).
     */
    public Layer addLayer(Context context, Bitmap bitmap, int x, int y) {
        Matrix m = new Matrix();
        m.setTranslate(x, y);
        return anadir(bitmap, m);
    }

    public Layer addLayerFullScreen(Context context, Bitmap bitmap) {
        Matrix m = new Matrix();
        // FILL scales each axis separately, so the aspect ratio is not kept: a 10x20 bitmap in a
        // 400x300 view is scaled by 40 across and 15 down.
        m.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.FILL);
        return anadir(bitmap, m);
    }

    public void removeLayer(Layer l) {
        layers.remove(l);
        if (layer_seleccionada == l) {
            layer_seleccionada = null;
        }
        invalidate();
    }

    public Layer getLayerAt(int i) {
        return layers.get(i);
    }

    public int getNumLayers() {
        return layers.size();
    }

    public boolean isLayerSelected(Layer l) {
        return l != null && l == layer_seleccionada;
    }

    public void setLayerSeleccionada(Layer l) {
        layer_seleccionada = l;
        // remove returns false for a layer that isn't in the list, so such a layer is not
        // appended.
        if (bringLayersToFront && l != null && layers.remove(l)) {
            layers.add(l);
        }
        invalidate();
    }

    public void desseleccionar() {
        for (Layer l : layers) {
            l.seleccionada = false;
        }
        layer_seleccionada = null;
        invalidate();
    }

    public void setBringLayersToFront(Boolean bringLayersToFront) {
        this.bringLayersToFront = bringLayersToFront;
    }

    /**
     * Mirrors the selected layer left to right about its own centre.
     */
    public void voltear() {
        if (layer_seleccionada == null) {
            return;
        }
        Bitmap b = layer_seleccionada.bitmap;
        // preScale applies before the existing placement, so the mirror axis is the bitmap's own
        // centre: for a 100-wide bitmap translated by (10,10), x 0 maps to 110.
        layer_seleccionada.matrix.preScale(-1, 1, b.getWidth() / 2f, b.getHeight() / 2f);
        invalidate();
    }
}
