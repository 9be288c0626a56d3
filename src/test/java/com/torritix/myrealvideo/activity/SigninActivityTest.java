/*
 * Robolectric tests for SigninActivity against a local web service that holds one account, created
 * fresh before every test. signIn builds the activity, types the credentials and taps the sign-in
 * button, and it keeps the controller so lifecycle tests can stop and restart the same screen. The
 * tests then check where a login leads: HomeActivity when the contracts are accepted,
 * UseAgreementActivity otherwise. They also check what is stored locally, and how a refusal, a
 * service failure partway through and an interrupted login are handled.
 */
package com.torritix.myrealvideo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.torritix.myrealvideo.R;
import com.torritix.myrealvideo.TestSupport;
import com.torritix.myrealvideo.db.UserHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.webservice.WebServiceStandIn;

/** Sign in against the stand-in, then Home or the agreements; refused and incomplete logins. */
@RunWith(RobolectricTestRunner.class)
public class SigninActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private WebServiceStandIn ws;
    private long userId;
    private ActivityController<SigninActivity> controller;

    @Before
    public void start() throws Exception {
        ws = TestSupport.startStandIn();
        // The account's id is kept to compare against the stored user and to accept its contracts.
        userId = ws.addUser("ada@example.org", "secret", "Ada", "Lovelace").id();
    }

    @After
    public void stop() {
        ws.stop();
    }

    /**
     * Returns right after the tap; the login runs against the service in the background, so
     * callers wait for its effects.
     */
    private SigninActivity signIn(String email, String password) {
        controller = Robolectric.buildActivity(SigninActivity.class).setup();
        SigninActivity signin = controller.get();
        ((EditText) signin.findViewById(R.id.signin_username)).setText(email);
        ((EditText) signin.findViewById(R.id.signin_password)).setText(password);
        TestSupport.click(signin, R.string.login_signin);
        return signin;
    }

    @Test
    public void signsInAndOpensHomeWhenAgreementsAccepted() {
        // Accepting the contracts first is what sends the login to Home rather than to the
        // agreements.
        ws.acceptContracts(userId);
        SigninActivity signin = signIn("ada@example.org", "secret");

        Intent home = TestSupport.nextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(signin.isFinishing());
        LoginActivity.User stored = new UserHelper(app).readCurrentUser();
        assertEquals(userId, stored.id);
        assertEquals("ada@example.org", stored.username);
        assertEquals("Lovelace", stored.lastName);
        // The stored user is marked both logged in and as having accepted the agreement.
        assertTrue(stored.loggedUser && stored.agreementAccepted);
        // A non-empty token saved in the userData preferences shows the login completed.
        assertFalse(app.getSharedPreferences("userData", Context.MODE_PRIVATE).getString("token", "").isEmpty());
    }

    @Test
    public void opensTheAgreementsWhenNotAccepted() {
        signIn("ada@example.org", "secret");

        Intent terms = TestSupport.nextStartedActivity();
        assertEquals(UseAgreementActivity.class.getName(), terms.getComponent().getClassName());
        // The agreements screen receives the user as a serializable "user" extra, still marked as
        // not accepted.
        LoginActivity.User user = (LoginActivity.User) terms.getSerializableExtra("user");
        assertEquals(userId, user.id);
        assertFalse(user.agreementAccepted);
    }

    @Test
    public void refusedLoginToastsBadLogin() {
        SigninActivity signin = signIn("ada@example.org", "wrong");

        // The refusal only arrives with the service's answer, hence the wait for a toast.
        TestSupport.waitUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(app.getString(R.string.login_badlogin), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(new UserHelper(app).readCurrentUser());
        // A refused login keeps the screen open so the user can retry.
        assertFalse(signin.isFinishing());
    }

    /** The contracts unreachable after the login and the profile: the dialog closes and the service error shows. */
    @Test
    public void contractsFailureClosesTheDialog() throws InterruptedException {
        SigninActivity signin;
        synchronized (ws) { // the stand-in answers the login once the dialog shows
            signin = signIn("ada@example.org", "secret");
            // Idling while holding the lock shows the dialog before the service can answer the
            // login.
            shadowOf(Looper.getMainLooper()).idle();
        }
        SharedPreferences data = app.getSharedPreferences("userData", Context.MODE_PRIVATE);
        TestSupport.waitUntil(() -> data.contains("token")); // logged in: the profile is asked for
        for (int i = 0; shadowOf(Looper.getMainLooper()).isIdle(); i++) { // until the profile is back, not yet handled
            // Polls every 10 ms, for at most about 15 s, while the main looper is idle; it stops
            // once the profile answer has been posted but not yet run.
            assertTrue(i < 1500);
            Thread.sleep(10);
        }
        // Stopping the service here makes the contracts request, the next in the chain, fail.
        ws.stop();
        TestSupport.waitUntil(() -> signin.getSupportFragmentManager().findFragmentByTag("loading") == null);
        // The generic service error is what the user sees for this failure.
        assertEquals(app.getString(R.string.wsError), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Left while the login is under way, the screen comes back without the loading dialog. */
    @Test
    public void stoppedWhileSigningInComesBackUsable() {
        SigninActivity signin;
        synchronized (ws) { // the stand-in answers once the screen is left
            signin = signIn("ada@example.org", "secret");
            // Stopped under the lock, so the login's answer can only arrive after the screen has
            // been left.
            controller.pause().stop();
        }
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // After returning and idling, no "loading" fragment remains over the screen.
        assertNull(signin.getSupportFragmentManager().findFragmentByTag("loading"));
    }

    @Test
    public void missingFieldsAreListed() {
        // With both fields empty, the message names the two missing fields and nothing is started.
        signIn("", "");
        assertEquals("Please fill in the required fields:\nE-mail, Password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
