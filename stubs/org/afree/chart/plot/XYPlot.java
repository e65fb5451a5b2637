// Stand-in for the chart library's x/y plot, which RecorderGraphView calls: draws the data set's
// series through the renderer and each value marker as a line across the area, the domain (x) axis
// along the bottom and the range (y) axis up the left side. The stand-in draws no background, grid,
// outline or zero baseline, so their paints keep nothing.
package org.afree.chart.plot;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.afree.chart.axis.ValueAxis;
import org.afree.chart.renderer.xy.AbstractXYItemRenderer;
import org.afree.data.xy.XYSeries;
import org.afree.data.xy.XYSeriesCollection;
import org.afree.graphics.SolidColor;

import java.util.ArrayList;

public class XYPlot {
    private final ValueAxis domainAxis;
    private final ValueAxis rangeAxis;
    private XYSeriesCollection dataset;
    private AbstractXYItemRenderer renderer;
    private final ArrayList<ValueMarker> markers = new ArrayList<ValueMarker>();

    public XYPlot(XYSeriesCollection dataset, ValueAxis domainAxis, ValueAxis rangeAxis,
                  AbstractXYItemRenderer renderer) {
        this.dataset = dataset;
        this.domainAxis = domainAxis;
        this.rangeAxis = rangeAxis;
        this.renderer = renderer;
    }

    /** Adds a value marker. */
    public void addRangeMarker(ValueMarker marker) {
        markers.add(marker);
    }

    /** Removes a value marker. */
    public void removeRangeMarker(ValueMarker marker) {
        markers.remove(marker);
    }

    /** The domain (x) axis. */
    public ValueAxis getDomainAxis() {
        return domainAxis;
    }

    /** The range (y) axis. */
    public ValueAxis getRangeAxis() {
        return rangeAxis;
    }

    public void setDataset(XYSeriesCollection dataset) {
        this.dataset = dataset;
    }

    public void setRenderer(AbstractXYItemRenderer renderer) {
        this.renderer = renderer;
    }

    /** The domain grid lines' paint. */
    public void setDomainGridlinePaintType(SolidColor paint) {
    }

    /** The range grid lines' paint. */
    public void setRangeGridlinePaintType(SolidColor paint) {
    }

    /** The data area's background paint. */
    public void setBackgroundPaintType(SolidColor paint) {
    }

    /** The data area's outline paint. */
    public void setOutlinePaintType(SolidColor paint) {
    }

    /** The paint of the line at value 0. */
    public void setRangeZeroBaselinePaintType(SolidColor paint) {
    }

    /** Draws the series' lines and the value markers into area. */
    public void draw(Canvas canvas, RectF area) {
        // The domain axis, whose range is not set, spans the x values of the points.
        double minX = 0, maxX = 0;
        boolean any = false;
        for (int s = 0; dataset != null && s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeries(s);
            for (int n = 0; n < series.getItemCount(); n++) {
                minX = any ? Math.min(minX, series.getX(n)) : series.getX(n);
                maxX = any ? Math.max(maxX, series.getX(n)) : series.getX(n);
                any = true;
            }
        }
        // Only the domain axis takes its range from the data here; the range axis stays at 0 to 1
        // until setRange, where the library would range it from the y values.
        domainAxis.autoRange(minX, maxX);

        for (int s = 0; dataset != null && s < dataset.getSeriesCount(); s++)
            renderer.draw(canvas, area, dataset.getSeries(s), s, domainAxis, rangeAxis);
        for (ValueMarker marker : markers) {
            // The library skips a marker whose value lies outside the range axis, but this stub
            // draws it anyway, above or below area.
            float y = rangeAxis.toPixel(marker.value, area.bottom, area.top);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(marker.argb);
            p.setStrokeWidth(marker.width);
            canvas.drawLine(area.left, y, area.right, y, p);
        }
    }
}
