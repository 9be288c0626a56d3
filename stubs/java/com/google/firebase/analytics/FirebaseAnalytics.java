// Stand-in for Firebase Analytics, for running under Robolectric on this machine (no Google
// servers). The real library queues logged events and sends them to Google while collection is
// on; this one keeps them in memory (a copy of each event's parameters) and drops the events
// logged while collection is off.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private final Context application;
    private final List<Pair<String, Bundle>> events = new ArrayList<>();
    private boolean collectionEnabled = true;

    private FirebaseAnalytics(Context application) {
        this.application = application;
    }

    /** One instance per application (so each Robolectric test's application starts afresh). */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.application != application) {
            instance = new FirebaseAnalytics(application);
        }
        return instance;
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public synchronized void logEvent(String name, Bundle params) {
        if (!collectionEnabled) {
            return;
        }
        events.add(new Pair<>(name, params == null ? null : new Bundle(params)));
        Log.i(TAG, "event " + name + " " + params);
    }

    // What a host (a test) reads back.

    public synchronized boolean isAnalyticsCollectionEnabled() {
        return collectionEnabled;
    }

    /** The events kept so far, oldest first: event name and parameters. */
    public synchronized List<Pair<String, Bundle>> getEvents() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }
}
