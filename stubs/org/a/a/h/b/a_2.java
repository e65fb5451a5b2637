// Stand-in for the chart library's series renderer, which RecorderGraphView calls under this name:
// per-series visibility, line width and line paint, shared by the renderers that draw a series.
package org.a.a.h.b;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import org.a.a.b.v;
import org.a.b.d.j;
import org.a.c.d;

import java.util.HashMap;

public abstract class a_2 {
    private final HashMap<Integer, Boolean> visible = new HashMap<Integer, Boolean>();
    private final HashMap<Integer, Float> widths = new HashMap<Integer, Float>();
    private final HashMap<Integer, d> paints = new HashMap<Integer, d>();
    private boolean roundJoins;

    /** Shows or hides a series. */
    public void a(int series, boolean show) {
        visible.put(series, show);
    }

    /** Rounds the joins of the series lines. */
    public void c(boolean round) {
        roundJoins = round;
    }

    /** A series line's width. */
    public void a(int series, float width) {
        widths.put(series, width);
    }

    /** A series line's paint. */
    public void a(int series, d paint) {
        paints.put(series, paint);
    }

    /** Draws series number index into the data area, on the given axes. */
    public abstract void draw(Canvas canvas, RectF data, j series, int index, v x, v y);

    protected boolean isVisible(int series) {
        return !Boolean.FALSE.equals(visible.get(series));
    }

    protected Paint linePaint(int series) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        d paint = paints.get(series);
        p.setColor(paint != null ? paint.argb : Color.BLUE);
        Float width = widths.get(series);
        p.setStrokeWidth(width != null ? width : 1);
        if (roundJoins) {
            p.setStrokeJoin(Paint.Join.ROUND);
            p.setStrokeCap(Paint.Cap.ROUND);
        }
        return p;
    }
}
