// Stand-in for the chart library's difference renderer, which RecorderGraphView calls. The stand-in
// fills no area, so the positive and negative paints and the shapes flag keep nothing: it draws the
// series line as its base class does.
package org.afree.chart.renderer.xy;

import android.graphics.Paint;

public class XYDifferenceRenderer extends AbstractXYItemRenderer {
    public XYDifferenceRenderer(Paint positive, Paint negative, boolean shapes) {
    }
}
