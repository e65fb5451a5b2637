/*
 * Walks a chain of wrapped contexts down to the Activity that ColorUtils needs for its fragment
 * manager.
 */
package com.kizitonwose.colorpreference;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class Utils {

    /**
     * The Activity behind a context, unwrapping ContextWrappers such as a preference's themed
     * context. Returns null when no Activity is found.
     */
    public static Activity resolveContext(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            // A chain whose innermost base is not a ContextWrapper and holds no Activity, such as
            // the application's, ends the loop with null.
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
