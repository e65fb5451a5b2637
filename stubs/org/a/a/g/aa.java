// Stand-in for the chart library's x/y plot, which RecorderGraphView calls under this name: a data
// area with background, grid lines, the data set's series drawn by the renderer, value markers, a
// zero baseline, an outline, and the domain (x) axis below and the range (y) axis on the left.
package org.a.a.g;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import org.a.a.b.v;
import org.a.b.d.j;
import org.a.b.d.k;
import org.a.c.d;

import java.util.ArrayList;

public class aa {
    private static final float PAD = 4;

    private final v domainAxis;
    private final v rangeAxis;
    private k dataset;
    private org.a.a.h.b.a_2 renderer;
    private final ArrayList<z> markers = new ArrayList<z>();
    private d domainGridPaint = new d(Color.LTGRAY);
    private d rangeGridPaint = new d(Color.LTGRAY);
    private d backgroundPaint = new d(Color.WHITE);
    private d outlinePaint = new d(Color.GRAY);
    private d zeroBaselinePaint = new d(Color.GRAY);

    public aa(k dataset, v domainAxis, v rangeAxis, org.a.a.h.b.a_2 renderer) {
        this.dataset = dataset;
        this.domainAxis = domainAxis;
        this.rangeAxis = rangeAxis;
        this.renderer = renderer;
    }

    /** Adds a value marker. */
    public void a(z marker) {
        markers.add(marker);
    }

    /** Removes a value marker. */
    public void b(z marker) {
        markers.remove(marker);
    }

    /** The domain (x) axis. */
    public v d() {
        return domainAxis;
    }

    /** The range (y) axis. */
    public v i() {
        return rangeAxis;
    }

    public void a(k dataset) {
        this.dataset = dataset;
    }

    public void a(org.a.a.h.b.a_2 renderer) {
        this.renderer = renderer;
    }

    /** The domain grid lines' paint. */
    public void a(d paint) {
        domainGridPaint = paint;
    }

    /** The range grid lines' paint. */
    public void b(d paint) {
        rangeGridPaint = paint;
    }

    /** The data area's background paint. */
    public void d(d paint) {
        backgroundPaint = paint;
    }

    /** The data area's outline paint. */
    public void g(d paint) {
        outlinePaint = paint;
    }

    /** The paint of the line at value 0. */
    public void h(d paint) {
        zeroBaselinePaint = paint;
    }

    /** Draws the plot and its axes into area. */
    public void draw(Canvas canvas, RectF area) {
        // An axis with no range set spans the values of the points (the range axis also 0).
        double minX = 0, maxX = 0, minY = 0, maxY = 0;
        boolean any = false;
        for (int s = 0; dataset != null && s < dataset.getSeriesCount(); s++) {
            j series = dataset.getSeries(s);
            for (int n = 0; n < series.getItemCount(); n++) {
                double x = series.getX(n), y = series.getY(n);
                minX = any ? Math.min(minX, x) : x;
                maxX = any ? Math.max(maxX, x) : x;
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                any = true;
            }
        }
        domainAxis.autoRange(minX, maxX);
        rangeAxis.autoRange(minY, maxY);

        float top = area.top + PAD;
        float bottom = area.bottom - domainAxis.space(true, area.width());
        float left = area.left + rangeAxis.space(false, bottom - top);
        RectF data = new RectF(left, top, area.right - PAD, bottom);
        if (data.width() <= 0 || data.height() <= 0)
            return;

        Paint fill = new Paint();
        fill.setColor(backgroundPaint.argb);
        canvas.drawRect(data, fill);
        domainAxis.drawGrid(canvas, data, true, line(domainGridPaint, 0));
        rangeAxis.drawGrid(canvas, data, false, line(rangeGridPaint, 0));

        for (int s = 0; dataset != null && renderer != null && s < dataset.getSeriesCount(); s++)
            renderer.draw(canvas, data, dataset.getSeries(s), s, domainAxis, rangeAxis);

        if (rangeAxis.clamp(0) == 0) {
            float y0 = rangeAxis.toPixel(0, data.bottom, data.top);
            canvas.drawLine(data.left, y0, data.right, y0, line(zeroBaselinePaint, 0));
        }
        for (z marker : markers) {
            if (rangeAxis.clamp(marker.value) == marker.value) {
                float y = rangeAxis.toPixel(marker.value, data.bottom, data.top);
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(marker.argb);
                p.setStrokeWidth(marker.width);
                canvas.drawLine(data.left, y, data.right, y, p);
            }
        }
        Paint outline = line(outlinePaint, 0);
        outline.setStyle(Paint.Style.STROKE);
        canvas.drawRect(data, outline);

        domainAxis.draw(canvas, data, true);
        rangeAxis.draw(canvas, data, false);
    }

    private static Paint line(d paint, float width) {
        Paint p = new Paint();
        p.setColor(paint.argb);
        p.setStrokeWidth(width);
        return p;
    }
}
