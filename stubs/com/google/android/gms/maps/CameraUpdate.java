// Stand-in for the Google Maps SDK's CameraUpdate: a move of the camera that GoogleMap applies
// to its camera position instead of to a rendered map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLng target;
    private final float zoom;

    CameraUpdate(CameraPosition position) {
        this.position = position;
        this.target = null;
        this.zoom = 0;
    }

    CameraUpdate(LatLng target, float zoom) {
        this.position = null;
        this.target = target;
        this.zoom = zoom;
    }

    // A target and zoom keep the current tilt and bearing.
    CameraPosition applyTo(CameraPosition current) {
        if (position != null)
            return position;
        return new CameraPosition(target, zoom, current.tilt, current.bearing);
    }
}
