/*
 * One helper that converts dp to pixels. The result is a float and is not rounded, so callers cast
 * or round it.
 */
package com.renroren.util;

import android.content.Context;
import android.util.TypedValue;

public class DensityUtils {
    /**
     * Converts dp to pixels with the display's density. For example, 12 dp at density 2 gives 24.
     */
    public static float dpToPx(Context context, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
