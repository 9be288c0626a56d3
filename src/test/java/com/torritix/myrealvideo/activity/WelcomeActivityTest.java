/*
 * Robolectric tests that launch WelcomeActivity from the launch intent the package manager
 * resolves for the app, then check which activity it starts next. With no stored user it opens
 * Login, with a stored user it opens Home, and when launched with notification extras it opens
 * Setup. Each test goes through launch, which keeps the ActivityController so a test can drive the
 * lifecycle further. TestSupport stores the signed-in user before a launch and reports the next
 * started activity after it.
 */
package com.torritix.myrealvideo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.torritix.myrealvideo.MyRealVideo;
import com.torritix.myrealvideo.R;
import com.torritix.myrealvideo.TestSupport;
import com.torritix.myrealvideo.util.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app starts through its manifest and the launcher routes by the stored user. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /**
     * Set by every launch call and read by the first test to pause and resume the same activity.
     */
    private ActivityController<WelcomeActivity> controller;

    private WelcomeActivity launch() {
        return launch(new Intent());
    }

    /** Launched as the launcher does, with the extras of a tapped notification, if any. */
    private WelcomeActivity launch(Intent extras) {
        Application app = RuntimeEnvironment.getApplication();
        // The intent comes from the manifest's launcher entry, so a test fails here if that entry
        // is wrong; putExtras copies any notification fields onto it.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtras(extras);
        // setup runs create, start and resume, so the routing logic has already run when this
        // returns.
        controller = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup();
        System.out.println("Launched " + launcher.getComponent().getClassName());
        return controller.get();
    }

    /** Resumed twice during the wait, Welcome opens Login once and closes. */
    @Test
    public void startsAndOpensLoginWithoutUser() throws InterruptedException {
        assertSame(RuntimeEnvironment.getApplication(), MyRealVideo.getInstance());
        WelcomeActivity welcome = launch();
        TextView version = welcome.findViewById(R.id.version_name);
        assertTrue(version.getText().toString().endsWith("1.5.0"));
        // A second resume checks that Login is started once, not once per resume.
        controller.pause().resume();

        Intent next = TestSupport.nextStartedActivity();
        System.out.println("Landed on " + next.getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Joins every live thread whose class is nested in WelcomeActivity, so its delayed work
        // has finished before the test checks that nothing more was started.
        for (Thread wait : Thread.getAllStackTraces().keySet()) {
            if (wait.getClass().getEnclosingClass() == WelcomeActivity.class) {
                wait.join();
            }
        }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void opensHomeForLoggedUser() {
        // Storing a user with id 7 before the launch is what sends Welcome to Home instead of
        // Login.
        TestSupport.storeLoggedUser(7, "ada@example.org");
        launch();
        Intent next = TestSupport.nextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromWelcome", false));
    }

    @Test
    public void opensSetupWithTheNotificationItWasLaunchedWith() {
        TestSupport.storeLoggedUser(7, "ada@example.org");
        // These extras mirror a tapped notification: "_id" and "type" as strings, and "parameters"
        // as a JSON array of key/value pairs.
        launch(new Intent().putExtra("_id", "n1").putExtra("type", "0")
                .putExtra("parameters", "[{\"key\":\"vote\",\"value\":\"4\"}]"));
        Intent next = TestSupport.nextStartedActivity();
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
        // The Setup intent carries the parsed notification as a parcelable under "NOTIFICATION",
        // with its id taken from "_id".
        NotificationManager.Notification notification = next.getParcelableExtra("NOTIFICATION");
        assertEquals("n1", notification.getId());
    }
}
