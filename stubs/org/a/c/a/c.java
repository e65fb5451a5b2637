// Stand-in for the chart library's font, which RecorderGraphView calls under this name. The
// stand-in draws no text, so a font keeps nothing.
package org.a.c.a;

public class c {
    public c(String name, int style, int size) {
    }
}
