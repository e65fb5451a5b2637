// Stand-in for the chart library's paint, which RecorderGraphView calls under this name: one
// colour, as an Android ARGB int.
package org.a.c;

public class d {
    public final int argb;

    public d(int argb) {
        this.argb = argb;
    }
}
