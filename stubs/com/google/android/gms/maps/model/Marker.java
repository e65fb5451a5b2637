// Stand-in for the Google Maps SDK's Marker: keeps its options and tag; showInfoWindow asks the
// map's InfoWindowAdapter for the view instead of drawing a bubble.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final MarkerOptions options;
    private LatLng position;
    private Object tag;
    private View infoWindowView;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
        this.position = options.getPosition();
    }

    /**
     * The SDK moves the drawn marker, but here this only changes what getPosition returns.
     */
    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public float getZIndex() {
        return options.getZIndex();
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    // As the SDK does: the adapter's whole window first, else its contents for the default frame.
    public void showInfoWindow() {
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        View view = null;
        if (adapter != null) {
            view = adapter.getInfoWindow(this);
            if (view == null)
                view = adapter.getInfoContents(this);
        }
        infoWindowView = view;
    }

    public void hideInfoWindow() {
        infoWindowView = null;
    }

    /** Stand-in only: the view the adapter gave to the shown info window, null for the default. */
    public View getInfoWindowView() {
        return infoWindowView;
    }
}
