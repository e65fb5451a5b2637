/*
 * The swatch outline, passed to ColorDialog as a serializable argument.
 */
package com.kizitonwose.colorpreference;

/**
 * Shape of a colour swatch. ColorUtils.setColorViewValue draws SQUARE as a rectangle and CIRCLE
 * as an oval.
 */
public enum ColorShape {
    CIRCLE, SQUARE
}
