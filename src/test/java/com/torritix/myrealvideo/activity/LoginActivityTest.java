/*
 * Robolectric tests for the login screen, needing no web service. The screen shows the version
 * label and starts the Register and Sign in screens, and with no active network each button only
 * shows a toast. open() discards the activity started for the permission request, so the next
 * started activity a test reads comes from a button.
 */
package com.torritix.myrealvideo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.torritix.myrealvideo.R;
import com.torritix.myrealvideo.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The login screen shows the version and opens Register and Sign in, but not offline. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private LoginActivity open() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(app).clearNextStartedActivities(); // the permission request
        return login;
    }

    private String next() {
        return TestSupport.nextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void showsVersionThenOpensRegisterAndSignin() {
        LoginActivity login = open();
        // The label shows the exact version text.
        assertEquals("Version 1.5.0", ((TextView) login.findViewById(R.id.version_label)).getText().toString());

        TestSupport.click(login, R.string.login_register);
        assertEquals(RegisterActivity.class.getName(), next());
        // Register keeps login open underneath, while Sign in below finishes it.
        assertFalse(login.isFinishing());

        TestSupport.click(login, R.string.login_signin);
        assertEquals(SigninActivity.class.getName(), next());
        assertTrue(login.isFinishing());
    }

    @Test
    public void withoutNetworkToastsNoConnection() {
        // A null active network info is how the shadow ConnectivityManager reports no connection.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        LoginActivity login = open();

        TestSupport.click(login, R.string.login_register);
        assertEquals(app.getString(R.string.noConnection), ShadowToast.getTextOfLatestToast());
        TestSupport.click(login, R.string.login_signin);
        // One toast for each button press, no screen started, and login stays open.
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }
}
