// Stand-in for Google Play services' LocationAvailability, for running under Robolectric on this
// machine: whether fixes can currently be had (here: whether the GPS provider is enabled).
package com.google.android.gms.location;

public class LocationAvailability {

    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
