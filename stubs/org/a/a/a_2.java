// Stand-in for the chart library's chart, which RecorderGraphView calls under this name: draws its
// plot into the rectangle it is given. The stand-in draws no background, border or title, so
// their settings keep nothing.
package org.a.a;

import android.graphics.Canvas;

import org.a.a.g.aa;
import org.a.c.a.c;
import org.a.c.a.i;
import org.a.c.d;

public class a_2 {
    /** The chart's title: its paint and its font. */
    public static class Title {
        public void a(d paint) {
        }

        public void a(c font) {
        }
    }

    private final Title title = new Title();
    private final aa plot;

    public a_2(aa plot) {
        this.plot = plot;
    }

    /** Draws the chart into area. */
    public void a(Canvas canvas, i area) {
        plot.draw(canvas, area.toRectF());
    }

    /** The plot. */
    public aa f() {
        return plot;
    }

    /** Shows or hides the border around the chart. */
    public void a(boolean visible) {
    }

    /** The chart's background paint. */
    public void a(d paint) {
    }

    /** The title. */
    public Title c() {
        return title;
    }
}
