/*
 * Robolectric tests that drive RegisterActivity against a local web service started fresh for
 * every test. They cover the country spinner filled from the service, and a full registration with
 * a picked profile picture that ends on HomeActivity. They also cover the refusals for a used
 * e-mail, an unreachable profile, missing fields and mismatched passwords. The activity is built
 * and set up in start after the service is running, and the service is stopped in stop, so no
 * account survives from one test to the next. The country and fill helpers put the form into a
 * known state before a test taps the register button through TestSupport.click.
 */
package com.torritix.myrealvideo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torritix.myrealvideo.R;
import com.torritix.myrealvideo.TestSupport;
import com.torritix.myrealvideo.db.UserHelper;
import com.torritix.myrealvideo.rest.models.CountryModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import standin.webservice.User;
import standin.webservice.WebServiceStandIn;

/** Register against the stand-in, from the country list to Home; the form's refusals. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegisterActivityTest {

    /**
     * Used both to fill the form and to look the account up afterwards with ws.user, so the two
     * sides must agree.
     */
    private static final String EMAIL = "grace@example.org";
    private final Application app = RuntimeEnvironment.getApplication();
    private WebServiceStandIn ws;
    /**
     * Kept so a test can pause, stop, restart and resume the same activity instance that register
     * points to.
     */
    private ActivityController<RegisterActivity> controller;
    private RegisterActivity register;

    @Before
    public void start() throws Exception {
        // Started before setup so that the requests the activity makes on its own, such as the
        // country list, reach it.
        ws = TestSupport.startStandIn();
        controller = Robolectric.buildActivity(RegisterActivity.class).setup();
        register = controller.get();
    }

    @After
    public void stop() {
        ws.stop();
    }

    /** Waits for the countries and returns the position of the one with the code. */
    private int country(String code) {
        Spinner spinner = register.findViewById(R.id.countrySpinner);
        // The countries arrive asynchronously; without this wait the loop below would see an empty
        // adapter and throw straight away.
        TestSupport.waitUntil(() -> spinner.getAdapter().getCount() > 0);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (code.equals(((CountryModel) spinner.getAdapter().getItem(i)).getCode())) {
                return i;
            }
        }
        // Failing here rather than returning -1 makes a missing code fail at the lookup instead of
        // at a later setSelection, e.g. country("XX") throws "no country XX".
        throw new AssertionError("no country " + code);
    }

    /**
     * Fills every required text field and clicks the terms and privacy texts, but sets no country
     * and no newsletter; callers add those when a test needs them.
     */
    private void fill(String email, String password, String repeated) {
        ((EditText) register.findViewById(R.id.register_name)).setText("Grace");
        ((EditText) register.findViewById(R.id.register_surname)).setText("Hopper");
        ((EditText) register.findViewById(R.id.register_email)).setText(email);
        ((EditText) register.findViewById(R.id.register_password)).setText(password);
        ((EditText) register.findViewById(R.id.register_repassword)).setText(repeated);
        // These two clicks are what record the agreements: the registered account later lists
        // PRIVACY and TERMS_AND_CONDITIONS.
        register.findViewById(R.id.eula_text).performClick();
        register.findViewById(R.id.privacy_text).performClick();
    }

    @Test
    public void countriesFromTheServiceAreShown() {
        Spinner spinner = register.findViewById(R.id.countrySpinner);
        int italy = country("IT");
        // More than 200 entries shows that the service's whole list was loaded, not a short
        // fallback.
        assertTrue(spinner.getAdapter().getCount() > 200);
        TextView row = (TextView) spinner.getAdapter().getView(italy, null, spinner);
        // The row text is the country name followed by its code in parentheses.
        assertEquals("Italy (IT)", row.getText().toString());
    }

    @Test
    public void registersWithPictureAndLandsOnHome() throws Exception {
        ((Spinner) register.findViewById(R.id.countrySpinner)).setSelection(country("IT"));
        fill(EMAIL, "secret", "secret");
        // Clicking this text is what makes account.newsletter() true at the end of the test.
        register.findViewById(R.id.newsletter_text).performClick();

        // Granted before the tap so that the tap opens the picker chooser checked on the next
        // lines.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        register.findViewById(R.id.register_profile_image).performClick();
        // The chooser was started for a result; its intent is handed back to receiveResult below
        // so the result matches this request.
        ShadowActivity.IntentForResult chooser = shadowOf(register).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // Cleared so the next started activity read after registering is HomeActivity and not the
        // chooser.
        shadowOf(app).clearNextStartedActivities();
        controller.pause().stop(); // the picker covers the form, and returns to it with the result
        // A 64 x 48 PNG filled with red: a solid colour lets the upload be recognised by its
        // centre pixel whatever scaling it goes through.
        File picture = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.RED);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Restarted before the result is delivered and resumed after it, the lifecycle order the
        // activity sees when a picker returns.
        controller.restart();
        // the gallery's answer: the picture's URI, and an extra as some galleries add
        shadowOf(register).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)).putExtra(Intent.EXTRA_LOCAL_ONLY, true));
        controller.resume();
        // Once a picture is set, the camera hint over the image is hidden.
        assertEquals(View.INVISIBLE, register.findViewById(R.id.register_profile_image_camera).getVisibility());
        ImageView shown = register.findViewById(R.id.register_profile_image);
        // The picture is loaded into the view asynchronously, so the test waits for a drawable.
        TestSupport.waitUntil(() -> shown.getDrawable() != null);

        TestSupport.click(register, R.string.login_register);
        Intent home = TestSupport.nextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Registering both launches Home and finishes the form.
        assertTrue(register.isFinishing());

        User account = ws.user(EMAIL);
        assertEquals("IT", account.countryCode());
        // The service holds the uploaded bytes; decoding them and testing red above 200 and green
        // below 50 allows for recompression while still proving it is the red picture.
        Bitmap uploaded = BitmapFactory.decodeByteArray(account.image(), 0, account.image().length);
        int pixel = uploaded.getPixel(uploaded.getWidth() / 2, uploaded.getHeight() / 2);
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 50);
        // Sorted so the order in which the app sends the contracts does not matter.
        assertEquals(List.of("PRIVACY", "TERMS_AND_CONDITIONS"), account.acceptedContracts().stream().sorted().toList());
        assertTrue(account.newsletter());
        // The account is also kept locally as the current user, with the service's id and the
        // e-mail as the username.
        LoginActivity.User stored = new UserHelper(app).readCurrentUser();
        assertEquals(account.id(), stored.id);
        assertEquals(EMAIL, stored.username);
    }

    @Test
    public void usedEmailIsRefused() {
        // An account with the same e-mail already exists, under another password, so the service
        // refuses the registration.
        ws.addUser(EMAIL, "other", "Grace", "Hopper");
        fill(EMAIL, "secret", "secret");
        TestSupport.click(register, R.string.login_register);

        // The refusal toast only appears once the service has answered, hence the wait.
        TestSupport.waitUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(app.getString(R.string.register_email_already_used), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        // A refused registration starts nothing and stores no local user.
        assertNull(new UserHelper(app).readCurrentUser());
    }

    /** The profile unreachable once the account is made: the dialog closes and a refusal shows. */
    @Test
    public void profileFailureClosesTheDialog() throws InterruptedException {
        // Only waits for the country list to load; the returned position is not used and no
        // country is selected.
        country("IT");
        fill(EMAIL, "secret", "secret");
        synchronized (ws) { // the stand-in makes the account once the dialog shows
            TestSupport.click(register, R.string.login_register);
            // Idling inside the lock runs the click's main-thread work, including showing the
            // dialog, before the service can answer.
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = 0; shadowOf(Looper.getMainLooper()).isIdle(); i++) { // until the account is back, not yet handled
            // The loop polls every 10 ms while the main looper is idle and gives up after 1500
            // rounds, about 15 s; it ends when a message has been posted but not yet run.
            assertTrue(i < 1500);
            Thread.sleep(10);
        }
        // With the service stopped at this point, the request that follows the created account
        // fails.
        ws.stop();
        TestSupport.waitUntil(() -> register.getSupportFragmentManager().findFragmentByTag("loading") == null);
        // Exactly one toast shows, the refusal; no success message comes before it.
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Left while registering, the form comes back without the loading dialog. */
    @Test
    public void stoppedWhileRegisteringComesBackUsable() {
        fill(EMAIL, "secret", "secret");
        synchronized (ws) { // the stand-in answers once the form is left
            TestSupport.click(register, R.string.login_register);
            // Stopped while still holding the lock, so the service's answer can only arrive after
            // the form has been left.
            controller.pause().stop();
        }
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // After coming back and idling, no fragment tagged "loading" remains, so the dialog is not
        // left stuck over the form.
        assertNull(register.getSupportFragmentManager().findFragmentByTag("loading"));
    }

    @Test
    public void missingFieldsAreListed() {
        // Nothing was filled in, so the message lists all six required items in form order; the
        // country is not among them.
        TestSupport.click(register, R.string.login_register);
        assertEquals("Please fill in the required fields:\nName, Surname, E-mail, Password, Terms of use, Privacy policy",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void passwordsMustMatch() {
        // The two passwords differ only in letter case, so the comparison is case sensitive.
        fill(EMAIL, "secret", "secreT");
        TestSupport.click(register, R.string.login_register);
        assertEquals(app.getString(R.string.register_password_mismatch), ShadowToast.getTextOfLatestToast());
        // No account exists afterwards, so the mismatch is caught before anything is sent.
        assertNull(ws.user(EMAIL));
    }
}
