package com.teltetro.animarmotivar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * One picture of a ViewPort, drawn through its matrix, which places, turns and scales it.
 */
public class Layer {

    Bitmap bitmap;
    Matrix matrix = new Matrix();
    ViewPort viewport;
    boolean seleccionada = false;
    Paint fondo = new Paint();
    Paint linea = new Paint();

    public Layer(ViewPort viewport, Bitmap bitmap) {
        this.viewport = viewport;
        this.bitmap = bitmap;
        linea.setStyle(Paint.Style.STROKE);
    }

    /**
     * Highlights the layer with a fill behind it and a border line, and makes it the ViewPort's
     * selected layer.
     */
    public void seleccionar(int colorFondo, int grosor, int colorLinea) {
        fondo.setColor(colorFondo);
        linea.setColor(colorLinea);
        linea.setStrokeWidth(grosor);
        seleccionada = true;
        viewport.setLayerSeleccionada(this);
    }

    public void desSeleccionar() {
        seleccionada = false;
        if (viewport.layer_seleccionada == this)
            viewport.layer_seleccionada = null;
        viewport.invalidate();
    }

    public void remove() {
        viewport.removeLayer(this);
    }

    /**
     * Whether the point, in the ViewPort's coordinates, falls on the bitmap.
     */
    public boolean contiene(float x, float y) {
        Matrix inversa = new Matrix();
        if (!matrix.invert(inversa)) {
            return false;
        }
        float[] p = new float[]{x, y};
        inversa.mapPoints(p);
        return p[0] >= 0 && p[1] >= 0 && p[0] <= bitmap.getWidth() && p[1] <= bitmap.getHeight();
    }

    public void dibujar(Canvas canvas) {
        if (seleccionada) {
            canvas.save();
            canvas.concat(matrix);
            canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), fondo);
            canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), linea);
            canvas.restore();
        }
        canvas.drawBitmap(bitmap, matrix, null);
    }
}
