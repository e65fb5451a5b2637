/*
 * A custom View that draws a speed history as an AFreeChart area chart. Every constructor calls
 * initResources, which sizes fonts and strokes from display metrics and places one XYSeries in a
 * collection; the chart itself is built on first use by getChart. setItems converts each point's
 * speed, plots it against its index, rescales the y axis and redraws, while setMarker adds or
 * removes a horizontal line. onSizeChanged stores the viewport that onDraw paints the chart into,
 * and in edit mode both setup and drawing are skipped.
 */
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

import org.afree.chart.AFreeChart;
import org.afree.chart.ChartFactory;
import org.afree.chart.axis.TickUnits;
import org.afree.chart.axis.ValueAxis;
import org.afree.chart.plot.PlotOrientation;
import org.afree.chart.plot.ValueMarker;
import org.afree.chart.plot.XYPlot;
import org.afree.chart.renderer.xy.AbstractXYItemRenderer;
import org.afree.chart.renderer.xy.XYDifferenceRenderer;
import org.afree.data.xy.XYSeries;
import org.afree.data.xy.XYSeriesCollection;
import org.afree.graphics.SolidColor;
import org.afree.graphics.geom.Font;
import org.afree.graphics.geom.RectShape;

/**
 * Muestra el grafico del historial de velocidad
 */
public class RecorderGraphView extends View {

    /**
     * Created on first demand by getChart, so its axes and renderer are configured once per view.
     */
    AFreeChart chart;
    /**
     * The area the chart is drawn into; it is replaced with the view's full bounds on every size
     * change.
     */
    RectShape viewport;

    /**
     * Holds the single series and is attached to the plot by setItems, not when the chart is
     * created.
     */
    XYSeriesCollection dataSet;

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
        viewport = new RectShape(0, 0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // In the layout editor initResources does nothing, so fonts and data are unset and the
        // chart is not drawn.
        if (!isInEditMode()) {
            getChart().draw(canvas, viewport);
        }
    }

    /**
     * Sizes are in sp, so they follow the user's font scale; for example 14 sp at a scaled density
     * of 2 gives 28 px. The fonts, marker width and padding are static, so each new view
     * overwrites the values shared by all instances.
     */
    private void initResources(Context context) {
        if (!isInEditMode()) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            smallFont = new Font("Arial", 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, dm));
            largeFont = new Font("Arial", 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, dm));
            markerWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2, dm);
            padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 6, dm);
            series = new XYSeries("");
            dataSet = new XYSeriesCollection();
            dataSet.addSeries(series);
        }
    }

    ValueMarker marker;

    /**
     * Any earlier marker is removed first so at most one line shows; a value of 0 only clears it.
     */
    public void setMarker(double value) {
        XYPlot plot = getChart().getXYPlot();
        if (marker != null) {
            plot.removeRangeMarker(marker);
            marker = null;
        }

        if (value != 0) {
            marker = new ValueMarker(value, 0xFF0000, markerWidth);
            plot.addRangeMarker(marker);
        }
    }

    ArrayList<RecordPoint> items;
    XYSeries series;

    /**
     * The y range is the larger of the speed limit and the highest converted speed, plus 10. With
     * a limit of 50 and converted speeds 30, 62 and 45, it becomes 0 to 72. Null items leave the
     * series empty and the range at 0 to 60.
     */
    public void setItems(ArrayList<RecordPoint> items) {
        this.items = items;
        RadarDatabase db = RadarDatabase.getInstance();
        double maxValue = Settings2.getInstance().getSpeedLimit();
        // Cleared first so repeated calls replace the points rather than append to them.
        series.clear();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                double v = db.convertSpeed(items.get(i).speed);
                series.add(i, v);
                if (v > maxValue) maxValue = v;
            }
        }
        getChart().getXYPlot().getRangeAxis().setRange(0, maxValue + 10);
        // The same collection is set each time, so the plot picks up the refilled series.
        getChart().getXYPlot().setDataset(dataSet);
        invalidate();
    }

    private static Font largeFont;
    private static Font smallFont;
    private static float markerWidth;
    private static float padding;

    private static final SolidColor transparent = new SolidColor(0);
    private static final SolidColor white = new SolidColor(0xFFFFFFFF);

    /**
     * Depends on initResources having already set the static fonts and marker width that
     * createChart uses.
     */
    private AFreeChart getChart() {
        if (chart == null) {
            chart = createChart();
        }
        return chart;
    }

    /**
     * Starts with no dataset and no legend; the y axis label is the database's speed unit and the
     * x label comes from resources.
     */
    private AFreeChart createChart() {
        // Crea la instancia del grafico
        AFreeChart chart = ChartFactory.createXYAreaChart("",
                getContext().getString(R.string.graph_x_title),
                RadarDatabase.getInstance().getSpeedUnit(),
                null,
                PlotOrientation.VERTICAL,
                false,
                true,
                false);
        chart.setBorderVisible(false);
        chart.setBackgroundPaintType(transparent);
        chart.getTitle().setPaintType(white);
        chart.getTitle().setFont(largeFont);

        // Configuracion de la grafica del grafico
        XYPlot plot = chart.getXYPlot();
        plot.setBackgroundPaintType(transparent);
        plot.setRangeZeroBaselinePaintType(transparent);
        plot.setOutlinePaintType(transparent);
        plot.setDomainGridlinePaintType(white);
        plot.setRangeGridlinePaintType(white);

        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 200, dm);
        Paint paint = new Paint();
        Paint negativePaint = new Paint();
        // One vertical gradient spanning 200 sp is shared by the fills above and below, so both
        // sides are shaded alike; beyond that height the end colour is clamped.
        LinearGradient gradient = new LinearGradient(0.f, 0.f, 0.f, height, 0xEEFF0000, 0x1000FF00, Shader.TileMode.CLAMP);
        paint.setShader(gradient);
        negativePaint.setShader(gradient);
        AbstractXYItemRenderer renderer = new XYDifferenceRenderer(paint, negativePaint, true);
        renderer.setSeriesVisible(0, true);
        renderer.setRoundJoins(true);
        // The series outline uses the same width as the range marker.
        renderer.setSeriesStroke(0, markerWidth);
        renderer.setSeriesPaintType(0, new SolidColor(0xFFFFFFFF));
        plot.setRenderer(renderer);

        // Ejes
        ValueAxis x = plot.getDomainAxis();
        x.setTickMarksVisible(false);
        x.setLabelPaintType(white);
        x.setTickLabelPaintType(white);
        x.setAxisLinePaintType(white);
        x.setTickMarkInsideLength(0);
        x.setTickMarkOutsideLength(0);
        x.setLabelFont(smallFont);
        x.setTickLabelFont(smallFont);

        ValueAxis y = plot.getRangeAxis();
        y.setLabelPaintType(white);
        y.setAxisLinePaintType(white);
        y.setTickLabelPaintType(white);
        // Matches the range setItems gives when no speed exceeds the limit.
        y.setRange(0, Settings2.getInstance().getSpeedLimit() + 10);
        y.setLabelFont(smallFont);
        y.setTickLabelFont(smallFont);
        // Integer tick units keep the y labels whole numbers.
        y.setStandardTickUnits(TickUnits.createIntegerTickUnits());

        return chart;
    }
}
