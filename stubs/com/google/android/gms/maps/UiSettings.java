// Stand-in for the Google Maps SDK's UiSettings: there are no controls to draw, so it keeps
// nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
