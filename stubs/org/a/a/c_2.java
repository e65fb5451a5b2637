// Stand-in for the chart library's chart factory, which RecorderGraphView calls under this name:
// builds a chart of an x/y plot with the given axes, a data set and an area renderer. The
// stand-in draws no title, legend or axis labels, and tooltips and URLs have no meaning on a
// canvas; only the vertical orientation exists.
package org.a.a;

import org.a.a.b.v;
import org.a.a.g.aa;
import org.a.a.g.u;
import org.a.a.h.b.e;
import org.a.b.d.k;

public class c_2 {
    public static a_2 a(String title, String xAxisLabel, String yAxisLabel, k dataset,
                        u orientation, boolean legend, boolean tooltips, boolean urls) {
        return new a_2(new aa(dataset, new v(xAxisLabel), new v(yAxisLabel), new e(null, null, true)));
    }
}
