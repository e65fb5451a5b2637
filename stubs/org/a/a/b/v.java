// Stand-in for the chart library's value axis, which RecorderGraphView calls under this name: the
// range that places values along one side of the viewport. The stand-in draws no axis line, tick
// marks or labels, so their settings keep nothing.
package org.a.a.b;

import org.a.c.a.c;
import org.a.c.d;

public class v {
    private double lower = 0;
    private double upper = 1;
    private boolean rangeSet;

    public v(String label) {
    }

    /** Shows or hides the tick marks. */
    public void a(boolean visible) {
    }

    /** The axis label's paint. */
    public void a(d paint) {
    }

    /** The tick labels' paint. */
    public void b(d paint) {
    }

    /** The axis line's and tick marks' paint. */
    public void c(d paint) {
    }

    /** How far tick marks reach into the data area. */
    public void b(float length) {
    }

    /** How far tick marks reach out of the data area. */
    public void c(float length) {
    }

    /** The axis label's font. */
    public void a(c font) {
    }

    /** The tick labels' font. */
    public void b(c font) {
    }

    /** Sets the range; from then on the data no longer sets it. */
    public void a(double lower, double upper) {
        this.lower = lower;
        this.upper = upper;
        rangeSet = true;
    }

    public void a(m units) {
    }

    /** Takes the range of the data, unless a range was set. */
    public void autoRange(double lo, double hi) {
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
