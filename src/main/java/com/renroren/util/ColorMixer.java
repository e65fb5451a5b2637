/*
 * Multiplies two colours channel by channel, reading each int as four bytes with the top byte
 * first.
 */
package com.renroren.util;

public class ColorMixer {
    public static int mix(int color1, int color2) {
        final float ra = ((color1 >> 24) & 0xff)/255f;
        final float ga = ((color1 >> 16) & 0xff)/255f;
        final float ba = ((color1 >> 8) & 0xff)/255f;
        final float aa = (color1 & 0xff)/255f;

        final float rb = ((color2 >> 24) & 0xff)/255f;
        final float gb = ((color2 >> 16) & 0xff)/255f;
        final float bb = ((color2 >> 8) & 0xff)/255f;
        final float ab = (color2 & 0xff)/255f;

        // Each product of two fractions stays within 0 to 1, so every result fits its byte. A
        // channel at 0xff in both colours stays 255, and a channel at 0 in either gives 0.
        return (((int)(ra*rb*255) << 24) |
                ((int)(ga*gb*255) << 16) |
                ((int)(ba*bb*255) << 8) |
                ((int)(aa*ab*255)));
    }
}
