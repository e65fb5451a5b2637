// Stand-in for the chart library's tick units, which RecorderGraphView calls under this name: the
// steps between an axis's ticks (1, 2 or 5 times a power of ten) and the text of their labels.
package org.a.a.b;

import java.text.DecimalFormat;

public class m {
    private final boolean integers;

    private m(boolean integers) {
        this.integers = integers;
    }

    /** Tick units with whole-number steps and labels. */
    public static m K() {
        return new m(true);
    }

    static m decimals() {
        return new m(false);
    }

    /** The smallest step of 1, 2 or 5 times a power of ten that is at least raw. */
    double size(double raw) {
        if (!(raw > 0))
            return 1;
        double pow = Math.pow(10, Math.floor(Math.log10(raw)));
        double size = 10 * pow;
        for (double f : new double[] { 1, 2, 5 }) {
            if (f * pow >= raw) {
                size = f * pow;
                break;
            }
        }
        return integers ? Math.max(1, Math.round(size)) : size;
    }

    String format(double value) {
        return integers ? String.valueOf(Math.round(value)) : new DecimalFormat("0.##").format(value);
    }
}
