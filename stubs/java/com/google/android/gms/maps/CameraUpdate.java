// Stand-in for Google Maps' CameraUpdate, for running under Robolectric on this machine: a camera
// move for GoogleMap.moveCamera, made by CameraUpdateFactory. Either a target (with a zoom, or
// null to keep the zoom) or bounds to fit with a padding in pixels.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    public LatLng getTarget() {
        return target;
    }

    public Float getZoom() {
        return zoom;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public int getPadding() {
        return padding;
    }
}
