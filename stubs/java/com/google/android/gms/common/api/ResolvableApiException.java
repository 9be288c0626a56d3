// Stand-in for Google Play services' ResolvableApiException, for running under Robolectric on
// this machine (no Play services). The real one carries a PendingIntent to a Play services dialog
// that can fix the failure (such as switching location on); this one carries a plain Intent to
// the system screen that fixes it and starts that for a result.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;

public class ResolvableApiException extends Exception {

    private final Intent resolution;

    public ResolvableApiException(String message, Intent resolution) {
        super(message);
        this.resolution = resolution;
    }

    public void startResolutionForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(resolution, requestCode);
    }
}
