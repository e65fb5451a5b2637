// Stand-in for the chart library's x/y series, which RecorderGraphView calls.
package org.afree.data.xy;

import java.util.ArrayList;

public class XYSeries {
    private final String key;
    private final ArrayList<double[]> points = new ArrayList<double[]>();

    public XYSeries(String key) {
        this.key = key;
    }

    /** Removes every point. */
    public void clear() {
        points.clear();
    }

    /** Adds the point (x, y). */
    public void add(double x, double y) {
        // Points stay in the order they were added, whereas the library's series keeps them sorted
        // by x by default.
        points.add(new double[] { x, y });
    }

    public int getItemCount() {
        return points.size();
    }

    public double getX(int index) {
        return points.get(index)[0];
    }

    public double getY(int index) {
        return points.get(index)[1];
    }
}
