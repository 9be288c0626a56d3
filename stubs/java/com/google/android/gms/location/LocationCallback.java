// Stand-in for Google Play services' LocationCallback, for running under Robolectric on this
// machine: receives location fixes and availability changes from FusedLocationProviderClient.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
