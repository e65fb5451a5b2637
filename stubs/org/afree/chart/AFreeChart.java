// Stand-in for the chart library's chart, which RecorderGraphView calls: draws its plot into the
// rectangle it is given. The stand-in draws no background, border or title, so their settings keep
// nothing.
package org.afree.chart;

import android.graphics.Canvas;

import org.afree.chart.plot.XYPlot;
import org.afree.graphics.SolidColor;
import org.afree.graphics.geom.Font;
import org.afree.graphics.geom.RectShape;

public class AFreeChart {
    /** The chart's title: its paint and its font. */
    public static class Title {
        public void setPaintType(SolidColor paint) {
        }

        public void setFont(Font font) {
        }
    }

    private final Title title = new Title();
    private final XYPlot plot;

    public AFreeChart(XYPlot plot) {
        this.plot = plot;
    }

    /** Draws the chart into area. */
    public void draw(Canvas canvas, RectShape area) {
        plot.draw(canvas, area.toRectF());
    }

    /** The plot. */
    public XYPlot getXYPlot() {
        return plot;
    }

    /** Shows or hides the border around the chart. */
    public void setBorderVisible(boolean visible) {
    }

    /** The chart's background paint. */
    public void setBackgroundPaintType(SolidColor paint) {
    }

    /** The title. */
    public Title getTitle() {
        return title;
    }
}
