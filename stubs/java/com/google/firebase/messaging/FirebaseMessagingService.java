// Stand-in for Firebase Cloud Messaging's service, for running under Robolectric on this machine
// (no Google Play services, no Google servers). The real service is started by Play services
// with each new registration token and each incoming push message; here the host (a test)
// creates the service and calls onNewToken / onMessageReceived itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
