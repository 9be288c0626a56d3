package com.torritix.myrealvideo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.torritix.myrealvideo.R;
import com.torritix.myrealvideo.TestSupport;
import com.torritix.myrealvideo.db.UserHelper;
import com.torritix.myrealvideo.fragments.SmallNotificationFragment;
import com.torritix.myrealvideo.mobileservices.MessagingService;
import com.torritix.myrealvideo.rest.RetrofitHelper;
import com.torritix.myrealvideo.util.NotificationManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.webservice.WebServiceStandIn;

/** The handbook on first display, the contract check, and the buttons to the other screens. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The local user database, used to store a test user and to read back the flags the screen
     * writes.
     */
    private final UserHelper users = new UserHelper(app);
    private WebServiceStandIn ws;

    @Before
    public void start() throws Exception {
        ws = TestSupport.startStandIn();
    }

    @After
    public void stop() {
        ws.stop();
    }

    /**
     * Each call builds a new screen; the handbook test calls it twice to check a second display.
     */
    private HomeActivity open() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private String next() {
        return TestSupport.nextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void handbookOnFirstDisplayUntilOk() {
        LoginActivity.User user = new LoginActivity.User();
        user.id = ws.addUser("ada@example.org", "secret", "Ada", "Lovelace").id();
        ws.acceptContracts(user.id);
        RetrofitHelper.getInstance().saveTokens(ws.accessToken(user.id), "refresh");
        user.username = "ada@example.org";
        user.loggedUser = true;
        user.agreementAccepted = true;
        users.createUser(user);

        HomeActivity home = open();
        assertEquals(View.VISIBLE, home.findViewById(R.id.handbook).getVisibility());
        // The handbook pager holds five pages, and the indicator holds one dot for each.
        assertEquals(5, ((ViewPager) home.findViewById(R.id.handbook_pager)).getAdapter().getCount());
        assertEquals(5, ((LinearLayout) home.findViewById(R.id.handbook_page_indicator)).getChildCount());
        home.findViewById(R.id.handbook_ok).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.handbook).getVisibility());
        // Pressing OK hides the overlay and stores handbookSeen on the current user.
        assertTrue(users.readCurrentUser().handbookSeen);
        // The handbook button opens the overlay again, and the indicator is rebuilt with five
        // dots.
        TestSupport.click(home, R.string.home_handbook);
        LinearLayout dots = home.findViewById(R.id.handbook_page_indicator);
        assertEquals(5, dots.getChildCount());
        // The first dot is drawn from the small white indicator drawable.
        assertEquals(R.drawable.ic_small_white_vp_indicator,
                shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
        // A second home screen reads the stored handbookSeen flag and keeps the overlay hidden.
        assertEquals(View.GONE, open().findViewById(R.id.handbook).getVisibility());
    }

    @Test
    public void contractCheckOpensTheAgreementThenDecliningLogsOut() {
        TestSupport.signIn(ws);
        open();
        Intent terms = TestSupport.nextStartedActivity();
        assertEquals(UseAgreementActivity.class.getName(), terms.getComponent().getClassName());

        UseAgreementActivity agreement = Robolectric.buildActivity(UseAgreementActivity.class, terms).setup().get();
        // Declining on the terms screen logs out and leads to the login screen.
        TestSupport.click(agreement, R.string.back);
        assertEquals(LoginActivity.class.getName(), next());
        assertNull(users.readCurrentUser());
    }

    @Test
    public void buttonsOpenRecordPathsAndSetup() {
        // signIn returns the new user id, whose contracts are then accepted so the check passes.
        ws.acceptContracts(TestSupport.signIn(ws));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HomeActivity home = open();
        assertEquals(View.GONE, home.findViewById(R.id.handbook).getVisibility());

        TestSupport.click(home, R.string.home_record);
        assertEquals(VideoActivity.class.getName(), next());
        TestSupport.click(home, R.string.home_paths);
        assertEquals(PathActivity.class.getName(), next());
        TestSupport.click(home, R.string.home_setup);
        assertEquals(SetupActivity.class.getName(), next());
        // Starting the other screens leaves home running.
        assertFalse(home.isFinishing());
    }

    @Test
    public void bannersHideOnTimeAndBackThenLeavesHome() {
        ws.acceptContracts(TestSupport.signIn(ws));
        HomeActivity home = open();
        Intent banner = new Intent(MessagingService.ACTION_SHOW_NOTIFICATION)
                .putExtra(MessagingService.EXTRA_NOTIFICATION, new NotificationManager.Notification());
        LocalBroadcastManager.getInstance(app).sendBroadcast(banner);
        // One second later, the first banner fragment is found by its tag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Fragment first = home.getSupportFragmentManager().findFragmentByTag(SmallNotificationFragment.TAG);
        LocalBroadcastManager.getInstance(app).sendBroadcast(banner);
        // 2.5 s after the second broadcast, 3.5 s after the first, the first banner is no longer
        // attached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertFalse(first.isAdded());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one more second, no banner is left on the back stack.
        assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());

        // With no banner on the back stack, back finishes home itself.
        home.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isAdded());
        assertTrue(home.isFinishing());
    }
}
