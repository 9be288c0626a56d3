/*
 * Shows the settings screen: onCreate fills each field from the stored user and two preference
 * files, and save reads the same fields back and writes them to the same places. Numbers pass
 * through text fields via setNumber and getNumber, and the quality spinner maps positions to
 * CamcorderProfile constants through VIDEO_QUALITIES. The notifications list is a fragment pushed
 * on the back stack, which the fragment's onClose callback pops. logout clears the tokens and
 * restarts at LoginActivity in a new task.
 */
package com.torritix.myrealvideo.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.CamcorderProfile;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.torritix.myrealvideo.R;
import com.torritix.myrealvideo.db.UserHelper;
import com.torritix.myrealvideo.fragments.NotificationListFragment;
import com.torritix.myrealvideo.mobileservices.AnalyticsService;
import com.torritix.myrealvideo.mobileservices.CrashReportingService;
import com.torritix.myrealvideo.rest.RetrofitHelper;

/**
 * The logged user's settings, the notifications list, the guide and logout. User settings are
 * stored by UserHelper; upload and countdown settings in "videoRecording", analytics in "userData".
 * A "NOTIFICATION" extra opens the notifications list at once.
 */
public class SetupActivity extends FragmentActivity implements NotificationListFragment.Callback {

    /** CamcorderProfile qualities, in the order of R.array.setup_video_qualities. */
    private static final int[] VIDEO_QUALITIES = {CamcorderProfile.QUALITY_LOW,
            CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_480P,
            CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_1080P};

    /**
     * Read once in onCreate and changed in place by save; when no user is stored it is null, and
     * the user fields are then neither filled nor saved.
     */
    private LoginActivity.User loggedUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        loggedUser = new UserHelper(this).readCurrentUser();
        SharedPreferences recording = getSharedPreferences("videoRecording", MODE_PRIVATE);
        SharedPreferences userData = getSharedPreferences("userData", MODE_PRIVATE);

        // The items' positions must line up with VIDEO_QUALITIES, both for the selection below and
        // for the lookup in save.
        Spinner quality = findViewById(R.id.setup_video_quality);
        quality.setAdapter(ArrayAdapter.createFromResource(this, R.array.setup_video_qualities,
                android.R.layout.simple_spinner_dropdown_item));
        if (loggedUser != null) {
            setNumber(R.id.setup_gps_frequency, loggedUser.gpsFrequency);
            setNumber(R.id.setup_stop_percentage, loggedUser.stopPercentage);
            ((CheckBox) findViewById(R.id.setup_turn_off_display)).setChecked(loggedUser.turnOffDisplay);
            // Looks for the stored quality's position, so QUALITY_720P selects position 3; a value
            // not in the table leaves the spinner on its first item, which save would then store
            // as QUALITY_LOW.
            for (int i = 0; i < VIDEO_QUALITIES.length; i++) {
                if (VIDEO_QUALITIES[i] == loggedUser.videoQuality) {
                    quality.setSelection(i);
                }
            }
        }
        ((CheckBox) findViewById(R.id.setup_mobile_data)).setChecked(recording.getBoolean("mobileData", false));
        // A countdown never saved shows as 0, and analytics shows as on when never saved.
        setNumber(R.id.setup_countdown, recording.getInt("countdownTime", 0));
        ((CheckBox) findViewById(R.id.setup_analytics)).setChecked(userData.getBoolean("analyticsEnabled", true));

        // Only on a fresh start: after a recreation the fragment manager restores the list with
        // its back stack, and adding it again would stack a second copy.
        if (savedInstanceState == null && getIntent().hasExtra("NOTIFICATION")) {
            notifications(null);
        }
    }

    /** A tray notification tapped while this screen is open (single top) shows the list too. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra("NOTIFICATION")) {
            notifications(null);
        }
    }

    public void save(View view) {
        if (loggedUser != null) {
            // An empty or non-numeric field keeps the current value, so "abc" leaves gpsFrequency
            // unchanged.
            loggedUser.gpsFrequency = getNumber(R.id.setup_gps_frequency, loggedUser.gpsFrequency);
            loggedUser.stopPercentage = getNumber(R.id.setup_stop_percentage, loggedUser.stopPercentage);
            loggedUser.turnOffDisplay = ((CheckBox) findViewById(R.id.setup_turn_off_display)).isChecked();
            // The spinner position indexes VIDEO_QUALITIES, so position 3 saves QUALITY_720P.
            loggedUser.videoQuality = VIDEO_QUALITIES[((Spinner) findViewById(R.id.setup_video_quality))
                    .getSelectedItemPosition()];
            new UserHelper(this).updateUser(loggedUser);
        }
        // apply writes in the background; unlike the user fields, an empty countdown field saves 0
        // rather than the previous value.
        getSharedPreferences("videoRecording", MODE_PRIVATE).edit()
                .putBoolean("mobileData", ((CheckBox) findViewById(R.id.setup_mobile_data)).isChecked())
                .putInt("countdownTime", getNumber(R.id.setup_countdown, 0))
                .apply();
        // One checkbox drives the stored flag and both services, so analytics and crash reporting
        // are switched on or off together.
        boolean analytics = ((CheckBox) findViewById(R.id.setup_analytics)).isChecked();
        getSharedPreferences("userData", MODE_PRIVATE).edit()
                .putBoolean("analyticsEnabled", analytics).apply();
        AnalyticsService.getInstance().setEnabled(analytics);
        CrashReportingService.getInstance().setEnabled(analytics);
        Toast.makeText(this, R.string.setup_saved, Toast.LENGTH_SHORT).show();
    }

    public void notifications(View view) {
        // replace swaps whatever setup_container holds for a new list, and addToBackStack lets
        // Back or onClose bring the previous content back.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.setup_container, NotificationListFragment.newInstance(), NotificationListFragment.TAG)
                .addToBackStack(NotificationListFragment.TAG)
                .commit();
    }

    @Override
    public void onClose() {
        // Undoes the transaction added by notifications, which removes the list.
        getSupportFragmentManager().popBackStack();
    }

    public void guide(View view) {
        Intent intent = new Intent(this, GuideAgreementActivity.class);
        intent.putExtra(GuideAgreementActivity.EXTRA_GUIDE_FROM_SETUP, true);
        startActivity(intent);
    }

    public void logout(View view) {
        // The stored user goes to UserHelper.logout before the tokens are cleared.
        if (loggedUser != null) {
            new UserHelper(this).logout(loggedUser);
        }
        // Null tokens remove both stored tokens, so later requests go without Authorization.
        RetrofitHelper.getInstance().saveTokens(null, null);
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK with NEW_TASK drops every activity of the current task, so Back from the
        // login screen cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public void back(View view) {
        finish();
    }

    /**
     * Writes the int as decimal text, the form getNumber parses back.
     */
    private void setNumber(int id, int value) {
        ((EditText) findViewById(id)).setText(String.valueOf(value));
    }

    /** An empty or unreadable field keeps the given value. */
    private int getNumber(int id, int fallback) {
        // Trimmed so that " 15 " still parses as 15.
        String text = ((EditText) findViewById(id)).getText().toString().trim();
        try {
            // An empty field returns the fallback and "30" returns 30; "3.5" or a value beyond int
            // range throws NumberFormatException and also ends with the fallback.
            return TextUtils.isEmpty(text) ? fallback : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
