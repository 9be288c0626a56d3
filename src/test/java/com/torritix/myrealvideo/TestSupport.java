package com.torritix.myrealvideo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.torritix.myrealvideo.activity.LoginActivity;
import com.torritix.myrealvideo.db.UserHelper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Shared steps of the tests: waiting for background work, and a stored user. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity the app starts, waiting for it. */
    public static Intent nextStartedActivity() {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Stores a logged-in user with the agreements accepted and the handbook seen, as after a sign in. */
    public static LoginActivity.User storeLoggedUser(long id, String email) {
        LoginActivity.User user = new LoginActivity.User();
        user.id = id;
        user.username = email;
        user.firstName = "Ada";
        user.lastName = "Lovelace";
        user.loggedUser = true;
        user.agreementAccepted = true;
        UserHelper helper = new UserHelper(RuntimeEnvironment.getApplication());
        helper.createUser(user);
        helper.handbookSeen(user);
        user.handbookSeen = true;
        return user;
    }
}
