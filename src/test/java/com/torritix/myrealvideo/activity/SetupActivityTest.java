/*
 * Robolectric tests for SetupActivity, run with a user signed in to a local web service. They
 * check that the settings are loaded, and saved into the local user record, the shared preferences
 * and the Firebase collection flags, and they check the notification list, the guide and logout.
 * Before every test the service is started, the user signed in, and the stored user given a GPS
 * frequency of 3 and 480p quality, so the screen opens with known values. The open helper builds a
 * new activity each time, and notificationList opens the list and waits for its progress overlay
 * to hide before the list is read.
 */
package com.torritix.myrealvideo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.CamcorderProfile;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.torritix.myrealvideo.R;
import com.torritix.myrealvideo.TestSupport;
import com.torritix.myrealvideo.db.UserHelper;
import com.torritix.myrealvideo.fragments.NotificationListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.webservice.WebServiceStandIn;

/** The setup screen's settings, notifications list, guide and logout. */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private WebServiceStandIn ws;
    /**
     * The signed-in user's id, used to address notifications to this user.
     */
    private long userId;

    @Before
    public void signedIn() throws Exception {
        ws = TestSupport.startStandIn();
        userId = TestSupport.signIn(ws);
        // The current user is read, changed and written back, so the screen opens with these
        // values rather than defaults.
        LoginActivity.User user = new UserHelper(app).readCurrentUser();
        user.gpsFrequency = 3;
        user.videoQuality = CamcorderProfile.QUALITY_480P;
        new UserHelper(app).updateUser(user);
    }

    @After
    public void stop() {
        ws.stop();
    }

    private SetupActivity open() {
        // A new activity on every call, so it reads whatever is stored at that moment.
        return Robolectric.buildActivity(SetupActivity.class).setup().get();
    }

    private ListView notificationList(SetupActivity setup) {
        TestSupport.click(setup, R.string.setup_notifications);
        // The overlay is checked for null first because it may not be in the view tree yet; its
        // becoming GONE marks the notifications as loaded.
        TestSupport.waitUntil(() -> setup.findViewById(R.id.progress_overlay) != null
                && setup.findViewById(R.id.progress_overlay).getVisibility() == View.GONE);
        return setup.findViewById(R.id.notification_list);
    }

    @Test
    public void settingsSavedWhereTheAppReadsThemThenNotificationsGuideAndLogout() {
        // Seeded before the screen opens so it reads mobile data as on and a 5 s countdown; commit
        // writes synchronously.
        app.getSharedPreferences("videoRecording", Context.MODE_PRIVATE).edit()
                .putBoolean("mobileData", true).putInt("countdownTime", 5).commit();
        app.getSharedPreferences("userData", Context.MODE_PRIVATE).edit()
                .putBoolean("analyticsEnabled", false).commit();
        // Collection is turned off to match analyticsEnabled false, so the true values checked
        // after saving prove that the save turned it back on.
        FirebaseAnalytics.getInstance(app).setAnalyticsCollectionEnabled(false);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
        // The payload supplies the video title and the vote that the list row renders below.
        ws.addNotification(userId, 0, 0, Map.of("videoId", "12", "videoTitle", "Alps", "vote", "4"));

        SetupActivity setup = open();
        EditText gps = setup.findViewById(R.id.setup_gps_frequency);
        EditText countdown = setup.findViewById(R.id.setup_countdown);
        CheckBox mobileData = setup.findViewById(R.id.setup_mobile_data);
        CheckBox analytics = setup.findViewById(R.id.setup_analytics);
        Spinner quality = setup.findViewById(R.id.setup_video_quality);
        assertEquals("3", gps.getText().toString());
        // The stop percentage was not seeded, so 10 is the value the stored user already carries.
        assertEquals("10", ((EditText) setup.findViewById(R.id.setup_stop_percentage)).getText().toString());
        // QUALITY_480P is shown as the entry "480p".
        assertEquals("480p", quality.getSelectedItem());
        assertTrue(mobileData.isChecked());
        assertEquals("5", countdown.getText().toString());
        assertFalse(analytics.isChecked());

        gps.setText("2");
        ((EditText) setup.findViewById(R.id.setup_stop_percentage)).setText("25");
        ((CheckBox) setup.findViewById(R.id.setup_turn_off_display)).setChecked(true);
        // Spinner position 3 is saved as QUALITY_720P, as the check on saved.videoQuality shows.
        quality.setSelection(3);
        mobileData.setChecked(false);
        countdown.setText("7");
        analytics.setChecked(true);
        TestSupport.click(setup, R.string.setup_save);
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());

        // The GPS frequency, stop percentage, display and quality settings go to the local user
        // record.
        LoginActivity.User saved = new UserHelper(app).readCurrentUser();
        assertEquals(2, saved.gpsFrequency);
        assertEquals(25, saved.stopPercentage);
        assertTrue(saved.turnOffDisplay);
        assertEquals(CamcorderProfile.QUALITY_720P, saved.videoQuality);
        // The mobile-data and countdown settings go to the videoRecording preferences; each
        // default passed to the getters is the opposite of the expected value, so a missing key
        // fails.
        SharedPreferences recording = app.getSharedPreferences("videoRecording", Context.MODE_PRIVATE);
        assertFalse(recording.getBoolean("mobileData", true));
        assertEquals(7, recording.getInt("countdownTime", 0));
        assertTrue(app.getSharedPreferences("userData", Context.MODE_PRIVATE).getBoolean("analyticsEnabled", false));
        assertTrue(FirebaseAnalytics.getInstance(app).isAnalyticsCollectionEnabled());
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());

        ListView list = notificationList(setup);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // A "vote" payload renders as a rating message with the vote's value.
        assertEquals("Your video was rated 4", ((TextView) row.findViewById(R.id.message)).getText().toString());
        assertEquals("Alps", ((TextView) row.findViewById(R.id.video_title)).getText().toString());
        // The back button removes the notification fragment; its tag lookup turning null marks it
        // gone.
        setup.findViewById(R.id.back_button).performClick();
        TestSupport.waitUntil(() -> setup.getSupportFragmentManager()
                .findFragmentByTag(NotificationListFragment.TAG) == null);

        TestSupport.click(setup, R.string.setup_guide);
        Intent guide = TestSupport.nextStartedActivity();
        assertEquals(GuideAgreementActivity.class.getName(), guide.getComponent().getClassName());
        // The guide is opened with a flag telling it that it was started from setup.
        assertTrue(guide.getBooleanExtra(GuideAgreementActivity.EXTRA_GUIDE_FROM_SETUP, false));

        TestSupport.click(setup, R.string.setup_logout);
        Intent login = TestSupport.nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Logout starts the login screen in a new, cleared task, with exactly these two flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertTrue(setup.isFinishing());
        // Logout also removes the local user and the stored token.
        assertNull(new UserHelper(app).readCurrentUser());
        assertFalse(app.getSharedPreferences("userData", Context.MODE_PRIVATE).contains("token"));
    }

    @Test
    public void listShowsOnlyThisAppsNotifications() throws Exception {
        // Two notifications differ in their numeric arguments and payloads; only the first one is
        // listed.
        ws.addNotification(userId, 0, 1, Map.of("totalDownloads", "9"));
        ws.addNotification(userId, 2, 0, Map.of("vote", "5"));

        ListView list = notificationList(open());
        assertEquals(1, list.getAdapter().getCount());
        // A "totalDownloads" payload renders as a download-count message.
        assertEquals("Your video was downloaded 9 times", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.message)).getText().toString());
    }
}
