/*
 * Robolectric tests for MessagingService, run against a web service started for each test. They
 * cover token upload, data messages posted to the tray and shown as Home's banner, and a refused
 * token kept locally and resent later. The @Before method signs a user in, accepts the contracts
 * and creates the service; @After stops the web service. Tests call onNewToken and
 * onMessageReceived directly, then poll the web service or preferences with TestSupport.waitUntil,
 * because uploads finish asynchronously. Posted entries are read through Robolectric's shadow of
 * the system NotificationManager.
 */
package com.torritix.myrealvideo.mobileservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.torritix.myrealvideo.R;
import com.torritix.myrealvideo.TestSupport;
import com.torritix.myrealvideo.activity.HomeActivity;
import com.torritix.myrealvideo.activity.SetupActivity;
import com.torritix.myrealvideo.fragments.NotificationListFragment;
import com.torritix.myrealvideo.fragments.SmallNotificationFragment;
import com.torritix.myrealvideo.rest.RetrofitHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import standin.webservice.WebServiceStandIn;

/** Push tokens sent to the service, data messages shown in the tray and as Home's banner. */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * When a token cannot be sent, it is kept here under "pushToken".
     */
    private final SharedPreferences userData = app.getSharedPreferences("userData", Context.MODE_PRIVATE);
    private WebServiceStandIn ws;
    private long userId;
    private MessagingService service;

    @Before
    public void signedIn() throws Exception {
        ws = TestSupport.startStandIn();
        userId = TestSupport.signIn(ws);
        ws.acceptContracts(userId);
        // Only create runs, so onCreate has run; the service is neither started nor bound.
        service = Robolectric.buildService(MessagingService.class).create().get();
    }

    @After
    public void stop() {
        ws.stop();
    }

    /**
     * Returns the framework NotificationManager; the app's own class of the same name is written
     * fully qualified in opened.
     */
    private NotificationManager tray() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The app's notification that a tray entry opens Setup with. */
    private static com.torritix.myrealvideo.util.NotificationManager.Notification opened(Notification posted) {
        // Reads the intent saved in a tray entry's pending intent and takes the app's notification
        // from its "NOTIFICATION" extra.
        return shadowOf(posted.contentIntent).getSavedIntent().getParcelableExtra("NOTIFICATION");
    }

    @Test
    public void tokenSavedAndDataMessageShownInTrayAndOnHome() {
        service.onNewToken("push-1");
        // The token upload is asynchronous, so the test polls the service's stored tokens for the
        // user.
        TestSupport.waitUntil(() -> ws.user("ada@example.org").pushTokens().contains("push-1"));

        // Home is resumed before the message arrives, so it is on screen to show the banner.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The "vote" parameter 4 produces the text "Your video was rated 4", and "videoId" 12
        // fills the banner's video_id field.
        service.onMessageReceived(new RemoteMessage(Map.of("_id", "n1", "appType", "0", "type", "0",
                "badge", "2", "parameters", "[{\"key\":\"vote\",\"value\":\"4\"},{\"key\":\"videoId\",\"value\":\"12\"}]")));

        Notification posted = shadowOf(tray()).getAllNotifications().get(0);
        assertEquals("Your video was rated 4", shadowOf(posted).getContentText().toString());
        Intent fromTray = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(SetupActivity.class.getName(), fromTray.getComponent().getClassName());
        assertNotNull(fromTray.getParcelableExtra("NOTIFICATION"));

        // The banner is added asynchronously, so the test polls for the fragment by its tag before
        // reading its views.
        TestSupport.waitUntil(() -> home.getSupportFragmentManager()
                .findFragmentByTag(SmallNotificationFragment.TAG) != null);
        SmallNotificationFragment banner = (SmallNotificationFragment) home.getSupportFragmentManager()
                .findFragmentByTag(SmallNotificationFragment.TAG);
        assertEquals("Your video was rated 4", ((TextView) banner.getView().findViewById(R.id.message)).getText()
                .toString());
        assertEquals("12", ((TextView) banner.getView().findViewById(R.id.video_id)).getText().toString());
        // Clicking the banner starts Setup, just as the tray entry's intent does.
        banner.getView().performClick();
        Intent opened = TestSupport.nextStartedActivity();
        assertEquals(SetupActivity.class.getName(), opened.getComponent().getClassName());

        // Opening Setup with that intent adds the notification list.
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, opened).setup().get();
        assertNotNull(setup.getSupportFragmentManager().findFragmentByTag(NotificationListFragment.TAG));
    }

    @Test
    public void trayNotificationShowsListOnOpenSetup() {
        ActivityController<SetupActivity> setup = Robolectric.buildActivity(SetupActivity.class).setup();
        // Type "1" with empty parameters produces a download count of 0 in the text.
        service.onMessageReceived(new RemoteMessage(Map.of("_id", "n2", "type", "1", "parameters", "[]")));
        Notification posted = shadowOf(tray()).getAllNotifications().get(0);
        assertEquals("Your video was downloaded 0 times", shadowOf(posted).getContentText().toString());
        // Setup opened without a notification shows no list.
        assertNull(setup.get().getSupportFragmentManager().findFragmentByTag(NotificationListFragment.TAG));

        // Delivers the tray intent to the running Setup through onNewIntent; idling the main
        // looper runs the queued fragment transaction before the list is checked.
        setup.newIntent(shadowOf(posted.contentIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(setup.get().getSupportFragmentManager().findFragmentByTag(NotificationListFragment.TAG));

        // A second message, without an id, gets its own tray entry carrying its own notification.
        service.onMessageReceived(new RemoteMessage(Map.of("type", "0", "parameters", "[{\"key\":\"vote\",\"value\":\"5\"}]")));
        // The message without an id gets a second entry rather than replacing the first.
        assertEquals(2, shadowOf(tray()).getAllNotifications().size());
        // getNotification looks up the entry posted with notification id 0, which here carries the
        // second message. Meanwhile the first entry still carries n2, so each entry keeps its own
        // extras.
        assertEquals("Your video was rated 5", opened(shadowOf(tray()).getNotification(0)).getMessage());
        assertEquals("n2", opened(posted).getId());
    }

    @Test
    public void refusedTokenKeptAndResentByHome() {
        // Clearing both auth tokens makes the upload fail, so the service keeps the token in
        // preferences instead.
        RetrofitHelper.getInstance().saveTokens(null, null);
        service.onNewToken("push-2");
        TestSupport.waitUntil(() -> "push-2".equals(userData.getString("pushToken", null)));
        // Nothing reached the service while the tokens were cleared.
        assertTrue(ws.user("ada@example.org").pushTokens().isEmpty());

        // With tokens restored, setting up Home resends the stored token, then removes the
        // "pushToken" key once it is saved.
        RetrofitHelper.getInstance().saveTokens(ws.accessToken(userId), "refresh");
        Robolectric.buildActivity(HomeActivity.class).setup();
        TestSupport.waitUntil(() -> ws.user("ada@example.org").pushTokens().contains("push-2"));
        TestSupport.waitUntil(() -> !userData.contains("pushToken"));
    }

    @Test
    public void messageWithoutDataIgnored() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // An empty data map neither posts to the tray nor adds the banner. Idling the main looper
        // first ensures a late banner post would have been caught.
        service.onMessageReceived(new RemoteMessage(Map.of()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(tray()).getAllNotifications().isEmpty());
        assertNull(home.getSupportFragmentManager().findFragmentByTag(SmallNotificationFragment.TAG));
    }
}
