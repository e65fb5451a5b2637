// Stand-in for the chart library's x/y plot, which RecorderGraphView calls under this name: draws
// the data set's series through the renderer and each value marker as a line across the area,
// the domain (x) axis along the bottom and the range (y) axis up the left side. The stand-in draws
// no background, grid, outline or zero baseline, so their paints keep nothing.
package org.a.a.g;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.a.a.b.v;
import org.a.b.d.j;
import org.a.b.d.k;
import org.a.c.d;

import java.util.ArrayList;

public class aa {
    private final v domainAxis;
    private final v rangeAxis;
    private k dataset;
    private org.a.a.h.b.a_2 renderer;
    private final ArrayList<z> markers = new ArrayList<z>();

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
    }

    /** The range grid lines' paint. */
    public void b(d paint) {
    }

    /** The data area's background paint. */
    public void d(d paint) {
    }

    /** The data area's outline paint. */
    public void g(d paint) {
    }

    /** The paint of the line at value 0. */
    public void h(d paint) {
    }

    /** Draws the series' lines and the value markers into area. */
    public void draw(Canvas canvas, RectF area) {
        // The domain axis, whose range is not set, spans the x values of the points.
        double minX = 0, maxX = 0;
        boolean any = false;
        for (int s = 0; dataset != null && s < dataset.getSeriesCount(); s++) {
            j series = dataset.getSeries(s);
            for (int n = 0; n < series.getItemCount(); n++) {
                minX = any ? Math.min(minX, series.getX(n)) : series.getX(n);
                maxX = any ? Math.max(maxX, series.getX(n)) : series.getX(n);
                any = true;
            }
        }
        domainAxis.autoRange(minX, maxX);

        for (int s = 0; dataset != null && s < dataset.getSeriesCount(); s++)
            renderer.draw(canvas, area, dataset.getSeries(s), s, domainAxis, rangeAxis);
        for (z marker : markers) {
            float y = rangeAxis.toPixel(marker.value, area.bottom, area.top);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(marker.argb);
            p.setStrokeWidth(marker.width);
            canvas.drawLine(area.left, y, area.right, y, p);
        }
    }
}
