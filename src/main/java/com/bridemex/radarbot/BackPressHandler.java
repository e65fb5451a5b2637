/*
 * Contract for a handler that reports whether it consumed a back press.
 */
package com.bridemex.radarbot;

public interface BackPressHandler
{
    public boolean onBackPressed();
}
