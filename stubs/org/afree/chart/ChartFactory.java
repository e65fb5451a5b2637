// Stand-in for the chart library's chart factory, which RecorderGraphView calls: builds a chart of
// an x/y area plot with the given axes, a data set and a difference renderer. The stand-in draws no
// title, legend or axis labels, and tooltips and URLs have no meaning on a canvas; only the
// vertical orientation exists.
package org.afree.chart;

import org.afree.chart.axis.ValueAxis;
import org.afree.chart.plot.PlotOrientation;
import org.afree.chart.plot.XYPlot;
import org.afree.chart.renderer.xy.XYDifferenceRenderer;
import org.afree.data.xy.XYSeriesCollection;

public class ChartFactory {
    public static AFreeChart createXYAreaChart(String title, String xAxisLabel, String yAxisLabel,
                        XYSeriesCollection dataset, PlotOrientation orientation, boolean legend, boolean tooltips, boolean urls) {
        // The library's area chart fills beneath each series, but this stub gives a renderer that
        // only strokes the line.
        return new AFreeChart(new XYPlot(dataset, new ValueAxis(xAxisLabel), new ValueAxis(yAxisLabel),
                new XYDifferenceRenderer(null, null, true)));
    }
}
