// Stand-in for the chart library's tick units, which RecorderGraphView calls. The stand-in draws no
// ticks, so tick units keep nothing.
package org.afree.chart.axis;

public class TickUnits {
    /** Tick units with whole-number steps and labels. */
    public static TickUnits createIntegerTickUnits() {
        return new TickUnits();
    }
}
