// Stand-in for Fabric: no Fabric service; with() logs the kits it is handed to Logcat, once.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static Fabric singleton;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            for (Kit kit : kits)
                Log.d("Fabric", "Initializing " + kit.getClass().getName());
        }
        return singleton;
    }
}
