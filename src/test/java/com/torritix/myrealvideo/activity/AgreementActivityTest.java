package com.torritix.myrealvideo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.torritix.myrealvideo.R;
import com.torritix.myrealvideo.TestSupport;
import com.torritix.myrealvideo.db.UserHelper;
import com.torritix.myrealvideo.rest.RetrofitHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.webservice.WebServiceStandIn;

/** Terms, privacy and guide accepted in turn; declining logs out; read-only and setup modes. */
@RunWith(RobolectricTestRunner.class)
public class AgreementActivityTest {

    /**
     * Robolectric's application, used as the context for intents, string lookups and the user
     * database.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started fresh for every test; serviceFailuresCloseTheLoadingDialog stops it early so that
     * the screen's calls fail.
     */
    private WebServiceStandIn ws;
    /**
     * Passed to the screens as the "user" extra; later assertions compare stored ids against its
     * id.
     */
    private LoginActivity.User user;

    /** A user signed in to the stand-in and stored as logged, the agreements not yet accepted. */
    @Before
    public void signedIn() throws Exception {
        ws = TestSupport.startStandIn();
        user = new LoginActivity.User();
        user.id = ws.addUser("ada@example.org", "secret", "Ada", "Lovelace").id();
        user.username = "ada@example.org";
        // Marked as the logged user, which later readCurrentUser assertions expect to find.
        user.loggedUser = true;
        new UserHelper(app).createUser(user);
        RetrofitHelper.getInstance().saveTokens(ws.accessToken(user.id), "refresh");
    }

    @After
    public void stop() {
        ws.stop();
    }

    /**
     * Asserting the target class first makes a wrong hand-off fail with a clear message, instead
     * of building the wrong screen; setup() runs create, start and resume.
     */
    private <T extends AgreementActivity> T open(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * String.valueOf turns a null URL, before any load, into "null", so endsWith never throws
     * while polling.
     */
    private static void waitForPage(AgreementActivity screen, String page) {
        WebView content = screen.findViewById(R.id.agreement_content);
        TestSupport.waitUntil(() -> String.valueOf(shadowOf(content).getLastLoadedUrl()).endsWith(page));
    }

    /**
     * All three screens use the same accept button id; on the guide screen it carries the continue
     * text.
     */
    private static View accept(AgreementActivity screen) {
        return screen.findViewById(R.id.agreement_accept_button);
    }

    @Test
    public void termsPrivacyAndGuideAcceptedThenHome() {
        UseAgreementActivity terms = open(UseAgreementActivity.class,
                new Intent(app, UseAgreementActivity.class).putExtra("user", user));
        // Accepting only after the page has loaded tests the normal order, with the fetch
        // finished.
        waitForPage(terms, "pages/terms.html");
        accept(terms).performClick();
        PrivacyAgreementActivity privacy = open(PrivacyAgreementActivity.class, TestSupport.nextStartedActivity());
        assertEquals(List.of("TERMS_AND_CONDITIONS"), ws.user("ada@example.org").acceptedContracts());

        waitForPage(privacy, "pages/privacy.html");
        accept(privacy).performClick();
        GuideAgreementActivity guide = open(GuideAgreementActivity.class, TestSupport.nextStartedActivity());
        // The contracts are recorded in the order they were accepted.
        assertEquals(List.of("TERMS_AND_CONDITIONS", "PRIVACY"), ws.user("ada@example.org").acceptedContracts());

        // The guide screen labels its button with the continua string rather than an accept text.
        assertEquals(app.getString(R.string.continua), ((TextView) accept(guide)).getText().toString());
        accept(guide).performClick();
        // The last step leads to the home screen.
        assertEquals(HomeActivity.class.getName(), TestSupport.nextStartedActivity().getComponent().getClassName());
        LoginActivity.User stored = new UserHelper(app).readCurrentUser();
        assertEquals(user.id, stored.id);
        // Acceptance is also stored locally on the current user row.
        assertTrue(stored.agreementAccepted);
    }

    /**
     * Returns null once the dialog fragment has been removed, which the failure tests wait for.
     */
    private static Object loading(AgreementActivity screen) {
        return screen.getSupportFragmentManager().findFragmentByTag("loading");
    }

    /** The service gone, a failed accept and a failed fetch on coming back each close the dialog and say so. */
    @Test
    public void serviceFailuresCloseTheLoadingDialog() {
        // The controller is kept so that the test can later drive the screen through a lifecycle
        // round trip.
        ActivityController<UseAgreementActivity> controller = Robolectric.buildActivity(UseAgreementActivity.class,
                new Intent(app, UseAgreementActivity.class).putExtra("user", user)).setup();
        UseAgreementActivity terms = controller.get();
        waitForPage(terms, "pages/terms.html");
        // The page fetch has already succeeded, so only the accept call meets a stopped service.
        ws.stop();
        accept(terms).performClick();
        failedAndClosed(terms, 1);
        // Coming back to the screen fetches the page again; that fetch also fails, which gives the
        // second toast.
        controller.pause().stop().restart().resume();
        failedAndClosed(terms, 2);
        // Neither failure moves on to the next screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void failedAndClosed(AgreementActivity screen, int toasts) {
        // Waits for the exact toast count and the removed dialog together, so a toast shown before
        // the dialog closes does not pass early.
        TestSupport.waitUntil(() -> ShadowToast.shownToastCount() == toasts && loading(screen) == null);
        assertEquals(app.getString(R.string.wsError), ShadowToast.getTextOfLatestToast());
    }

    /** Recreated while the page is still being fetched, the screen keeps no loading dialog once it arrives. */
    @Test
    public void recreatedDuringTheFetchKeepsNoLoadingDialog() {
        ActivityController<PrivacyAgreementActivity> controller;
        synchronized (ws) { // the stand-in answers each request only once the test lets go of it
            controller = Robolectric.buildActivity(PrivacyAgreementActivity.class,
                    new Intent(app, PrivacyAgreementActivity.class).putExtra("user", user)).setup().recreate();
        }
        // The request is released once the synchronized block ends, so the page arrives in the
        // recreated screen.
        waitForPage(controller.get(), "pages/privacy.html");
        // Runs the main-looper work still queued, such as fragment transactions, before the dialog
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(loading(controller.get()));
    }

    @Test
    public void decliningLogsOutToLogin() {
        UseAgreementActivity terms = open(UseAgreementActivity.class,
                new Intent(app, UseAgreementActivity.class).putExtra("user", user));
        // Going back on the terms screen counts as declining.
        TestSupport.click(terms, R.string.back);

        assertEquals(LoginActivity.class.getName(), TestSupport.nextStartedActivity().getComponent().getClassName());
        // Declining also removes the stored user, so no one is logged in.
        assertNull(new UserHelper(app).readCurrentUser());
    }

    @Test
    public void readOnlyFromRegister() {
        // Built without extras; its privacy info button opens the privacy screen for reading only.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.findViewById(R.id.privacy_info_button).performClick();
        PrivacyAgreementActivity privacy = open(PrivacyAgreementActivity.class, TestSupport.nextStartedActivity());

        waitForPage(privacy, "pages/privacy.html");
        // The button is only hidden (INVISIBLE), not removed from the layout.
        assertEquals(View.INVISIBLE, accept(privacy).getVisibility());
        TestSupport.click(privacy, R.string.back);
        assertTrue(privacy.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(user.id, new UserHelper(app).readCurrentUser().id);
        // Back only finishes the screen: no screen starts, the user stays stored, and no contract
        // is recorded.
        assertTrue(ws.user("ada@example.org").acceptedContracts().isEmpty());
    }

    @Test
    public void guideFromSetupHasNoAcceptStep() {
        // The setup extra opens the guide without a user extra.
        GuideAgreementActivity guide = open(GuideAgreementActivity.class, new Intent(app, GuideAgreementActivity.class)
                .putExtra(GuideAgreementActivity.EXTRA_GUIDE_FROM_SETUP, true));
        // Here the button is GONE, not just hidden as in read-only privacy.
        assertEquals(View.GONE, accept(guide).getVisibility());
        TestSupport.click(guide, R.string.back);
        assertTrue(guide.isFinishing());
        // Leaving the guide from setup keeps the user logged in.
        assertEquals(user.id, new UserHelper(app).readCurrentUser().id);
    }
}
