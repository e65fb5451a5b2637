// Stand-in for the chart library's value axis, which RecorderGraphView calls: the range that places
// values along one side of the viewport. The stand-in draws no axis line, tick marks or labels, so
// their settings keep nothing.
package org.afree.chart.axis;

import org.afree.graphics.SolidColor;
import org.afree.graphics.geom.Font;

public class ValueAxis {
    private double lower = 0;
    private double upper = 1;
    private boolean rangeSet;

    public ValueAxis(String label) {
    }

    /** Shows or hides the tick marks. */
    public void setTickMarksVisible(boolean visible) {
    }

    /** The axis label's paint. */
    public void setLabelPaintType(SolidColor paint) {
    }

    /** The tick labels' paint. */
    public void setTickLabelPaintType(SolidColor paint) {
    }

    /** The axis line's and tick marks' paint. */
    public void setAxisLinePaintType(SolidColor paint) {
    }

    /** How far tick marks reach into the data area. */
    public void setTickMarkInsideLength(float length) {
    }

    /** How far tick marks reach out of the data area. */
    public void setTickMarkOutsideLength(float length) {
    }

    /** The axis label's font. */
    public void setLabelFont(Font font) {
    }

    /** The tick labels' font. */
    public void setTickLabelFont(Font font) {
    }

    /** Sets the range; from then on the data no longer sets it. */
    public void setRange(double lower, double upper) {
        // The library throws when lower is not below upper, but this stub keeps any pair as given.
        this.lower = lower;
        this.upper = upper;
        rangeSet = true;
    }

    public void setStandardTickUnits(TickUnits units) {
    }

    /** Takes the range of the data, unless a range was set. */
    public void autoRange(double lo, double hi) {
        // The library pads the data's range by margins, but here the axis spans the data's bounds
        // exactly.
        if (!rangeSet) {
            lower = lo;
            upper = hi > lo ? hi : lo + 1;
        }
    }

    /** The position of value between start (the lower bound) and end (the upper bound). */
    public float toPixel(double value, float start, float end) {
        return (float) (start + (value - lower) / (upper - lower) * (end - start));
    }
}
