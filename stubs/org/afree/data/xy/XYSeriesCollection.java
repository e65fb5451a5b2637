// Stand-in for the chart library's series collection (data set), which RecorderGraphView calls.
package org.afree.data.xy;

import java.util.ArrayList;

public class XYSeriesCollection {
    private final ArrayList<XYSeries> series = new ArrayList<XYSeries>();

    public XYSeriesCollection() {
    }

    /** Adds a series. */
    public void addSeries(XYSeries s) {
        series.add(s);
    }

    public int getSeriesCount() {
        return series.size();
    }

    public XYSeries getSeries(int index) {
        return series.get(index);
    }
}
