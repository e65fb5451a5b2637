// Stand-in for the chart library's area renderer, which RecorderGraphView calls under this name.
// The stand-in fills no area, so the fill paints and the outline flag keep nothing: it draws the
// series line as its base class does.
package org.a.a.h.b;

import android.graphics.Paint;

public class e extends a_2 {
    public e(Paint positive, Paint negative, boolean outline) {
    }
}
