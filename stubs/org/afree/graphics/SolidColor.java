// Stand-in for the chart library's solid colour paint, which RecorderGraphView calls: one colour,
// as an Android ARGB int.
package org.afree.graphics;

public class SolidColor {
    public final int argb;

    public SolidColor(int argb) {
        this.argb = argb;
    }
}
