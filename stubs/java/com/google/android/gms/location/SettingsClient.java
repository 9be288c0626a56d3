// Stand-in for Google Play services' SettingsClient, for running under Robolectric on this
// machine (no Play services). The real client checks the device settings a location request
// needs and offers a Play services dialog to fix them; this one succeeds when the platform GPS
// provider is enabled, else fails with a ResolvableApiException that opens the system location
// settings.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

public class SettingsClient {

    private final LocationManager locationManager;

    SettingsClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> checkLocationSettings(LocationSettingsRequest request) {
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return Task.forResult(null);
        }
        return Task.forException(new ResolvableApiException("GPS provider disabled",
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
    }
}
