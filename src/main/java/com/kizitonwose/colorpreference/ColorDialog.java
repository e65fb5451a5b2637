/*
 * A DialogFragment that lays out one swatch per colour in a four-column grid and closes when a
 * swatch is tapped. Title, shape, colours and the selected colour travel in the fragment
 * arguments, so they survive recreation. The listener is a plain field and has to be set again
 * after recreation. Each swatch is drawn by ColorUtils.setColorViewValue, with the check mark only
 * where the colour equals the selected one.
 */
package com.kizitonwose.colorpreference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;

/**
 * Colour picker dialog. It shows the colours as swatches, the selected one with a check mark,
 * and reports the tapped colour to its listener before closing.
 */
public class ColorDialog extends DialogFragment {

    /**
     * Receives the colour picked in the dialog.
     */
    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private static final int COLUMNS = 4;

    private OnColorSelectedListener listener;

    /**
     * title is a string resource id, which onCreateDialog passes to setTitle.
     */
    public static ColorDialog newInstance(int title, ColorShape shape, int[] colors, int selected) {
        ColorDialog picker = new ColorDialog();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putSerializable("shape", shape);
        args.putIntArray("colors", colors);
        args.putInt("selected", selected);
        picker.setArguments(args);
        return picker;
    }

    /**
     * The listener is not kept across recreation; ColorUtils.attach sets it again.
     */
    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        ColorShape shape = (ColorShape) args.getSerializable("shape");
        int[] colors = args.getIntArray("colors");
        int selected = args.getInt("selected");

        // Each swatch side is 48 dp in pixels, and the margin is a sixth of it. At density 2 that
        // gives 96 px swatches with 16 px margins on each side.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        int margin = size / 6;

        GridLayout grid = new GridLayout(getActivity());
        grid.setColumnCount(COLUMNS);
        grid.setPadding(margin, margin, margin, margin);
        for (final int color : colors) {
            ImageView swatch = new ImageView(getActivity());
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(margin, margin, margin, margin);
            swatch.setLayoutParams(params);
            // Matching is by exact int, alpha included, so a selected value that is not among
            // colors checks no swatch.
            ColorUtils.setColorViewValue(swatch, color, color == selected, shape);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A missing listener only skips the report; the dialog still closes.
                    if (listener != null) {
                        listener.onColorSelected(color);
                    }
                    dismiss();
                }
            });
            grid.addView(swatch);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt("title"))
                .setView(grid)
                .create();
    }
}
