// Stand-in for the chart library's plot orientation, which RecorderGraphView calls. VERTICAL is the
// vertical orientation: x runs along the bottom, values up the left side.
package org.afree.chart.plot;

public class PlotOrientation {
    public static final PlotOrientation VERTICAL = new PlotOrientation();

    private PlotOrientation() {
    }
}
