/*
 * Builds a Toast whose view is a white-text TextView, and hands that view out through getView so
 * callers can style it before show. The gravity is a static shared by all toasts and read once in
 * the constructor, so setGravity affects only toasts made after it.
 */
package com.bridemex.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A toast whose view the caller may restyle (for example its background) before show(). Every
 * toast uses the gravity last given to setGravity.
 */
public class Toaster {
    private static int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

    private final Toast toast;
    private final TextView view;

    private Toaster(Context context, CharSequence text, int duration) {
        view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        // The platform toast frame is the background unless the caller sets another one.
        view.setBackgroundResource(android.R.drawable.toast_frame);

        // makeText builds the toast with the text, then setView replaces its view with the custom
        // TextView, which is what appears on screen.
        toast = Toast.makeText(context, text, duration);
        toast.setView(view);
        // The default offsets are kept, so only the edge the toast sits at changes.
        toast.setGravity(gravity, toast.getXOffset(), toast.getYOffset());
    }

    public static void setGravity(int gravity) {
        Toaster.gravity = gravity;
    }

    public static Toaster makeText(Context context, CharSequence text, int duration) {
        return new Toaster(context, text, duration);
    }

    public static Toaster makeText(Context context, int resId, int duration) {
        return makeText(context, context.getText(resId), duration);
    }

    public View getView() {
        return view;
    }

    public void show() {
        toast.show();
    }
}
