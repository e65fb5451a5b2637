// Stand-in for the chart library's chart, which RecorderGraphView calls under this name: draws its
// background, border, title and plot into the rectangle it is given.
package org.a.a;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import org.a.a.g.aa;
import org.a.c.a.c;
import org.a.c.a.i;
import org.a.c.d;

public class a_2 {
    private static final float PAD = 4;

    /** The chart's title text, its paint and its font. */
    public static class Title {
        private final String text;
        private d paint = new d(Color.BLACK);
        private c font = new c("sans-serif", Typeface.BOLD, 18);

        Title(String text) {
            this.text = text;
        }

        public void a(d paint) {
            this.paint = paint;
        }

        public void a(c font) {
            this.font = font;
        }
    }

    private final Title title;
    private final aa plot;
    private boolean borderVisible = true;
    private d backgroundPaint = new d(Color.WHITE);

    public a_2(String title, aa plot) {
        this.title = new Title(title);
        this.plot = plot;
    }

    /** Draws the chart into area. */
    public void a(Canvas canvas, i area) {
        RectF r = area.toRectF();
        Paint p = new Paint();
        p.setColor(backgroundPaint.argb);
        canvas.drawRect(r, p);
        if (borderVisible) {
            p.setColor(Color.BLACK);
            p.setStyle(Paint.Style.STROKE);
            canvas.drawRect(r, p);
        }
        if (title.text != null && !title.text.isEmpty()) {
            Paint tp = title.font.textPaint(title.paint.argb);
            tp.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(title.text, r.centerX(), r.top + PAD + tp.getTextSize(), tp);
            r.top += PAD + tp.getTextSize() + PAD;
        }
        plot.draw(canvas, r);
    }

    /** The plot. */
    public aa f() {
        return plot;
    }

    /** Shows or hides the border around the chart. */
    public void a(boolean visible) {
        borderVisible = visible;
    }

    /** The chart's background paint. */
    public void a(d paint) {
        backgroundPaint = paint;
    }

    /** The title. */
    public Title c() {
        return title;
    }
}
