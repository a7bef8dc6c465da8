/*
 * Stacks a ViewPort under an overlay FrameLayout, limbo, that holds three corner buttons for the
 * selected layer and a text menu along the bottom. Selection enters through onDoubleTapListener
 * (or seleccionar): it marks the Layer, notifies the OnLayerSelected callback and places the
 * close, rotate and accept buttons on the corners of the layer's matrix. Dragging the rotate
 * button changes that matrix in place, rotating and scaling it about the layer's centre. The text
 * menu is built only after limbo's first layout because all its sizes come from limbo's width and
 * height, so the texto_ setters defer their work to layout listeners. The menu's add button
 * renders the typed text to a bitmap and adds it to the viewport as a new layer.
 */
package com.teltetro.animarmotivar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Map;

// Layout que integra el ViewPort y los elementos de IU necesarios para su interacción.
public class In_ViewPort extends FrameLayout {


    /**
     * Stroke colour passed to Layer.seleccionar together with color_fondo and a width of 5 when a
     * layer becomes selected.
     */
    public static int color_linea = Color.RED;
    public static int id_drawable_aceptar = android.R.drawable.ic_media_play;
    public static int id_drawable_cerrar = android.R.drawable.ic_menu_close_clear_cancel;
    public static int id_drawable_rotar = android.R.drawable.ic_menu_rotate;
    /**
     * For example, a 1080x1920 limbo gives min 1080, and 10% of that makes each button 108 px
     * square.
     */
    public static float tam_botones = 10; //en % sobre el lado menor del contenedor.
    /**
     * Selection fill colour passed to Layer.seleccionar; alpha 128 makes it half transparent.
     */
    public static int color_fondo = Color.argb(128, 0, 0, 255);
    /**
     * Bottom child of this layout; limbo is added after it, so the buttons and text menu draw on
     * top.
     */
    ViewPort vp;
    Activity actividad;

    //Contenedor de los botones de la capa seleccionada y del menú de texto
    FrameLayout limbo;
    ImageView boton_aceptar;
    ImageView cerrar;
    ImageView rotar;

    //Valores relacionados con el proceso de rotación de una capa
    double distancia_centro;
    /**
     * Screen position of the layer's centre, mapped through its matrix at touch-down; every
     * rotation and scale pivots on it during the drag.
     */
    float[] punto_central = {0, 0};
    /**
     * Mapped bottom-right corner at touch-down, used only to measure distancia_centro.
     */
    float[] punto_esquina = {0, 0};
    /**
     * Raw screen point of the touch-down; the buttons follow the finger by its offset from this
     * point.
     */
    float[] punto_inicial = {0, 0};
    float[] pos_inicial_rotar = {0, 0};
    float[] pos_inicial_ok = {0, 0};
    /**
     * Negated getAngle at touch-down, that is, the layer's rotation in clockwise degrees.
     */
    double grados_iniciales = 0;
    /**
     * Angle in degrees of the pointer around punto_central at touch-down, from atan2, so within
     * -180 to 180.
     */
    double grados_iniciales_evento = 0;
    //Fin valores relacionados con la rotación

    OnLayerSelected onLayerSelected;
    /**
     * The buttons are centred on corners by subtracting half this size, so they are placed
     * off-centre until layout replaces the value.
     */
    private int tam_final_botones = 50; //El valor inicial se sustituye tras el primer layout
    /**
     * Set by onDoubleTapListener and cleared by the close and accept buttons and by
     * desseleccionar; button placement and rotation return early while it is null.
     */
    Layer layer_seleccionada;


    //Línea de texto

    int[] colores_texto_disponibles = new int[]{
            Color.parseColor("#000000"),
            Color.parseColor("#ffffff"),

            Color.parseColor("#f7f6f6"),
            Color.parseColor("#ffebc0"),
            Color.parseColor("#f6de64"),
            Color.parseColor("#ffca27"),
            Color.parseColor("#ffb538"),
            Color.parseColor("#f99a5f"),
            Color.parseColor("#ff824d"),
            Color.parseColor("#cd6e2e"),
            Color.parseColor("#ffae8d"),
            Color.parseColor("#ec8561"),
            Color.parseColor("#ef3100"),
            Color.parseColor("#a22010"),
            Color.parseColor("#ae6a2c"),
            Color.parseColor("#924b17"),
            Color.parseColor("#6c6056"),
            Color.parseColor("#442c22"),
            Color.parseColor("#381f13"),
            Color.parseColor("#2f2d2a"),
            Color.parseColor("#416531"),
            Color.parseColor("#91b810"),
            Color.parseColor("#b4de38"),
            Color.parseColor("#adffa0"),
            Color.parseColor("#adf4ec"),
            Color.parseColor("#99c4bd"),
            Color.parseColor("#70a49c"),
            Color.parseColor("#74e1ca"),
            Color.parseColor("#1bbbc8"),
            Color.parseColor("#4a7283"),
            Color.parseColor("#61477a"),
            Color.parseColor("#b884d1"),
            Color.parseColor("#e8c3f4"),
            Color.parseColor("#ffdfdc"),
            Color.parseColor("#faebdb"),
            Color.parseColor("#cc9d8d"),
            Color.parseColor("#eefab8")
    };
    /**
     * Default background of contenedor_texto; texto_setBackgroundColor and
     * texto_setBackgroundResource can replace it.
     */
    int color_fondo_menu_texto = Color.parseColor("#d8d8d8");
    /** Capa completa del menú de texto */
    LinearLayout ll_texto;
    /** Contiene las tipografías, los colores y la línea de edición de texto */
    LinearLayout contenedor_texto;
    LinearLayout ll_tipografias;
    LinearLayout ll_colores;
    EditText edittext;
    /**
     * When false, onDoubleTapListener ignores every selection request.
     */
    boolean seleccionable = true;
    /**
     * When false, the close button does nothing and setEliminable removes its image.
     */
    boolean eliminable = true;


    /**
     * The three ids are written to static fields, so every instance shares them and the most
     * recently built instance's values win.
     */
    public In_ViewPort(Activity v, int id_drawable_aceptar, int id_drawable_cerrar, int id_drawable_rotar) {
        super(v);
        actividad = v;
        this.id_drawable_aceptar = id_drawable_aceptar;
        this.id_drawable_cerrar = id_drawable_cerrar;
        this.id_drawable_rotar = id_drawable_rotar;

        // The viewport is added first so it sits at index 0, below limbo.
        vp = new ViewPort(v);
        addView(vp);

        // Overlay that receives the buttons and, after its first layout, the text menu.
        limbo = new FrameLayout(actividad);
        addView(limbo);

        cerrar = new ImageView(actividad);
        cerrar.setImageResource(id_drawable_cerrar);
        limbo.addView(cerrar);

        rotar = new ImageView(actividad);
        rotar.setImageResource(id_drawable_rotar);
        limbo.addView(rotar);

        ok = new ImageView(actividad);
        ok.setImageResource(id_drawable_aceptar);
        limbo.addView(ok);

        cerrar.setVisibility(GONE);
        rotar.setVisibility(GONE);
        ok.setVisibility(GONE);

        // Parks the hidden buttons off-screen until actualizarBotonesSeleccionado moves them onto
        // a layer.
        cerrar.setX(-1000);
        cerrar.setY(-1000);
        rotar.setX(-1000);
        rotar.setY(-1000);
        ok.setX(-1000);
        ok.setY(-1000);

        // limbo has no size in the constructor, so button sizing and the text menu wait for the
        // first layout pass.
        limbo.getViewTreeObserver().addOnGlobalLayoutListener(

                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first so the sizing and menu creation run
                        // once; the removal method name differs before Jelly Bean.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            limbo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            limbo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                        // Button size is a percentage of the smaller side, so it stays the same in
                        // portrait and landscape.
                        int tam_menor = Math.min(limbo.getWidth(), limbo.getHeight());
                        tam_final_botones = (int) (tam_menor * tam_botones / 100);

                        cerrar.setLayoutParams(new FrameLayout.LayoutParams(tam_final_botones, tam_final_botones));
                        rotar.setLayoutParams(new FrameLayout.LayoutParams(tam_final_botones, tam_final_botones));
                        ok.setLayoutParams(new FrameLayout.LayoutParams(tam_final_botones, tam_final_botones));

                        // Runs after limbo has its size because the menu takes its margins, corner
                        // radii, text sizes and swatch widths from it.
                        crearLayoutTexto();

                    }
                }
        );

        // Removes the selected layer and hides the buttons, unless setEliminable(false) was
        // called.
        cerrar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!eliminable)
                    return;
                // The field is cleared and the buttons hidden even when nothing was selected.
                if (layer_seleccionada != null)
                    layer_seleccionada.remove();
                layer_seleccionada = null;
                quitarBotonesSeleccionado();
            }
        });


        // Every touch event on the accept button, down included, ends the selection and consumes
        // the event.
        ok.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                desseleccionar();
                return true;
            }
        });

        // Returning true from rotarTouch on ACTION_DOWN keeps the MOVE events coming to this
        // button; rotarTouch returns false when nothing is selected.
        rotar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                return rotarTouch(e);
            }
        });


    }

    /**
     * Drops every layer by replacing the viewport with a new empty one built on the given
     * activity.
     */
    public void vaciar(Activity actividad) {
        removeView(vp);
        vp = new ViewPort(actividad);
        // Index 0 keeps the new viewport under limbo, which holds the buttons and the text menu.
        addView(vp, 0);
    }

    /**
     * Builds the hidden text menu inside limbo: a typeface row, a colour row and an edit row with
     * an add button. It must run after limbo is laid out, since widths and heights read from limbo
     * here would otherwise be zero.
     */
    private void crearLayoutTexto() {
        Context c = getContext();

        ll_texto = new LinearLayout(c);
        ll_texto.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        ll_texto.setOrientation(LinearLayout.VERTICAL);
        limbo.addView(ll_texto);

        //Espacio libre encima del menú de texto
        View v = new View(c);
        // Weights 70 and 30 give this spacer the top 70% and the text menu the bottom 30% of
        // limbo.
        v.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 70));

        contenedor_texto = new LinearLayout(c);
        // Inside it the five rows weigh 3, 30, 3, 30 and 30, so the typeface, colour and edit rows
        // share the height almost equally.
        contenedor_texto.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 30));
        contenedor_texto.setOrientation(LinearLayout.VERTICAL);
        contenedor_texto.setBackgroundColor(color_fondo_menu_texto);

        ll_texto.addView(v);
        ll_texto.addView(contenedor_texto);

        //crear la lista de selección de tipografías
        //crear la lista de selección de colores
        //crear la linea para poder editar (una fila)

        HorizontalScrollView hsv_tipografias = new HorizontalScrollView(c);
        HorizontalScrollView hsv_colores = new HorizontalScrollView(c);

        ll_tipografias = new LinearLayout(c);
        ll_colores = new LinearLayout(c);

        // Swatches are added side by side and the row grows to fit them; the HorizontalScrollView
        // scrolls it when it is wider than the screen.
        ll_tipografias.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ll_colores.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));

        hsv_tipografias.addView(ll_tipografias);
        hsv_colores.addView(ll_colores);

        hsv_tipografias.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 30));
        hsv_colores.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 30));

        // Thin spacers between the scrollable rows.
        View pad1 = new View(getContext());
        pad1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 3));
        View pad2 = new View(getContext());
        pad2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 3));
        View pad3 = new View(getContext());
        pad3.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 3));

        contenedor_texto.addView(pad1);
        contenedor_texto.addView(hsv_tipografias);
        contenedor_texto.addView(pad2);
        contenedor_texto.addView(hsv_colores);
        contenedor_texto.addView(pad3);

        LinearLayout ll = new LinearLayout(c);
        // Edit row: the EditText takes weight 85 and the add button weight 15 of its width.
        ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 30));
        contenedor_texto.addView(ll);


        edittext = new EditText(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 85);
        // Margins are 1/75 of limbo's width, for example 14 px on a 1080 px wide limbo; swatches
        // use the same rule.
        params.setMargins(limbo.getWidth() / 75, limbo.getWidth() / 75, limbo.getWidth() / 75, limbo.getWidth() / 75);
        edittext.setLayoutParams(params);
        edittext.setPadding(0, 0, 0, 0);
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(limbo.getWidth() / 100);
        gd.setColor(Color.WHITE);
        edittext.setBackground(gd);
        edittext.setTextColor(Color.BLACK);
        edittext.setHint("Text");
        edittext.setGravity(Gravity.CENTER);
        // No unit is given, so this is read as sp: 1080 / 30 = 36 sp on a 1080 px wide limbo.
        edittext.setTextSize(limbo.getWidth() / 30);

        ll.addView(edittext);

        boton_aceptar = new ImageView(getContext());
        boton_aceptar.setImageResource(android.R.drawable.ic_input_add);

        boton_aceptar.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 15));
        ll.addView(boton_aceptar);

        // Copies the typed text, colour and typeface into a temporary TextView in limbo, waits for
        // it to be measured, snapshots it to a bitmap, adds that as a layer and removes the
        // TextView.
        boton_aceptar.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                // The TextView is added to limbo first so that it takes part in layout and gets a
                // width and height.
                final TextView tv = new TextView(getContext());
                limbo.addView(tv);

                tv.setText(edittext.getText().toString());
                tv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

                tv.setTextColor(edittext.getCurrentTextColor());
                tv.setTypeface(edittext.getTypeface());
                // Sized at width / 20 sp, larger than the EditText's width / 30 sp, so the layer
                // is rendered larger than the text in the edit box.
                tv.setTextSize(limbo.getWidth() / 20);
                tv.setSingleLine();
                // Gives the view a non-null, near-transparent background so getBitmapFromView
                // draws it instead of filling the bitmap white.
                tv.setBackgroundColor(Color.parseColor("#01000001"));

                //Cuando el texto tenga tamaño se convierte en bitmap y se añade como capa
                tv.getViewTreeObserver().addOnGlobalLayoutListener(

                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            // The TextView is handed over through setTextView, which returns the
                            // listener so creation and registration fit in one expression.
                            TextView t;

                            public ViewTreeObserver.OnGlobalLayoutListener setTextView(TextView t) {
                                this.t = t;
                                return this;
                            }

                            @Override
                            public void onGlobalLayout() {


                                // Removed straight away so the snapshot and addLayer happen once
                                // per press.
                                t.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                // Null when the view was measured with zero width or height, for
                                // example with empty text; then nothing is added, but the TextView
                                // is still removed.
                                Bitmap bm = getBitmapFromView(t);
                                if (bm != null)
                                    vp.addLayer(getContext(), bm);
                                limbo.removeView(t);
                            }
                        }.setTextView(tv)
                );
                // The menu closes right after the press; the layer is added later, in the layout
                // callback.
                ll_texto.setVisibility(GONE);
            }
        });

        // If the font map cannot be read it comes back null and the loop throws; the catch
        // swallows that and leaves the typeface row empty.
        try {
            Map<String, Typeface> fonts = getSystemFontMap();


            // One "Aa" swatch per system font entry, each drawn in its own typeface.
            for (Map.Entry<String, Typeface> entry : fonts.entrySet()) {
                Typeface t = entry.getValue();
                final TextView tv = new TextView(c);

                GradientDrawable gd1 = new GradientDrawable();
                gd1.setCornerRadius(limbo.getWidth() / 100);
                gd1.setColor(Color.WHITE);
                tv.setBackground(gd1);
                // Swatches are 9% of limbo's height wide, so they are square-ish inside a row that
                // is about 30% of the menu.
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams((int) (limbo.getHeight() * .09f), LayoutParams.MATCH_PARENT);
                params1.gravity = Gravity.CENTER;
                tv.setSingleLine();
                params1.setMargins(limbo.getWidth() / 75, limbo.getWidth() / 75, limbo.getWidth() / 75, limbo.getWidth() / 75);
                tv.setGravity(Gravity.CENTER);
                tv.setLayoutParams(params1);
                tv.setText("Aa");
                tv.setTypeface(t);
                tv.setTextColor(Color.BLACK);
                // This size is in pixels, unlike the EditText's sp size, so the swatch text scales
                // with limbo's width alone.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, limbo.getWidth() / 20);


                ll_tipografias.addView(tv);

                // Clicking a swatch applies its typeface to the EditText, which the add button
                // then copies into the new layer.
                tv.setOnClickListener(new OnClickListener() {

                    Typeface tipografia;

                    public OnClickListener setTipografia(Typeface tipografia) {
                        this.tipografia = tipografia;
                        return this;
                    }

                    @Override
                    public void onClick(View v) {
                        edittext.setTypeface(tipografia);
                    }
                }.setTipografia(t));
            }
        } catch (Exception e) {

        }


        // One coloured square per entry in colores_texto_disponibles, in array order.
        for (int cc = 0; cc < colores_texto_disponibles.length; cc++) {
            View pr = new View(c);

            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams((int) (limbo.getHeight() * .09f), LayoutParams.MATCH_PARENT);
            params1.setMargins(limbo.getWidth() / 75, limbo.getWidth() / 75, limbo.getWidth() / 75, limbo.getWidth() / 75);
            pr.setLayoutParams(params1);
            int color_actual = colores_texto_disponibles[cc];
            GradientDrawable gd1 = new GradientDrawable();
            gd1.setCornerRadius(limbo.getWidth() / 100);
            gd1.setColor(color_actual);
            pr.setBackground(gd1);
            ll_colores.addView(pr);

            // Sets the EditText's text colour, which the add button copies into the layer.
            pr.setOnClickListener(new OnClickListener() {
                int color_id;

                public OnClickListener setColor(int color_id) {

                    this.color_id = color_id;
                    return this;
                }

                @Override
                public void onClick(View v) {
                    edittext.setTextColor(color_id);
                    // White text gets a grey background so it stays readable; setBackgroundColor
                    // replaces the rounded white drawable with a plain rectangle in both cases.
                    if (color_id == Color.WHITE) {
                        edittext.setBackgroundColor(Color.parseColor("#999999"));
                    } else {
                        edittext.setBackgroundColor(Color.parseColor("#ffffff"));
                    }
                }
            }.setColor(color_actual));
        }
        // The menu starts hidden; texto_mostrarOcultar shows it.
        ll_texto.setVisibility(GONE);
    }

    /**
     * Returns null for a view with zero width or height; otherwise an ARGB_8888 bitmap of the
     * view's exact size, with its background drawn first.
     */
    private static Bitmap getBitmapFromView(View view) {
        //Define a bitmap with the same size as the view
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            //Bind a canvas to it
            Canvas canvas = new Canvas(returnedBitmap);
            //Get the view's background
            Drawable bgDrawable = view.getBackground();
            if (bgDrawable != null) {
                //has background drawable, then draw it on the canvas
                bgDrawable.draw(canvas);
            } else {
                //does not have background drawable, then draw white background on the canvas
                canvas.drawColor(Color.WHITE);
            }
            // draw the view on the canvas
            view.draw(canvas);
            //return the bitmap
            return returnedBitmap;
        } else {
            // createBitmap would throw for a zero dimension, so callers must check for null
            // instead.
            return null;
        }
    }


    /**
     * Reads Typeface's private static sSystemFontMap by reflection and logs each entry. On any
     * exception it prints the stack trace and returns null.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Typeface> getSystemFontMap() {
        Map<String, Typeface> systemFontMap = null;
        try {
            Typeface tf = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            Field newMapField = Typeface.class.getDeclaredField("sSystemFontMap");
            newMapField.setAccessible(true);
            // The field is static, so the instance passed to get is not used to look it up.
            systemFontMap = (Map<String, Typeface>) newMapField.get(tf);

            for (Map.Entry<String, Typeface> entry : systemFontMap.entrySet()) {
                Log.d("FontMap", entry.getKey() + " ---> " + entry.getValue() + "\n");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return systemFontMap;

    }

    /**
     * Toggles the text menu; does nothing before the first layout, while ll_texto is still null.
     */
    public void texto_mostrarOcultar() {
        if (ll_texto == null) {
            return;
        }
        if (ll_texto.getVisibility() == VISIBLE) {
            ll_texto.setVisibility(GONE);
        } else {
            ll_texto.setVisibility(VISIBLE);
        }
    }

    /**
     * False before the menu is built as well as while it is hidden.
     */
    public boolean texto_isVisible() {
        if (ll_texto == null) {
            return false;
        }
        if (ll_texto.getVisibility() == VISIBLE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The add button only exists after the first layout, so the change waits for a layout pass
     * that finds it.
     */
    public void texto_setResourceAceptar(int id_drawable) {
        limbo.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    int id_drawable;

                    public ViewTreeObserver.OnGlobalLayoutListener setIdDrawable(int id_drawable) {
                        this.id_drawable = id_drawable;
                        return this;
                    }

                    @Override
                    public void onGlobalLayout() {
                        if (boton_aceptar == null) {
                            return;
                        }
                        // Removed only after the button exists, so a call made before the menu is
                        // built waits for a later layout pass.
                        limbo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        boton_aceptar.setImageResource(id_drawable);
                    }
                }.setIdDrawable(id_drawable)
        );
    }

    /**
     * The listener is never removed, so the resource is applied again on each layout pass of limbo
     * and overrides a later texto_setBackgroundColor.
     */
    public void texto_setBackgroundResource(int resid) {

        limbo.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    int resid;

                    public ViewTreeObserver.OnGlobalLayoutListener setResID(int resid) {
                        this.resid = resid;
                        return this;
                    }

                    @Override
                    public void onGlobalLayout() {
                        if (contenedor_texto == null) {
                            return;
                        }
                        contenedor_texto.setBackgroundResource(resid);
                    }
                }.setResID(resid)
        );
    }

    /**
     * Like texto_setBackgroundResource, it keeps listening and reapplies the colour on each layout
     * of limbo.
     */
    public void texto_setBackgroundColor(int color) {
        limbo.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    int color;

                    public ViewTreeObserver.OnGlobalLayoutListener setColor(int color) {
                        this.color = color;
                        return this;
                    }

                    @Override
                    public void onGlobalLayout() {
                        if (contenedor_texto != null) {
                            contenedor_texto.setBackgroundColor(color);
                        }
                    }
                }.setColor(color)
        );
    }

    /**
     * Loads a typeface from the app's assets and adds an "Aa" swatch for it once the typeface row
     * exists.
     */
    public void texto_addTipografia(String assets_path) {
        limbo.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    String assets_path;

                    public ViewTreeObserver.OnGlobalLayoutListener setAssetsPath(String assets_path) {
                        this.assets_path = assets_path;
                        return this;
                    }

                    @Override
                    public void onGlobalLayout() {
                        if (ll_tipografias == null) {
                            return;
                        }
                        limbo.getViewTreeObserver().removeOnGlobalLayoutListener(this);


                        Typeface t = Typeface.createFromAsset(getContext().getAssets(), assets_path);
                        final TextView tv = new TextView(getContext());

                        GradientDrawable gd1 = new GradientDrawable();
                        gd1.setCornerRadius(limbo.getWidth() / 100);
                        gd1.setColor(Color.WHITE);
                        tv.setBackground(gd1);
                        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams((int) (limbo.getHeight() * .09f), LayoutParams.MATCH_PARENT);
                        params1.gravity = Gravity.CENTER;
                        tv.setSingleLine();
                        params1.setMargins(limbo.getWidth() / 75, limbo.getWidth() / 75, limbo.getWidth() / 75, limbo.getWidth() / 75);
                        tv.setGravity(Gravity.CENTER);
                        tv.setLayoutParams(params1);
                        tv.setText("Aa");
                        tv.setTypeface(t);
                        tv.setTextColor(Color.BLACK);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, limbo.getWidth() / 20);

                        // Index 0 puts asset typefaces before the system ones; with several calls
                        // the last added appears first.
                        ll_tipografias.addView(tv, 0);

                        tv.setOnClickListener(new OnClickListener() {

                            Typeface tipografia;

                            public OnClickListener setTipografia(Typeface tipografia) {
                                this.tipografia = tipografia;
                                return this;
                            }

                            @Override
                            public void onClick(View v) {
                                edittext.setTypeface(tipografia);
                            }
                        }.setTipografia(t));

                    }
                }.setAssetsPath(assets_path)
        );
    }

    /**
     * Clears the selection both here and in the viewport, hides the buttons and the text menu,
     * then redraws through the overridden invalidate, which also redraws the viewport.
     */
    public void desseleccionar() {
        layer_seleccionada = null;
        vp.desseleccionar();
        quitarBotonesSeleccionado();
        if (ll_texto != null)
            ll_texto.setVisibility(GONE);
        invalidate();
    }

//  metodos para la rotacion de un elemento

    public void actualizarBotonesSeleccionado() {
        // Places the close, rotate and accept buttons on the top-left, bottom-right and top-right
        // corners of the selected layer as mapped by its matrix.
        if (layer_seleccionada == null)
            return;
        Matrix m = layer_seleccionada.matrix;
        float[] mv = new float[9];
        m.getValues(mv);


        cerrar.setVisibility(View.VISIBLE);
        // mv[2] and mv[5] are the translation, which is where the bitmap's (0, 0) lands;
        // subtracting half the size centres the button there, for example 25 px for 50 px buttons.
        cerrar.setX(mv[2] - (tam_final_botones / 2));
        cerrar.setY(mv[5] - (tam_final_botones / 2));

        //posición de los botones rotar (esquina inferior derecha) y aceptar (esquina superior derecha)
        float[] src_rotar = new float[]{layer_seleccionada.bitmap.getWidth(), layer_seleccionada.bitmap.getHeight()};
        // mapPoints writes the mapped bottom-right corner into this array.
        float[] dst_rotar = new float[]{0, 0};
        float[] dst_aceptar = new float[]{layer_seleccionada.bitmap.getWidth(), 0};
        m.mapPoints(dst_rotar, src_rotar);
        // Mapping in place is allowed because source and destination can be the same array.
        m.mapPoints(dst_aceptar, dst_aceptar);

        rotar.setVisibility(View.VISIBLE);
        rotar.setX(dst_rotar[0] - (tam_final_botones / 2));
        rotar.setY(dst_rotar[1] - (tam_final_botones / 2));

        ok.setVisibility(View.VISIBLE);
        ok.setX(dst_aceptar[0] - (tam_final_botones / 2));
        ok.setY(dst_aceptar[1] - (tam_final_botones / 2));

        Log.d("", "aaa: " + mv[0] + " " + mv[1] + " " + mv[2] + " " + mv[3] + " " + mv[4] + " " + mv[5] + " " + mv[6] + " " + mv[7] + " " + mv[8]);
    }

    /**
     * Drives the rotate-and-scale drag. ACTION_DOWN records the centre, the starting pointer
     * angle, the layer's rotation and the pointer's distance; each ACTION_MOVE then sets the
     * rotation to start plus pointer swing and scales by the change in distance, always about the
     * centre.
     */
    private boolean rotarTouch(MotionEvent e) {

        if (layer_seleccionada == null) {
            return false;
        }
        Matrix matrix = layer_seleccionada.matrix;
        float[] mv = new float[9];
        matrix.getValues(mv);

        int[] pos = new int[]{0, 0};
        // Raw event coordinates are converted to limbo's coordinates, the space the buttons are
        // placed in.
        limbo.getLocationOnScreen(pos);

        float event_x = e.getRawX() - pos[0];
        float event_y = e.getRawY() - pos[1];

        // A MOVE that arrives without a prior DOWN on this button uses whatever centre and angles
        // are still stored.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // Integer division: for a 101x50 bitmap the centre is (50, 25).
            float[] src = new float[]{layer_seleccionada.bitmap.getWidth() / 2, layer_seleccionada.bitmap.getHeight() / 2};
            matrix.mapPoints(punto_central, src);
            float[] punto = new float[]{layer_seleccionada.bitmap.getWidth(), layer_seleccionada.bitmap.getHeight()};
            matrix.mapPoints(punto_esquina, punto);
            // Distance from the mapped centre to the mapped bottom-right corner.
            distancia_centro = Math.sqrt(Math.pow(punto_central[0] - punto_esquina[0], 2) + Math.pow(punto_central[1] - punto_esquina[1], 2));

            punto_inicial[0] = e.getRawX();
            punto_inicial[1] = e.getRawY();
            pos_inicial_rotar[0] = rotar.getX();
            pos_inicial_rotar[1] = rotar.getY();
            pos_inicial_ok[0] = ok.getX();
            pos_inicial_ok[1] = ok.getY();
            grados_iniciales = -getAngle(layer_seleccionada.matrix);

            // On the down event these offsets are zero, so the buttons stay where they are.
            float x2 = e.getRawX() - punto_inicial[0];
            float y2 = e.getRawY() - punto_inicial[1];

            rotar.setX(pos_inicial_rotar[0] + x2);
            rotar.setY(pos_inicial_rotar[1] + y2);
            ok.setX(pos_inicial_ok[0] + x2);
            ok.setY(pos_inicial_ok[1] + y2);

            //inicializar rotacion
            float x1 = (event_x - punto_central[0]);
            // Pointer position relative to the centre; atan2 turns it into the starting angle that
            // later moves are measured from.
            float y1 = (event_y - punto_central[1]);
            grados_iniciales_evento = Math.toDegrees(Math.atan2(y1, x1));
            // Negating getAngle gives clockwise degrees: a layer rotated 30 degrees clockwise
            // yields 30.
            rotacion_inicial = -getAngle(layer_seleccionada.matrix);

            //inicializar escala
            separacion_anterior = Math.sqrt(Math.pow(punto_central[0] - event_x, 2) + Math.pow(punto_central[1] - event_y, 2));

        } else if (e.getAction() == MotionEvent.ACTION_MOVE) {

            //calculo movimiento boton
            float x2 = e.getRawX() - punto_inicial[0];
            float y2 = e.getRawY() - punto_inicial[1];

            rotar.setX(pos_inicial_rotar[0] + x2);
            rotar.setY(pos_inicial_rotar[1] + y2);
            ok.setX(pos_inicial_ok[0] + x2);
            ok.setY(pos_inicial_ok[1] + y2);

            //calculo rotacion
            float x = (event_x - punto_central[0]);
            // Pointer offset from the centre now; its atan2 angle minus the starting one is how
            // far the finger has swung.
            float y = (event_y - punto_central[1]);

            double angle_actual = Math.toDegrees(Math.atan2(y, x));
            double angle_limbo = getAngle(layer_seleccionada.matrix);
            // Undoes the current rotation (angle_limbo is its negative) and then adds back the
            // start rotation below. For example, start 30, swing 10, current 35: rotate by 10 - 35
            // + 30 = 5, giving 40.
            double angulo_a_rotar = angle_actual - grados_iniciales_evento + angle_limbo;

            // Rotation is about the centre recorded at touch-down, so the layer turns in place
            // while the finger moves.
            layer_seleccionada.matrix.postRotate((float) (angulo_a_rotar + rotacion_inicial), punto_central[0], punto_central[1]);

            //calculo escala
            double st2 = Math.sqrt(Math.pow(punto_central[0] - event_x, 2) + Math.pow(punto_central[1] - event_y, 2));
            // Scale is the ratio to the previous event's distance, so the steps multiply: 100 to
            // 120 px gives 1.2, then 120 to 90 gives 0.75.
            float scale = (float) (st2 / separacion_anterior);
            separacion_anterior = st2;
            // Scaling about the same centre keeps that point fixed.
            layer_seleccionada.matrix.postScale(scale, scale, punto_central[0], punto_central[1]);

            vp.invalidate();

        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            // Returns false on lift and leaves the matrix as it is.
            return false;
        }
        return true;
    }

    /**
     * Pointer distance from the centre at the previous event; divisor for the next scale step.
     */
    double separacion_anterior;
    /**
     * Layer rotation at touch-down, in clockwise degrees, added back on every move.
     */
    double rotacion_inicial;
    /**
     * Accept button, placed on the top-right corner of the selected layer.
     */
    ImageView ok;

    public void setSeleccionable(boolean seleccionable) {
        this.seleccionable = seleccionable;
    }

    /**
     * With the image cleared, the close button still takes space but shows nothing; its click
     * handler also checks eliminable.
     */
    public void setEliminable(boolean eliminable) {
        this.eliminable = eliminable;
        if (eliminable)
            cerrar.setImageResource(id_drawable_cerrar);
        else
            cerrar.setImageDrawable(null);
    }

    /**
     * Selection entry point, also used by seleccionar. Hides the buttons, deselects the previous
     * layer, reports the new one, then marks it and places the buttons on it.
     */
    public void onDoubleTapListener(Layer layer_seleccionada) {

        if (!seleccionable)
            return;

        quitarBotonesSeleccionado();

        if (this.layer_seleccionada != null) {
            this.layer_seleccionada.desSeleccionar();
            // The incoming layer is also cleared, so it is unmarked before seleccionar marks it
            // again below.
            if (layer_seleccionada != null)
                layer_seleccionada.desSeleccionar();
            vp.postInvalidate();
        }

        // Runs before the field is updated; the argument may be null when the selection is being
        // cleared.
        if (onLayerSelected != null) {
            onLayerSelected.onLayerSelected(layer_seleccionada);
        }

        this.layer_seleccionada = layer_seleccionada;
        if (this.layer_seleccionada != null) {
            this.layer_seleccionada.seleccionar(color_fondo, 5, color_linea);
        }
        // Returns at once for a null layer, so the buttons stay hidden.
        actualizarBotonesSeleccionado();
    }

    public Layer getLayerAt(int i) {
        return vp.getLayerAt(i);
    }

    public int getNumLayers() {
        return vp.getNumLayers();
    }

    public boolean isLayerSelected(Layer l) {
        return vp.isLayerSelected(l);
    }

    /**
     * Reads the viewport's own selection field, not the layer_seleccionada that
     * onDoubleTapListener sets in this class.
     */
    public Layer getLayerSeleccionada() {
        return vp.layer_seleccionada;
    }

    public void setOnLayerSelected(OnLayerSelected onLayerSelected) {
        this.onLayerSelected = onLayerSelected;
    }

    /**
     * Returns the matrix rotation in whole degrees, with the sign flipped relative to the
     * clockwise-positive rotations given to postRotate.
     */
    private double getAngle(Matrix matrix) {
        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        // For a 30 degree clockwise rotation at scale 1, MSKEW_X is -0.5 and MSCALE_X about 0.866,
        // so atan2 gives -30 degrees; uniform scale does not change the ratio.
        double r = Math.atan2(matrixValues[Matrix.MSKEW_X], matrixValues[Matrix.MSCALE_X]);
        // Rounds to whole degrees, so rotarTouch restores the start rotation only to the nearest
        // degree.
        return Math.round((180.0f / Math.PI) * r);
    }

    /**
     * Hides all three buttons and parks them at negative coordinates until the next selection
     * places them.
     */
    public void quitarBotonesSeleccionado() {
        cerrar.setVisibility(GONE);
        rotar.setVisibility(GONE);
        ok.setVisibility(GONE);
        cerrar.setY(-100);
        cerrar.setX(-100);
        rotar.setY(-100);
        rotar.setX(-100);
        ok.setX(-100);
        ok.setY(-100);
    }

    public void setLayerSeleccionada(Layer layer_seleccionada) {
        vp.setLayerSeleccionada(layer_seleccionada);
    }

    public void setBringLayersToFront(Boolean bringLayersToFront) {
        vp.setBringLayersToFront(bringLayersToFront);
    }

    public void voltear() {
        vp.voltear();
    }

    public void addLayer(Context context, Bitmap bitmapParam, int x, int y) {
        vp.addLayer(context, bitmapParam, x, y);
    }

    public void addLayerFullScreen(Context context, Bitmap bitmapParam) {
        vp.addLayerFullScreen(context, bitmapParam);
    }

    public Layer addLayer(Context context, Bitmap bitmapParam) {
        return vp.addLayer(context, bitmapParam);
    }

    public void removeLayer(Layer l) {
        vp.removeLayer(l);
    }

    /**
     * Also invalidates the viewport, so a redraw of this layout always repaints the layers.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        vp.invalidate();
    }

    /**
     * Goes through the same path as a double tap, including the seleccionable check and the
     * callback.
     */
    public void seleccionar(Layer l) {
        onDoubleTapListener(l);
    }

    @Override
    public void invalidate(int left, int top, int right, int bottom) {
        super.invalidate(left, top, right, bottom);
        vp.invalidate(left, top, right, bottom);
    }
}
