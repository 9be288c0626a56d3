/*
 * Enum singleton over Firebase Crashlytics. start initializes Firebase, turns collection on or off
 * from a stored preference, and tags reports with the build branch; the other methods forward to
 * the Crashlytics instance.
 */
package com.torritix.myrealvideo.mobileservices;

import android.content.Context;

import com.torritix.myrealvideo.util.Constants;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Firebase Crashlytics
 * Report crashes automatically and help you analyze the root cause of the problem
 */
public enum CrashReportingService {

    INSTANCE;

    public static CrashReportingService getInstance() {
        return INSTANCE;
    }

    public void start(Context context) {
        // Runs before the Crashlytics calls below, which rely on the default Firebase app
        // existing.
        FirebaseApp.initializeApp(context);

        // If analyticsEnabled was never saved in the userData preferences, collection defaults to
        // on.
        boolean analyticsEnabled = context.getSharedPreferences("userData", Context.MODE_PRIVATE)
                .getBoolean("analyticsEnabled", true);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(analyticsEnabled);

        FirebaseCrashlytics.getInstance().setCustomKey("BRANCH", Constants.Debug.BRANCH);
    }

    public void setUserId(String uid) {
        FirebaseCrashlytics.getInstance().setUserId(uid);
    }


    public void log(String text) {
        FirebaseCrashlytics.getInstance().log(text);
    }

    public void setEnabled(boolean enabled) {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled);
    }

// ------------------------------------------> END
}
