/*
 * Handles Firebase Cloud Messaging callbacks. Each new registration token goes to the app's
 * NotificationManager to be saved. Each data message first updates the badge count, then is
 * rebuilt as a JSON object and parsed by Gson into a NotificationManager.Notification. A parsed
 * notification is handed to the manager and posted to the tray with a tap action that opens
 * SetupActivity. It is also broadcast locally under ACTION_SHOW_NOTIFICATION so that receivers
 * inside the app see it.
 */
package com.torritix.myrealvideo.mobileservices;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myrealvideo.R;
import com.torritix.myrealvideo.activity.SetupActivity;
import com.torritix.myrealvideo.util.NotificationManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Objects;

public class MessagingService extends FirebaseMessagingService {

    private static final String CHANNEL_ID = "fcm_default_channel";
    private static final String CHANNEL_NAME = "Notifications";

    /**
     * The action and extra key of the local broadcast sent for each notification; the same extra
     * key carries the notification in the SetupActivity intent.
     */
    public final static String ACTION_SHOW_NOTIFICATION = "SHOW_NOTIFICATION";
    public final static String EXTRA_NOTIFICATION = "NOTIFICATION";

// ------------------------------------------ OVERRIDE

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Null or empty tokens are not saved.
        if (!TextUtils.isEmpty(token)) {
            NotificationManager.getInstance().savePushToken(token, this);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> dataMap = remoteMessage.getData();
        // Messages with no data payload stop here: no badge update and nothing shown.
        if (dataMap.isEmpty())
            return;

        // A missing badge key gives "-1", which parses to -1; "3" gives 3; a value that is not an
        // integer leaves the count at 0.
        String value = dataMap.getOrDefault("badge", "-1");
        int badgeCount = 0;
        if (value != null) {
            try {
                badgeCount = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        NotificationManager.getInstance().showBadges(badgeCount, this);

        // Lenient, null-serializing Gson with a date pattern, used only for the final conversion
        // into Notification.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz")
                .serializeNulls()
                .setLenient()
                .create();

        JsonObject jsonObject = new JsonObject();
        // Data values all arrive as strings; parameters is parsed into a JSON array so it nests as
        // an array, and every other key stays a string property.
        for (String key : dataMap.keySet()) {

            String newValue = dataMap.get(key);
            if ("parameters".equals(key)) {
                JsonArray jsonArray = new GsonBuilder().create().fromJson(newValue, JsonArray.class);
                jsonObject.add(key, jsonArray);
            } else {
                jsonObject.addProperty(key, newValue);
            }
        }

        NotificationManager.Notification notification = null;

        try {
            // A parse failure is printed and leaves notification null, so nothing is shown or
            // broadcast.
            notification = gson.fromJson(jsonObject, NotificationManager.Notification.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (notification != null) {
            sendNotification(notification);
        }
    }

// ------------------------------------------ PRIVATE

    private void sendNotification(NotificationManager.Notification notification) {
        NotificationManager.getInstance().displayNotification(notification);

        Intent intent = new Intent(this, SetupActivity.class);
        // Together these flags bring an existing SetupActivity to the top and hand it this intent,
        // rather than stacking a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_NOTIFICATION, notification);

        // Notifications with the same id string hash to the same number, so a newer one replaces
        // the older one in the tray; one without an id counts as 0. The number is also the request
        // code, so each tray entry's pending intent keeps its own notification.
        int notificationId = Objects.hashCode(notification.getId());
        // FLAG_UPDATE_CURRENT puts the newest extras into an existing pending intent with the same
        // request code; FLAG_IMMUTABLE stops anything that receives it from changing them.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID);

        notificationBuilder
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notification.getMessage())
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        android.app.NotificationManager notificationManager =
                (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Re-creating an existing channel does not reset its settings, so running this for each
        // message only ensures the channel exists before notify.
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                CHANNEL_NAME, android.app.NotificationManager.IMPORTANCE_DEFAULT));

        notificationManager.notify(notificationId, notificationBuilder.build());

        Intent broadcastIntent = new Intent(ACTION_SHOW_NOTIFICATION);
        broadcastIntent.putExtra(EXTRA_NOTIFICATION, notification);

        // A local broadcast reaches only receivers registered inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

// ------------------------------------------> END
}
