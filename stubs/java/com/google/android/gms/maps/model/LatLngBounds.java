// Stand-in for Google Maps' LatLngBounds, for running under Robolectric on this machine: the box
// between a south-west and a north-east corner (it may cross the 180th meridian).
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (southwest.latitude > northeast.latitude) {
            throw new IllegalArgumentException("southern latitude above northern latitude");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        double east = northeast.longitude < southwest.longitude ? northeast.longitude + 360
                : northeast.longitude;
        return new LatLng((southwest.latitude + northeast.latitude) / 2,
                (southwest.longitude + east) / 2);
    }
}
