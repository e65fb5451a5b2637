/*
 * Helpers that draw a colour swatch into an ImageView, read a colour list from resources, and show
 * or reattach the picker dialog. showDialog adds a ColorDialog to the activity's fragment manager
 * under a tag. attach finds it later by that tag to give it a listener again, so both calls must
 * use the same tag. Both reach the activity through Utils.resolveContext.
 */
package com.kizitonwose.colorpreference;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;

import com.radar.germany.R;

public class ColorUtils {

    /**
     * Reuses an existing GradientDrawable and keeps its shape. Otherwise it makes a new one,
     * square for ColorShape.SQUARE and oval for anything else.
     */
    public static void setColorViewValue(ImageView preview, int color,
                                           boolean checkDarkness, ColorShape colorShape) {
        // Reading the current image first lets a rebind recolour the same GradientDrawable. After
        // a checked swatch the image is a LayerDrawable, though, so the next call makes a fresh
        // shape.
        Drawable prevBackground = preview.getDrawable();
        GradientDrawable shape = null;
        Resources res = preview.getContext().getResources();

        if (prevBackground instanceof GradientDrawable) {
            shape = (GradientDrawable) prevBackground;
        } else {
            shape = new GradientDrawable();
            shape.setShape(colorShape == ColorShape.SQUARE ? GradientDrawable.RECTANGLE : GradientDrawable.OVAL);
        }

        // The border is each channel scaled by 192/256, so a red of 200 becomes 150.
        int borderColor = Color.rgb((Color.red(color) * 192) / 256,
                (Color.green(color) * 192) / 256, (Color.blue(color) * 192) / 256);
        shape.setColor(color);
        // The stroke is 2 dp, so at density 3 it is 6 px wide.
        shape.setStroke((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                2, res.getDisplayMetrics()), borderColor);

        Drawable colorInfoTextDrawable = shape;

        if (checkDarkness) {
            // Dark colors get the white check mark, light ones the black.
            BitmapDrawable checkMark = (BitmapDrawable) res.getDrawable(isColorDark(color) ?
                    R.drawable.checkmark_white : R.drawable.checkmark_black);
            checkMark.setGravity(Gravity.CENTER);
            // The shape is the bottom layer, and the mark is drawn over it.
            colorInfoTextDrawable = new LayerDrawable(new Drawable[]{shape, checkMark});
        }

        preview.setImageDrawable(colorInfoTextDrawable);
    }

    /*
    * check darkness of color: a weighted brightness of at most 150 counts as dark
    * */
    private static boolean isColorDark(int color) {
        // Weights red 30, green 59, blue 11. Pure red gives 76 and counts as dark, while white
        // gives 255.
        int brightness = (Color.red(color) * 30 + Color.green(color) * 59
                + Color.blue(color) * 11) / 100;

        return brightness <= 150;
    }


    /**
     * The first entry of the string array decides whether the resource is read as color strings or
     * as ints. An empty array fails at that index, and strings must be in a format
     * Color.parseColor accepts.
     */
    public static int[] extractColorArray(int colorsId, Context context) {
        String[] stringColors = context.getResources().getStringArray(colorsId);
        int[] intColors = context.getResources().getIntArray(colorsId);
        boolean isSting = stringColors[0] != null;
        int colorSize = isSting ? stringColors.length : intColors.length;
        int[] parsedColors = new int[colorSize];
        for (int i = 0; i < colorSize; i++) {
            // With a first entry such as "#FF0000", every entry is parsed as a string, giving
            // 0xFFFF0000 for that one; otherwise the ints are used as they are.
            parsedColors[i] = isSting ? Color.parseColor(stringColors[i]) : intColors[i];
        }
        return parsedColors;
    }

    public static void showDialog(Context context, ColorDialog.OnColorSelectedListener listener, String tag,
                                          int title, ColorShape shape, int[] colors, int keySetColor) {

        // Shows the picker as a fragment under tag, which attach uses to find it
        // again.
        ColorDialog picker = ColorDialog.newInstance(title, shape, colors, keySetColor);
        picker.setOnColorSelectedListener(listener);
        // The context must lead to an Activity for this call. commit only schedules the
        // transaction, so the dialog appears after the main thread runs it, not when showDialog
        // returns.
        Utils.resolveContext(context).
                getFragmentManager().beginTransaction().add(picker, tag).commit();
    }

    public static void attach(Context context, ColorDialog.OnColorSelectedListener listener, String tag) {
        // The tag must belong only to a ColorDialog, because a different fragment under it would
        // fail this cast.
        ColorDialog picker = (ColorDialog) Utils.resolveContext(context).getFragmentManager().findFragmentByTag(tag);

        // Does nothing when no fragment with this tag exists.
        if (picker != null) {
            picker.setOnColorSelectedListener(listener);
        }
    }
}
