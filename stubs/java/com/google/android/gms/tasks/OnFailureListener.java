// Stand-in for Google Play services' OnFailureListener, for running under Robolectric on this
// machine: called with the exception of a Task that failed.
package com.google.android.gms.tasks;

public interface OnFailureListener {

    void onFailure(Exception e);
}
