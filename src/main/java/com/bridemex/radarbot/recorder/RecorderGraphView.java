package com.bridemex.radarbot.recorder;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.radar.germany.R;
import com.bridemex.radarbot.Settings2;
import com.bridemex.radarbot.alert.RadarDatabase;

import java.util.ArrayList;

import org.a.a.b.m;
import org.a.a.b.v;
import org.a.a.c_2;
import org.a.a.g.aa;
import org.a.a.g.u;
import org.a.a.g.z;
import org.a.b.d.j;
import org.a.b.d.k;
import org.a.c.a.i;

/**
 * Muestra el grafico del historial de velocidad
 */
public class RecorderGraphView extends View {

    /**
     * Created lazily by getChart(); always go through that method instead of reading this field.
     */
    org.a.a.a_2 chart;
    i viewport;

    k dataSet;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RecorderGraphView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initResources(context);
    }

    public RecorderGraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initResources(context);
    }

    public RecorderGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources(context);
    }

    public RecorderGraphView(Context context) {
        super(context);
        initResources(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // onDraw renders into this rectangle, so it must follow every size change of the view.
        viewport = new i(0, 0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // In the layout editor no fonts, series or chart are set up, so drawing is skipped.
        if (!isInEditMode()) {
            getChart().a(canvas, viewport);
        }
    }

    private void initResources(Context context) {
        if (!isInEditMode()) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // These fields are static, so every new instance overwrites the shared values. They
            // are derived from sp so they follow the user's font scale.
            smallFont = new org.a.c.a.c("Arial", 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, dm));
            largeFont = new org.a.c.a.c("Arial", 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, dm));
            markerWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2, dm);
            padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 6, dm);
            series = new j("");
            dataSet = new k();
            dataSet.a(series);
        }
    }

    z marker;

    public void setMarker(double value) {
        aa plot = getChart().f();
        // The previous marker is always removed first, so at most one exists; a value of 0 only
        // clears it.
        if (marker != null) {
            plot.b(marker);
            marker = null;
        }

        if (value != 0) {
            marker = new z(value, 0xFF0000, markerWidth);
            plot.a(marker);
        }
    }

    ArrayList<RecordPoint> items;
    j series;

    public void setItems(ArrayList<RecordPoint> items) {
        this.items = items;
        RadarDatabase db = RadarDatabase.getInstance();
        double maxValue = Settings2.getInstance().getSpeedLimit();
        // The series is cleared before refilling, so null items leave an empty graph.
        series.i();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                double v = db.convertSpeed(items.get(i).speed);
                // The x value is the sample index, not a time.
                series.a(i, v);
                if (v > maxValue) maxValue = v;
            }
        }
        // The y range starts from the speed limit, grows to the fastest point, and adds 10 of
        // headroom. For example, a limit of 120 and a peak of 135 give 0 to 145.
        getChart().f().i().a(0, maxValue + 10);
        // The data set is attached again on every call, whether or not it was already attached.
        getChart().f().a(dataSet);
        invalidate();
    }

    private static org.a.c.a.c largeFont;
    private static org.a.c.a.c smallFont;
    private static float markerWidth;
    private static float padding;

    private static final org.a.c.d transparent = new org.a.c.d(0);
    private static final org.a.c.d white = new org.a.c.d(0xFFFFFFFF);

    private org.a.a.a_2 getChart() {
        if (chart == null) {
            chart = createChart();
        }
        return chart;
    }

    private org.a.a.a_2 createChart() {
        // Crea la instancia del grafico
        org.a.a.a_2 chart = c_2.a("",
                getContext().getString(R.string.graph_x_title),
                RadarDatabase.getInstance().getSpeedUnit(),
                null,
                u.b,
                false,
                true,
                false);
        chart.a(false);
        chart.a(transparent);
        chart.c().a(white);
        chart.c().a(largeFont);

        // Configuracion de la grafica del grafico
        aa plot = chart.f();
        plot.d(transparent);
        plot.h(transparent);
        plot.g(transparent);
        plot.a(white);
        plot.b(white);

        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // The gradient spans 200sp from the top; below that, CLAMP keeps the end colour.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 200, dm);
        Paint paint = new Paint();
        Paint negativePaint = new Paint();
        LinearGradient gradient = new LinearGradient(0.f, 0.f, 0.f, height, 0xEEFF0000, 0x1000FF00, Shader.TileMode.CLAMP);
        paint.setShader(gradient);
        negativePaint.setShader(gradient);
        org.a.a.h.b.a_2 renderer = new org.a.a.h.b.e(paint, negativePaint, true);
        renderer.a(0, true);
        renderer.c(true);
        renderer.a(0, markerWidth);
        renderer.a(0, new org.a.c.d(0xFFFFFFFF));
        plot.a(renderer);

        // Ejes
        v x = plot.d();
        x.a(false);
        x.a(white);
        x.b(white);
        x.c(white);
        x.b(0);
        x.c(0);
        x.a(smallFont);
        x.b(smallFont);

        v y = plot.i();
        y.a(white);
        y.c(white);
        y.b(white);
        // This is the same range setItems gives with no points, so the axis is sensible before any
        // data arrives.
        y.a(0, Settings2.getInstance().getSpeedLimit() + 10);
        y.a(smallFont);
        y.b(smallFont);
        y.a(m.K());

        return chart;
    }
}
