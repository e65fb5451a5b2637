// Stand-in for the chart library's plot orientation, which RecorderGraphView calls under this name.
// b is the vertical orientation: x runs along the bottom, values up the left side.
package org.a.a.g;

public class u {
    public static final u b = new u();

    private u() {
    }
}
