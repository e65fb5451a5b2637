// Stand-in for the chart library's series renderer, which RecorderGraphView calls: draws a series
// as a line through its points, in that series' width and paint. Visibility and rounded joins keep
// nothing.
package org.afree.chart.renderer.xy;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import org.afree.chart.axis.ValueAxis;
import org.afree.data.xy.XYSeries;
import org.afree.graphics.SolidColor;

import java.util.HashMap;

public abstract class AbstractXYItemRenderer {
    private final HashMap<Integer, Float> widths = new HashMap<Integer, Float>();
    private final HashMap<Integer, SolidColor> paints = new HashMap<Integer, SolidColor>();

    /** Shows or hides a series. */
    public void setSeriesVisible(int series, boolean show) {
    }

    /** Rounds the joins of the series lines. */
    public void setRoundJoins(boolean round) {
    }

    /** A series line's width. */
    public void setSeriesStroke(int series, float width) {
        widths.put(series, width);
    }

    /** A series line's paint. */
    public void setSeriesPaintType(int series, SolidColor paint) {
        paints.put(series, paint);
    }

    /** Draws series number index into area, on the given axes. */
    public void draw(Canvas canvas, RectF area, XYSeries series, int index, ValueAxis x, ValueAxis y) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        SolidColor paint = paints.get(index);
        // With no paint set, the library takes one from the plot's drawing supplier; this stub
        // uses blue here.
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
