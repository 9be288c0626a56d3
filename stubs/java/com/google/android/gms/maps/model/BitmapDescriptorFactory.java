// Stand-in for Google Maps' BitmapDescriptorFactory, for running under Robolectric on this
// machine: the real one loads marker images; this one names the drawable, as nothing is drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
