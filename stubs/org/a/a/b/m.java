// Stand-in for the chart library's tick units, which RecorderGraphView calls under this name. The
// stand-in draws no ticks, so tick units keep nothing.
package org.a.a.b;

public class m {
    /** Tick units with whole-number steps and labels. */
    public static m K() {
        return new m();
    }
}
