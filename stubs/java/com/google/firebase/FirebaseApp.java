// Stand-in for Firebase's FirebaseApp, for running under Robolectric on this machine, which has no
// Google Play services and no Firebase project. The real class reads the project's Google
// services settings and starts the Firebase components; here the components need no setup, so
// this one only hands out the default app.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private FirebaseApp() {
    }

    /** Creates the default app on the first call; later calls return the same one. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            defaultApp = new FirebaseApp();
        }
        return defaultApp;
    }
}
