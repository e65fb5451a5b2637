// Stand-in for the chart library's font, which RecorderGraphView calls under this name: a family
// name, a Typeface style and a size in pixels.
package org.a.c.a;

import android.graphics.Paint;
import android.graphics.Typeface;

public class c {
    private final Typeface typeface;
    private final int size;

    public c(String name, int style, int size) {
        this.typeface = Typeface.create(name, style);
        this.size = size;
    }

    /** A text paint in this font and the given colour, for the chart's own drawing. */
    public Paint textPaint(int argb) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(typeface);
        p.setTextSize(size);
        p.setColor(argb);
        return p;
    }
}
