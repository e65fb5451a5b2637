// Stand-in for the chart library's value axis, which RecorderGraphView calls under this name: a
// range, tick marks, tick labels and an axis label, drawn along one side of the plot's data area.
package org.a.a.b;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import org.a.c.a.c;
import org.a.c.d;

import java.util.ArrayList;

public class v {
    private static final float GAP = 4;

    private final String label;
    private boolean tickMarksVisible = true;
    private d labelPaint = new d(Color.BLACK);
    private d tickLabelPaint = new d(Color.DKGRAY);
    private d linePaint = new d(Color.GRAY);
    private float tickInside = 0;
    private float tickOutside = 2;
    private c labelFont = new c("sans-serif", Typeface.NORMAL, 12);
    private c tickLabelFont = new c("sans-serif", Typeface.NORMAL, 10);
    private double lower = 0;
    private double upper = 1;
    private boolean rangeSet;
    private m tickUnits = m.decimals();

    public v(String label) {
        this.label = label;
    }

    /** Shows or hides the tick marks. */
    public void a(boolean visible) {
        tickMarksVisible = visible;
    }

    /** The axis label's paint. */
    public void a(d paint) {
        labelPaint = paint;
    }

    /** The tick labels' paint. */
    public void b(d paint) {
        tickLabelPaint = paint;
    }

    /** The axis line's and tick marks' paint. */
    public void c(d paint) {
        linePaint = paint;
    }

    /** How far tick marks reach into the data area. */
    public void b(float length) {
        tickInside = length;
    }

    /** How far tick marks reach out of the data area. */
    public void c(float length) {
        tickOutside = length;
    }

    /** The axis label's font. */
    public void a(c font) {
        labelFont = font;
    }

    /** The tick labels' font. */
    public void b(c font) {
        tickLabelFont = font;
    }

    /** Sets the range; from then on the data no longer sets it. */
    public void a(double lower, double upper) {
        this.lower = lower;
        this.upper = upper;
        rangeSet = true;
    }

    public void a(m units) {
        tickUnits = units;
    }

    /** Takes the range of the data, unless a range was set. */
    public void autoRange(double lo, double hi) {
        if (!rangeSet) {
            lower = lo;
            upper = hi > lo ? hi : lo + 1;
        }
    }

    /** The value nearest to v inside the range. */
    public double clamp(double value) {
        return Math.max(lower, Math.min(upper, value));
    }

    /** The position of value between start (the lower bound) and end (the upper bound). */
    public float toPixel(double value, float start, float end) {
        return (float) (start + (value - lower) / (upper - lower) * (end - start));
    }

    /** The room the axis takes outside a data area whose side along it is length long. */
    public float space(boolean horizontal, float length) {
        Paint tp = tickLabelFont.textPaint(0);
        float s = tickOutside + GAP;
        if (horizontal) {
            s += tp.getTextSize();
        } else {
            for (double t : ticks(length, tp))
                s = Math.max(s, tickOutside + GAP + tp.measureText(tickUnits.format(t)));
        }
        if (label != null && !label.isEmpty())
            s += GAP + labelFont.textPaint(0).getFontSpacing();
        return s + GAP;
    }

    /** Grid lines across the data area at each tick. */
    public void drawGrid(Canvas canvas, RectF data, boolean horizontal, Paint grid) {
        float start = horizontal ? data.left : data.bottom;
        float end = horizontal ? data.right : data.top;
        for (double t : ticks(Math.abs(end - start), tickLabelFont.textPaint(0))) {
            float p = toPixel(t, start, end);
            if (horizontal)
                canvas.drawLine(p, data.top, p, data.bottom, grid);
            else
                canvas.drawLine(data.left, p, data.right, p, grid);
        }
    }

    /** The axis line along the bottom (horizontal) or left side, its ticks and labels. */
    public void draw(Canvas canvas, RectF data, boolean horizontal) {
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setColor(linePaint.argb);
        Paint tp = tickLabelFont.textPaint(tickLabelPaint.argb);
        Paint lp = labelFont.textPaint(labelPaint.argb);
        lp.setTextAlign(Paint.Align.CENTER);
        tp.setTextAlign(horizontal ? Paint.Align.CENTER : Paint.Align.RIGHT);
        float start = horizontal ? data.left : data.bottom;
        float end = horizontal ? data.right : data.top;
        for (double t : ticks(Math.abs(end - start), tp)) {
            float p = toPixel(t, start, end);
            String text = tickUnits.format(t);
            if (horizontal) {
                if (tickMarksVisible)
                    canvas.drawLine(p, data.bottom - tickInside, p, data.bottom + tickOutside, line);
                canvas.drawText(text, p, data.bottom + tickOutside + GAP + tp.getTextSize(), tp);
            } else {
                if (tickMarksVisible)
                    canvas.drawLine(data.left - tickOutside, p, data.left + tickInside, p, line);
                canvas.drawText(text, data.left - tickOutside - GAP, p + tp.getTextSize() / 3, tp);
            }
        }
        if (horizontal)
            canvas.drawLine(data.left, data.bottom, data.right, data.bottom, line);
        else
            canvas.drawLine(data.left, data.top, data.left, data.bottom, line);

        if (label != null && !label.isEmpty()) {
            float room = space(horizontal, Math.abs(end - start)) - GAP;
            if (horizontal) {
                canvas.drawText(label, data.centerX(), data.bottom + room - lp.descent(), lp);
            } else {
                float x = data.left - room + lp.getTextSize();
                canvas.save();
                canvas.rotate(-90, x, data.centerY());
                canvas.drawText(label, x, data.centerY(), lp);
                canvas.restore();
            }
        }
    }

    /** The tick values in the range, a step apart that keeps labels a few text heights apart. */
    private ArrayList<Double> ticks(float length, Paint tp) {
        int maxTicks = Math.max(1, (int) (length / (tp.getTextSize() * 4)));
        double step = tickUnits.size((upper - lower) / maxTicks);
        ArrayList<Double> ticks = new ArrayList<Double>();
        for (double t = Math.ceil(lower / step) * step; t <= upper + step * 1e-6; t += step)
            ticks.add(t);
        return ticks;
    }
}
