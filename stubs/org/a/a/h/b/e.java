// Stand-in for the chart library's area renderer, which RecorderGraphView calls under this name:
// fills the area between a series and the value 0 with the positive paint above 0 and the negative
// paint below it, and draws the series line over it when outline is set.
package org.a.a.h.b;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import org.a.a.b.v;
import org.a.b.d.j;

public class e extends a_2 {
    private final Paint positive;
    private final Paint negative;
    private final boolean outline;

    public e(Paint positive, Paint negative, boolean outline) {
        this.positive = positive;
        this.negative = negative;
        this.outline = outline;
    }

    @Override
    public void draw(Canvas canvas, RectF data, j series, int index, v x, v y) {
        int count = series.getItemCount();
        if (!isVisible(index) || count == 0)
            return;
        float base = y.toPixel(y.clamp(0), data.bottom, data.top);
        Path line = new Path();
        Path area = new Path();
        for (int n = 0; n < count; n++) {
            float px = x.toPixel(series.getX(n), data.left, data.right);
            float py = y.toPixel(series.getY(n), data.bottom, data.top);
            if (n == 0) {
                line.moveTo(px, py);
                area.moveTo(px, base);
            } else {
                line.lineTo(px, py);
            }
            area.lineTo(px, py);
            if (n == count - 1)
                area.lineTo(px, base);
        }
        area.close();

        canvas.save();
        canvas.clipRect(data.left, data.top, data.right, base);
        canvas.drawPath(area, positive);
        canvas.restore();
        canvas.save();
        canvas.clipRect(data.left, base, data.right, data.bottom);
        canvas.drawPath(area, negative);
        canvas.restore();
        if (outline) {
            canvas.save();
            canvas.clipRect(data);
            canvas.drawPath(line, linePaint(index));
            canvas.restore();
        }
    }
}
