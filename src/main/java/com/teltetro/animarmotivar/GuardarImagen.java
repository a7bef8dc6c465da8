/*
 * Saves a view as an image file and can share it afterwards. guardar covers the screen with an
 * overlay, then on a new thread draws the view into a bitmap, crops away fully transparent
 * borders, compresses it as JPEG or PNG, writes it under a folder named after the app in external
 * storage and registers it with the media scanner. Back on the UI thread it passes the file path
 * to the GuardadoCompletado callback, removes the overlay and shows a toast. compartir wraps
 * guardar with a callback that opens a share chooser for the saved file.
 */
package com.teltetro.animarmotivar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GuardarImagen{

    /**
     * Values for the tipo argument of guardar; anything other than TYPE_PNG is written as JPEG.
     */
    public static final int TYPE_PNG = 0;
    public static final int TYPE_JPEG = 1;

    /**
     * Static, so setFondoBlanco on any instance changes every later getBitmapFromView call; it
     * matters only for views that have no background.
     */
    static boolean fondoBlanco = false;
    String RUTA_FOTOS;
    Activity mContext;
    GuardadoCompletado gc;
    Bitmap imagenGuardar;
    Toast toastOK, toastKO;
    View vistaGuardar;

    CharSequence textOK = "Saved", textKO = "Error";

    /**
     * Builds the folder path under external storage; mkdir creates only the final folder level.
     */
    public GuardarImagen(Bitmap imagenGuardar, String carpeta, Activity context) {
        this.imagenGuardar = imagenGuardar;
        this.mContext = context;
        this.RUTA_FOTOS = Environment.getExternalStorageDirectory().getPath()+"/"+carpeta;
        File imagesFolder = new File(RUTA_FOTOS);
        if(!imagesFolder.exists()) imagesFolder.mkdir();
    }
    public void setFondoBlanco(boolean se) { fondoBlanco = se; }
    public Bitmap getFinalBitmap() { return imagenGuardar; }



    /**
     * Passes an empty name, so the file is named from the current time.
     */
    public static void guardar(View vista_guardar, final int layout, final Activity a, final GuardadoCompletado guardadoComp) {
        guardar(vista_guardar,"",layout,a,guardadoComp);
    }
    /**
     * Defaults the format to JPEG.
     */
    public static void guardar(View vista_guardar, final String nombre, final int layout, final Activity a, final GuardadoCompletado guardadoComp) {
        guardar(vista_guardar,nombre,TYPE_JPEG,layout,a,guardadoComp);
    }
    public static void guardar(View vista_guardar, final String nombre, final int tipo, final int layout, final Activity a, final GuardadoCompletado guardadoComp) {

        //"CARGANDO" SOBRE ORIGINAL
        final ViewGroup vg = a.findViewById(android.R.id.content);
        LayoutInflater vInflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v2 = vInflater.inflate(layout, vg, false);
        // Setting a click listener makes the overlay clickable, so it takes the taps that would
        // otherwise reach the views beneath while saving runs.
        v2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { }
        });
        v2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });
        vg.addView(v2);
        vg.postInvalidate();

        //GUARDAR
        Thread t = new Thread(new Runnable() {
            GuardadoCompletado gc;
            View vista_padre;
            View vista_guardar;
            String nombre;
            int tipo;
            public Runnable sets(int t, String n, View padre, View guardar, GuardadoCompletado gco) {
                tipo = t;
                nombre = n;
                vista_padre = padre;
                vista_guardar = guardar;
                gc = gco;
                return this;
            }
            @Override
            public void run() {
                // Stays true unless every step below finishes.
                boolean error = true;
                try {

                    Bitmap imagenGuardar = getBitmapFromView(vista_guardar);
                    // A fully transparent capture crops to null; the compress call then throws,
                    // which lands in the catch with error still true.
                    imagenGuardar = cropBitmapTransparency(imagenGuardar);

                    Activity a = (Activity) vista_guardar.getContext();
                    // Same folder scheme as the constructor, with the app name as the folder name.
                    String RUTA_FOTOS = Environment.getExternalStorageDirectory().getPath()+"/"+a.getString(R.string.app_name);
                    File imagesFolder = new File(RUTA_FOTOS);
                    if(!imagesFolder.exists()) imagesFolder.mkdir();
                    ByteArrayOutputStream bs = new ByteArrayOutputStream();
                    if(tipo == TYPE_PNG) {
                        // PNG is lossless, so the quality of 95 only affects JPEG.
                        imagenGuardar.compress(Bitmap.CompressFormat.PNG, 95, bs);
                    } else {
                        imagenGuardar.compress(Bitmap.CompressFormat.JPEG, 95, bs);
                    }
                    String finalfile;
                    String extension = tipo == TYPE_PNG ? ".png" : ".jpg";
                    // An empty name gives saved_ plus the current milliseconds; otherwise the name
                    // plus the extension is used, so a repeated name overwrites the earlier file.
                    if(nombre.equals("")) {
                        finalfile = RUTA_FOTOS+File.separator+"saved_"+System.currentTimeMillis()+extension;
                    } else {
                        finalfile = RUTA_FOTOS+File.separator+nombre+extension;
                    }
                    File f = new File(finalfile);
                    // createNewFile does nothing if the file already exists; the stream then
                    // replaces its contents.
                    f.createNewFile();
                    FileOutputStream fo = new FileOutputStream(f);
                    try {
                        fo.write(bs.toByteArray() );
                    } finally {
                        fo.close();
                    }
                    // Registers the file with the media scanner so gallery apps can list it.
                    MediaScannerConnection.scanFile(a,
                            new String[]{finalfile},
                            new String[]{tipo == TYPE_PNG ? "image/png" : "image/jpg"},
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) { }
                            });
                    // The callback runs on the UI thread with the full file path, and it is posted
                    // before the overlay removal below, so it runs first.
                    if(gc != null) {
                        a.runOnUiThread(new Runnable() {
                            String res;
                            public Runnable setRes(String r) { res = r;  return this; }
                            @Override
                            public void run() {
                                gc.guardadoCompletado(res);
                            }
                        }.setRes(finalfile));
                    }
                    error=false;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The overlay is removed either way. On any exception error stays true, and the toast
                // tells of the error instead.
                Activity a = (Activity) vista_padre.getContext();
                // vista_padre holds the overlay; it is taken off its parent and a toast reports
                // success or failure.
                a.runOnUiThread(new Runnable() {
                    boolean error;
                    public Runnable sets(boolean e) { error = e; return this; }
                    @Override
                    public void run() {
                        ((ViewGroup) vista_padre.getParent()).removeView(vista_padre);
                        Toast.makeText(vista_padre.getContext(), error ? "Error" : "Image Saved!", Toast.LENGTH_LONG).show();
                    }
                }.sets(error));
            }
        }.sets(tipo,nombre,v2,vista_guardar,guardadoComp));
        t.start();
    }
    /**
     * Saves as JPEG through the five-argument guardar and, once saved, opens a share chooser; gc,
     * if given, then receives the path part of the URI rather than the file path.
     */
    public static void compartir(View vista_padre, String nombre, int layout, final Activity a, final GuardadoCompletado gc) {
        guardar(vista_padre, nombre, layout, a, new GuardadoCompletado() {
                    Activity a;
                    GuardadoCompletado guardComp;
                    public GuardadoCompletado setActivity(Activity c, GuardadoCompletado g) {
                        this.guardComp = g;
                        a = c;
                        return this;
                    }

                    @Override
                    public void guardadoCompletado(String ruta) {
                        try {
                            //LANZAR ACTIVIDAD
                            Uri imgUri = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                File outPutFile = new File(ruta);
                                imgUri = FileProvider.getUriForFile(a, "com.teltetro.animarmotivar.provider", outPutFile);
                            } else {
                                imgUri = Uri.parse("file://" + ruta);
                            }

                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("image/jpg");
                            intent.putExtra(Intent.EXTRA_STREAM, imgUri);
                            a.startActivity(Intent.createChooser(intent, "Share"));
                            if (guardComp != null) guardComp.guardadoCompletado(imgUri.getPath());
                        } catch (Exception e) {
                            a.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(a, "Error 47", Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                    }
                }.setActivity(a,gc)
        );
    }

    /**
     * The view must already have a non-zero width and height, or createBitmap throws.
     */
    public static Bitmap getBitmapFromView(View view) {
        //Define a bitmap with the same size as the view
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),Bitmap.Config.ARGB_8888);
        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        //Get the view's background
        Drawable bgDrawable =view.getBackground();
        // The background drawable is painted first; without one, fondoBlanco chooses between white
        // and the transparent start of the new bitmap.
        if(bgDrawable != null) {
            //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        } else{
            if(!fondoBlanco) {
                //does not have background drawable, then draw transparent background on the canvas
                canvas.drawColor(Color.TRANSPARENT);
            } else {
                //does not have background drawable, then draw white background on the canvas
                canvas.drawColor(Color.WHITE);
            }
        }
        // draw the view on the canvas
        view.draw(canvas);
        //return the bitmap
        return returnedBitmap;
    }

    /**
     * Finds the bounding box of the pixels with non-zero alpha by checking every pixel. For
     * example, in a 4x3 bitmap whose only visible pixels are (1,1) and (2,1), the box spans x 1 to
     * 2 and y 1 to 1, which gives a 2x1 crop at (1,1).
     */
    public static Bitmap cropBitmapTransparency(Bitmap sourceBitmap) {
        int minX = sourceBitmap.getWidth();
        int minY = sourceBitmap.getHeight();
        // The bounds start inverted, so if no pixel is visible the maximums stay below the
        // minimums.
        int maxX = -1;
        int maxY = -1;
        for (int y = 0; y < sourceBitmap.getHeight(); y++) {
            for (int x = 0; x < sourceBitmap.getWidth(); x++) {
                // Alpha is the top byte of the ARGB int.
                int alpha = (sourceBitmap.getPixel(x, y) >> 24) & 255;
                if (alpha > 0) {   // pixel is not 100% transparent
                    if (x < minX)
                        minX = x;
                    if (x > maxX)
                        maxX = x;
                    if (y < minY)
                        minY = y;
                    if (y > maxY)
                        maxY = y;
                }
            }
        }
        if ((maxX < minX) || (maxY < minY)) {
            return null; // Bitmap is entirely transparent

        }
        // crop bitmap to non-transparent area and return:
        return Bitmap.createBitmap(sourceBitmap, minX, minY, (maxX - minX) + 1, (maxY - minY) + 1);
    }

}
