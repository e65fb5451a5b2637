// Stand-in for the chart library's series collection (data set), which RecorderGraphView calls
// under this name.
package org.a.b.d;

import java.util.ArrayList;

public class k {
    private final ArrayList<j> series = new ArrayList<j>();

    public k() {
    }

    /** Adds a series. */
    public void a(j s) {
        series.add(s);
    }

    public int getSeriesCount() {
        return series.size();
    }

    public j getSeries(int index) {
        return series.get(index);
    }
}
