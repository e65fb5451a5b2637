// Stand-in for the chart library's rectangle, which RecorderGraphView calls: the area the chart
// draws into (x, y, width, height).
package org.afree.graphics.geom;

import android.graphics.RectF;

public class RectShape {
    private final int x, y, width, height;

    public RectShape(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public RectF toRectF() {
        return new RectF(x, y, x + width, y + height);
    }
}
