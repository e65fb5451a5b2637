package com.kizitonwose.a;

/**
 * Shape of a colour swatch. c.a(ImageView, ...) draws SQUARE as a rectangle and CIRCLE as an oval.
 */
public enum b {
    CIRCLE, SQUARE
}
