// Stand-in for the chart library's series renderer, which RecorderGraphView calls under this name:
// draws a series as a line through its points, in that series' width and paint. Visibility and
// rounded joins keep nothing.
package org.a.a.h.b;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import org.a.a.b.v;
import org.a.b.d.j;
import org.a.c.d;

import java.util.HashMap;

public abstract class a_2 {
    private final HashMap<Integer, Float> widths = new HashMap<Integer, Float>();
    private final HashMap<Integer, d> paints = new HashMap<Integer, d>();

    /** Shows or hides a series. */
    public void a(int series, boolean show) {
    }

    /** Rounds the joins of the series lines. */
    public void c(boolean round) {
    }

    /** A series line's width. */
    public void a(int series, float width) {
        widths.put(series, width);
    }

    /** A series line's paint. */
    public void a(int series, d paint) {
        paints.put(series, paint);
    }

    /** Draws series number index into area, on the given axes. */
    public void draw(Canvas canvas, RectF area, j series, int index, v x, v y) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        d paint = paints.get(index);
        p.setColor(paint != null ? paint.argb : Color.BLUE);
        Float width = widths.get(index);
        p.setStrokeWidth(width != null ? width : 1);
        Path line = new Path();
        for (int n = 0; n < series.getItemCount(); n++) {
            float px = x.toPixel(series.getX(n), area.left, area.right);
            float py = y.toPixel(series.getY(n), area.bottom, area.top);
            if (n == 0)
                line.moveTo(px, py);
            else
                line.lineTo(px, py);
        }
        canvas.drawPath(line, p);
    }
}
