// Stand-in for the chart library's x/y series, which RecorderGraphView calls under this name.
package org.a.b.d;

import java.util.ArrayList;

public class j {
    private final String key;
    private final ArrayList<double[]> points = new ArrayList<double[]>();

    public j(String key) {
        this.key = key;
    }

    /** Removes every point. */
    public void i() {
        points.clear();
    }

    /** Adds the point (x, y). */
    public void a(double x, double y) {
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
