// Stand-in for the chart library's value marker, which RecorderGraphView calls: a horizontal line
// at one value of the value axis, in an RGB colour and a line width.
package org.afree.chart.plot;

public class ValueMarker {
    final double value;
    final int argb;
    final float width;

    public ValueMarker(double value, int rgb, float width) {
        this.value = value;
        this.argb = 0xFF000000 | rgb;
        this.width = width;
    }
}
