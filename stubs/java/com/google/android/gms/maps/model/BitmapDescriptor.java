// Stand-in for Google Maps' BitmapDescriptor, for running under Robolectric on this machine: the
// image of a marker, here just the drawable resource it comes from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
