// Stand-in for the chart library's chart factory, which RecorderGraphView calls under this name:
// builds a chart of an x/y plot with the given axis labels, a data set and an area renderer.
// The stand-in draws no legend (the app asks for none), and tooltips and URLs have no meaning on a
// canvas; only the vertical orientation exists.
package org.a.a;

import android.graphics.Paint;

import org.a.a.b.v;
import org.a.a.g.aa;
import org.a.a.g.u;
import org.a.a.h.b.e;
import org.a.b.d.k;

public class c_2 {
    public static a_2 a(String title, String xAxisLabel, String yAxisLabel, k dataset,
                        u orientation, boolean legend, boolean tooltips, boolean urls) {
        Paint positive = new Paint();
        positive.setColor(0x800000FF);
        Paint negative = new Paint();
        negative.setColor(0x80FF0000);
        aa plot = new aa(dataset, new v(xAxisLabel), new v(yAxisLabel), new e(positive, negative, true));
        return new a_2(title, plot);
    }
}
