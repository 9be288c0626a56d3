/*
 * Holds one FirebaseAnalytics handle in an enum singleton. initialize must run first to obtain it;
 * until then setEnabled and logEvent do nothing, because the field is still null.
 */
package com.torritix.myrealvideo.mobileservices;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Firebase Analytics (simple analytics based on the sending of events)
 */
public enum AnalyticsService {

    INSTANCE;

    private FirebaseAnalytics mFirebaseAnalytics = null;

    public static AnalyticsService getInstance() {
        return INSTANCE;
    }

    /**
     * A later call replaces the handle with the one the library returns for the given context.
     */
    public void initialize(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void setEnabled(boolean enabled) {
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
        }
    }

    public void logEvent(String eventName, Bundle params) {
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent(eventName, params);
        }
    }

// ------------------------------------------> END
}
