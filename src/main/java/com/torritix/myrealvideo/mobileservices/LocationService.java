/*
 * Sends device locations from the fused location provider to one registered Listener. start builds
 * a high-accuracy request and checks it against the device location settings. Only when that check
 * succeeds is the shared callback subscribed on the main looper. stop unsubscribes the callback
 * and drops the provider, so a settings check that succeeds after stop subscribes nothing. If the
 * check fails with a resolvable error, the system resolution dialog is shown over the current
 * VideoActivity, when one exists.
 */
package com.torritix.myrealvideo.mobileservices;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.torritix.myrealvideo.activity.VideoActivity;
import com.torritix.myrealvideo.util.Utils;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;

public class LocationService {


    /**
     * Used when start gets zero or a negative seconds value.
     */
    private static final long DEFAULT_INTERVAL = 1000; // 1 second

    public interface Listener {
        void onLocationChanged(Location location);
    }


    private LocationRequest request;
    private FusedLocationProviderClient provider;
    private SettingsClient settingsClient;

    /**
     * Read on each location result; while it is null, results are dropped.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start(final int seconds, Context context) {
        // Example: seconds = 5 gives 5000 ms and a fastest interval of 2500 ms; seconds = 0 gives
        // 1000 and 500. The product is computed in int before widening, so seconds above 2,147,483
        // wrap around.
        long interval = seconds > 0 ? seconds * 1000 : DEFAULT_INTERVAL;
        long fastestInterval = interval / 2;

        provider = LocationServices.getFusedLocationProviderClient(context);
        settingsClient = LocationServices.getSettingsClient(context);

        request = LocationRequest.create();
        request.setInterval(interval);
        // An update also needs at least one metre of movement, on top of the interval limits.
        request.setSmallestDisplacement(1.0f);
        request.setFastestInterval(fastestInterval);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        requestLocationUpdatesWithCallback(context);
    }

    public void stop() {
        removeLocationUpdatesWithCallback();
        // With provider null, a second stop removes nothing and a pending settings-check success
        // skips the subscription.
        provider = null;
    }


    private void requestLocationUpdatesWithCallback(Context context) {
        try {
            LocationSettingsRequest locationSettingsRequest = new LocationSettingsRequest.Builder()
                    .addLocationRequest(request)
                    .build();

            settingsClient.checkLocationSettings(locationSettingsRequest)
                    .addOnSuccessListener(response -> {
                        Utils.debug("checkLocationSettings onSuccess");
                        // provider is null here when stop ran before this asynchronous check
                        // finished; no updates are requested then.
                        if (provider != null) {
                            provider.requestLocationUpdates(request, callback, Looper.getMainLooper())
                                    .addOnSuccessListener(aVoid -> Utils.debug("requestLocationUpdatesWithCallback onSuccess"))
                                    .addOnFailureListener(e -> {
                                        e.printStackTrace();
                                        Utils.error(e);
                                    });
                        }
                    })
                    .addOnFailureListener(e -> {
                        // Only resolvable failures get a response; any other failure ends here
                        // with no updates and no log.
                        if (e instanceof ResolvableApiException) {
                            ResolvableApiException resolvableApiException = (ResolvableApiException) e;
                            try {
                                // The resolution dialog needs an Activity, taken from
                                // VideoActivity's static accessor; with none available, the
                                // failure is ignored.
                                VideoActivity videoActivity = VideoActivity.getInstance();
                                if (videoActivity != null)
                                    resolvableApiException.startResolutionForResult(videoActivity, 0);
                            } catch (Throwable err) {
                                err.printStackTrace();
                            }
                        }
                    });
        } catch (Exception err) {
            Utils.error(err);
            err.printStackTrace();
        }
    }

    private void removeLocationUpdatesWithCallback() {
        try {
            // Nothing is removed if start never ran or stop already ran.
            if (provider != null)
                provider.removeLocationUpdates(callback);
        } catch (Exception err) {
            Utils.error(err);
            err.printStackTrace();
        }
    }


    // Forwards location updates to the listener.
    private final LocationCallback callback = new LocationCallback() {

        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            // Only the newest location in a batch reaches the listener; earlier ones in the same
            // result are skipped.
            Location location = locationResult.getLastLocation();

            if (listener != null) {
                listener.onLocationChanged(location);
            }
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            super.onLocationAvailability(locationAvailability);
            Utils.debug("onLocationAvailability isLocationAvailable = " + locationAvailability.isLocationAvailable());
        }

    };

// ------------------------------------------> END
}
