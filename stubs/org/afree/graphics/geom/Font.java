// Stand-in for the chart library's font, which RecorderGraphView calls. The stand-in draws no text,
// so a font keeps nothing.
package org.afree.graphics.geom;

public class Font {
    public Font(String name, int style, int size) {
    }
}
