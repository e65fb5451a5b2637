package com.kizitonwose.a;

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
public class a_2 extends DialogFragment {

    /**
     * Receives the colour picked in the dialog.
     */
    public interface a_3 {
        void a(int color);
    }

    private static final int COLUMNS = 4;

    private a_3 listener;

    public static a_2 a(int title, b shape, int[] colors, int selected) {
        a_2 picker = new a_2();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putSerializable("shape", shape);
        args.putIntArray("colors", colors);
        args.putInt("selected", selected);
        picker.setArguments(args);
        return picker;
    }

    /**
     * The listener is not kept across recreation; c.a(Context, a_3, String) sets it again.
     */
    public void a(a_3 listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        b shape = (b) args.getSerializable("shape");
        int[] colors = args.getIntArray("colors");
        int selected = args.getInt("selected");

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
            c.a(swatch, color, color == selected, shape);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.a(color);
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
