/*
 * A support-library preference that keeps an int colour in value, persists it, and draws it as a
 * circle in its widget on every bind. A click opens ColorDialog through ColorUtils, using the key
 * as the fragment tag and this preference as the listener. The picked colour comes back through
 * onColorSelected, which saves it and calls notifyChanged, so the widget is bound again with the
 * new value.
 */
package com.kizitonwose.colorpreferencecompat;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.kizitonwose.colorpreference.ColorDialog;
import com.kizitonwose.colorpreference.ColorShape;
import com.kizitonwose.colorpreference.ColorUtils;
import com.radar.germany.R;

/**
 * Preference that stores a colour as an int. Its widget shows the current colour, and a click
 * opens the picker with the colours of R.array.night_mode_colors.
 */
public class ColorPreferenceCompat extends Preference implements ColorDialog.OnColorSelectedListener {
    /**
     * 0 is fully transparent black, used until onSetInitialValue reads the stored value.
     */
    private int value = 0;

    public ColorPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.pref_color_widget);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        ImageView colorView = (ImageView) holder.findViewById(R.id.color_view);
        ColorUtils.setColorViewValue(colorView, value, false, ColorShape.CIRCLE);
    }

    @Override
    protected void onClick() {
        super.onClick();
        int[] colors = ColorUtils.extractColorArray(R.array.night_mode_colors, getContext());
        // The picker is tagged with the key, so onAttached can hand it this listener again.
        ColorUtils.showDialog(getContext(), this, getKey(), R.string.settings_night_mode_color, ColorShape.CIRCLE, colors, value);
    }

    @Override
    public void onAttached() {
        super.onAttached();
        // A picker restored with its activity has lost its listener.
        ColorUtils.attach(getContext(), this, getKey());
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // The stored int wins. defaultValue is used only when nothing is stored, and 0 is used
        // when no default is given. setValue then writes the result back, so a default also
        // becomes stored.
        setValue(getPersistedInt(defaultValue == null ? 0 : (Integer) defaultValue));
    }

    /**
     * The colour picked in the dialog. It is kept only when the change listener accepts it.
     */
    @Override
    public void onColorSelected(int color) {
        if (callChangeListener(color)) {
            setValue(color);
        }
    }

    public void setValue(int value) {
        this.value = value;
        // Persisting before notifyChanged means the rebound widget and the stored value agree.
        persistInt(value);
        notifyChanged();
    }

    public int getValue() {
        return value;
    }
}
