/*
 * Records a route video from a back-facing camera while writing each GPS fix as a row in a
 * comma-separated data file named by the same timestamp, then saves the route to the local
 * database and offers playback or upload. onCreate binds the upload service and starts a
 * permission chain (audio and camera, then storage, then location, which starts location updates).
 * onStart builds the camera preview and the record button handler, whose background thread runs a
 * delay and countdown, prepares the MediaRecorder, checks the battery and starts recording with a
 * one-second counter refresh on the main handler. While recording, onLocationChanged accumulates
 * distance, feeds the elevation chart, appends data rows and rearms a GPS timeout, and an
 * orientation listener raises an alert when the device leaves landscape. mTimestamp ties the
 * video, data and frame files and the database id together: pausing keeps it, while saving or
 * discarding the route resets it to -1.
 */
package com.torritix.myrealvideo.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myrealvideo.R;
import com.torritix.myrealvideo.db.UserHelper;
import com.torritix.myrealvideo.db.VideoHelper;
import com.torritix.myrealvideo.fragments.SavePathFragment;
import com.torritix.myrealvideo.fragments.SmallNotificationFragment;
import com.torritix.myrealvideo.mobileservices.CrashReportingService;
import com.torritix.myrealvideo.mobileservices.LocationService;
import com.torritix.myrealvideo.util.BatteryCheck;
import com.torritix.myrealvideo.util.Constants;
import com.torritix.myrealvideo.util.NotificationManager;
import com.torritix.myrealvideo.util.Utils;
import com.torritix.myrealvideo.util.VideoPlayer;
import com.torritix.myrealvideo.util.VideoUploader;
import com.torritix.myrealvideo.view.CameraPreview;
import com.torritix.myrealvideo.view.ElevationChartView;
import com.torritix.myrealvideo.view.PieTimer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the location listener and as the callback of the save dialog fragment; a static
 * reference exposes the live activity from onCreate until onDestroy.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class VideoActivity extends FragmentActivity implements LocationService.Listener, SavePathFragment.Callback {

    // Consecutive out-of-range orientation readings tolerated while recording: readings 1 to 10
    // only raise the counter, and the 11th in a row counts as a rotation.
    private static final int ORIENTATION_SLACK_MAX = 10;
    // Delay after the latest GPS fix before the "GPS lost" alert appears; each fix cancels the
    // pending timeout and schedules a new one.
    private static final long INTERVAL_GPS_TIMEOUT = 180_000L; //3 mins
    // Reason codes for showInterruptionAlert; any other value shows the generic error message.
    private static final int INTERRUPTION_REASON_ROTATION = 0;
    private static final int INTERRUPTION_REASON_NO_GPS_DATA = 1;
    // Request codes that onRequestPermissionsResult matches to continue the permission chain at
    // the right step.
    public static final int REQUEST_PERMISSION_CAMERA = 1001;
    public static final int REQUEST_PERMISSION_LOCATION = 1002;
    public static final int REQUEST_PERMISSION_STORAGE = 1003;
    /**
     * System camera.
     */
    private Camera mCamera;
    /**
     * Preview use to display camera image.
     */
    private CameraPreview mPreview;
    /**
     * Recorder used to generate video
     */
    private MediaRecorder mMediaRecorder;

    // Set true only after MediaRecorder.start succeeded on the delay thread; it is also read by
    // the update timer thread, saved in the instance state and restored in onCreate so onStart can
    // rebuild the recording UI.
    public boolean isRecording = false;
    // Wall-clock start of the running segment, or 0 when no segment runs, so updateCounters adds
    // time only for a live segment.
    private long recordingStart = 0;
    // Sum of finished segments of the current route; with a finished 30 s segment and a running
    // one 20 s old, the counter shows 00:50.
    private long elapsedTime = 0;
    // Shared by the video, data and frame file names and the database id; -1 means no route is in
    // progress.
    private long mTimestamp = -1;
    // Partial wake lock held while recording; released and cleared in stopRecording.
    private PowerManager.WakeLock screenWakeLock = null;
    // Opened in append mode by getOutputMediaFile and closed by stopRecording; onLocationChanged
    // writes one row per fix through it.
    private FileWriter gpsFileWriter;
    // Rows written to the data file for this route; savePath treats fewer than 10 as a route that
    // cannot be saved outside development builds.
    private int gpsDataCounter = 0;
    // Cumulative route length in meters, summed from distances between consecutive fixes.
    private float distance = 0; //meters
    // First and latest fix of the route; both are set in the same branch of onLocationChanged and
    // cleared together, so stopLocation is non-null whenever startLocation is.
    private Location startLocation = null, stopLocation = null;
    // Distance and altitude samples of the route, passed whole to the chart after each fix and
    // cleared when a new route starts.
    private final List<ElevationChartView.ChartPoint> chartPoints = new ArrayList<>();
    // Previous fix used for distance increments; cleared on stop so the gap across a pause is
    // never added to the distance.
    private Location lastLocation;
    // hasRotated is true only while a rotation is being handled; hasRotatedAtLeastOnce stays true
    // and selects the rotation message when savePath refuses the route.
    private boolean hasRotated = false;
    private boolean hasRotatedAtLeastOnce = false;

    /**
     * Position of video file on SDCARD
     */
    private File mVideo;

    /**
     * Timer for updating video data shown on screen (in this case, only elapsed time)
     */
    private Timer timer;

    /* UI Data */
    private boolean lockedRec = false;
    // Recording profile chosen in onStart; its frame size, rate, bit rate and codec configure both
    // the preview size and the recorder.
    private CamcorderProfile profile;
    // Created once on the first updateCounters call and never refreshed, so its free space is the
    // figure read at creation; consumed bytes are estimated separately.
    private StatFs stat = null;
    private BatteryCheck batteryCheck;

    // Landscape side (90 or 270) that recording started in, or -1 before the first accepted
    // reading; a 180° flip is measured against it.
    private int orientationGuide = -1;
    // Preview-time listener that picks between normal and reversed landscape; enabled when not
    // recording and disabled when a recording starts.
    private OrientationEventListener orientationEventListener;
    private OrientationEventListener recordingOrientationListener;
    // Orientation (0 or 180) last applied by createCameraAndPreview; used as the recorder
    // orientation hint and to lock the screen orientation during recording.
    private int cameraOrientation;
    // True while the preview is in reversed landscape; the record button then only shows a hint
    // and does not start.
    private boolean wrongStartingOrientation;
    // Consecutive out-of-range readings counted against ORIENTATION_SLACK_MAX; reset by any
    // accepted reading and after each alert.
    private int orientationSlackCounter;
    // Binder of the upload service while bound; null before connection and after disconnection.
    private VideoUploader.LocalBinder uploadServiceBinder;

    //Gps not received timeout, user is warned with an interruption alert
    private final Handler gpsTimeoutHandler = new GpsTimeoutHanlder(Looper.getMainLooper(), this);
    // Set while an interruption alert is on screen so the orientation listener and the GPS timeout
    // do not stack more dialogs; either button clears it.
    private boolean showingInterruptionAlert;
    private View chartContainer;
    private ElevationChartView elevationChart;
    // Last computed recording duration in ms; written as whole seconds in each data row and used
    // to estimate the bytes already recorded.
    private long counterTime;
    // Current user read in onCreate; supplies video quality, display dimming, battery stop
    // percentage, GPS frequency and the id stored with saved videos.
    private LoginActivity.User loggedUser;
    private final LocationService locationServices = new LocationService();
    // Camera id picked by selectCamera; -1 until a back camera is chosen.
    private int mSelectedCameraId = -1;
    private ObjectAnimator recordingBlinkAnimator;
    // Main-thread handler: receives the timer's refresh messages and runs posted countdown text
    // updates and overlay hide runnables.
    Handler mHandler;

    // Keeps the binder only when it is the upload service's LocalBinder; any other binder leaves
    // the field unchanged.
    private final ServiceConnection uploadServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof VideoUploader.LocalBinder) {
                uploadServiceBinder = (VideoUploader.LocalBinder) binder;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            uploadServiceBinder = null;
        }
    };
    // Seconds left in the start delay, decremented by the countdown timer thread and clamped at 0.
    int firstCountdownSeconds;
    private ValueAnimator countdownAnimator;
    // Most recent overlay-hide runnable posted by showMessage; only this one can be cancelled by
    // closeCountdown.
    private Runnable hideMessageOverlayRunnable;
    private Timer countdownTimer;
    // Background thread that runs the delay, the countdown and the recorder start; interrupted by
    // onStop, savePath and closeCountdown.
    private Thread delayStart;
    // Registered for the local "SHOW_NOTIFICATION" broadcast between onResume and onPause; shows
    // the notification in a small fragment whose tap opens SetupActivity with the same
    // notification.
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager.Notification notification =
                    intent.getParcelableExtra("NOTIFICATION");
            SmallNotificationFragment snf = SmallNotificationFragment.newInstance(notification);
            snf.setOnClickListener((view) -> {
                // Leaving for setup is refused while recording so a running recording is not
                // interrupted by a tap.
                if (!isRecording) {
                    Intent startSetup = new Intent(VideoActivity.this, SetupActivity.class);
                    startSetup.putExtra("NOTIFICATION", notification);
                    startActivity(startSetup);
                }
            });
            snf.show(getSupportFragmentManager());
        }
    };
    // Set by onUserLeaveHint and onBackPressed; onStop uses it to tell a user leaving the screen
    // apart from other stops, then clears it.
    boolean userHint = false;
    // Set when onStop discarded a recording because the user left; the next onResume shows a
    // message once and clears it.
    boolean stoppedOnUserHint = false;

    // Set when the save flow was started by back, so the confirm or cancel callback leaves the
    // screen after finishing.
    private boolean saveOnBackPressed = false;

    private static VideoActivity instance = null;

    // Resets the recording indicator and the altitude, velocity and distance readouts to
    // placeholders before any fix arrives.
    private void setFonts() {
        findViewById(R.id.video_recording).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.video_altitude_value)).setText("-- m");
        ((TextView) findViewById(R.id.video_velocity_value)).setText("-- Km/h");
        ((TextView) findViewById(R.id.video_distance_value)).setText("-- Km");
    }

    // Runs on the main thread, once per second while recording through mHandler and directly after
    // state changes; refreshes the elapsed timer, free storage and remaining recording time, and
    // ends the recording when free storage drops to 50 MB or less.
    public void updateCounters() {

        Runtime.getRuntime().gc();
        if (stat == null) {
            stat = new StatFs(Utils.getSdStoragePath(this).getPath());
        }

        // counterTime is recomputed only while recording; otherwise the last value stays for the
        // storage estimate below.
        if (isRecording) {
            counterTime = elapsedTime;
            if (recordingStart != 0) {
                counterTime += System.currentTimeMillis() - recordingStart;
            }
            SimpleDateFormat df;
            // Above one hour the hours field is shown: 3,725,000 ms shows "01:02:05", while
            // 125,000 ms shows "02:05".
            if (counterTime > 3_600_000L) {
                df = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            } else {
                df = new SimpleDateFormat("mm:ss", Locale.getDefault());
            }
            // GMT keeps the duration from being shifted by the local time zone offset when
            // formatted as a date.
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date d = new Date(counterTime);
            String s = df.format(d);
            ((TextView) findViewById(R.id.video_timer)).setText(s);
        }

        long bytesAvailable = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        long consumedBytes = 0;
        long timeAvailable = 0;

        if (profile != null) {
            // Bytes recorded so far are estimated from seconds times bit rate / 8: at 12,000,000
            // bit/s, 60 s gives 90,000,000 bytes; timeAvailable is remaining seconds, free bytes
            // divided by bytes per second.
            consumedBytes = (counterTime / 1000) * profile.videoBitRate / 8;
            timeAvailable = bytesAvailable / (profile.videoBitRate / 8);
        }
        long mega = bytesAvailable - consumedBytes;

        // At 1 GB or more, shows GB truncated to two decimals (2,345,678,901 bytes gives 2.34 GB);
        // below, whole MB (456,789,000 bytes gives 456 MB).
        if (mega >= 1_000_000_000) {
            double giga = (int) ((mega * 1.0 / 1_000_000_000) * 100) / 100.0;
            ((TextView) findViewById(R.id.video_memory_available_value))
                    .setText(String.format(Locale.getDefault(), "%s GB", giga));
        } else {
            int mMega = (int) mega / 1_000_000;
            ((TextView) findViewById(R.id.video_memory_available_value))
                    .setText(String.format(Locale.getDefault(), "%d MB", mMega));
        }

        // timeAvailable stays 0 without a profile, which shows "-".
        if (timeAvailable > 0) {
            String time = Utils.formatRemainingTime(timeAvailable);
            ((TextView) findViewById(R.id.video_time_available_value)).setText(time);
        } else {
            ((TextView) findViewById(R.id.video_time_available_value)).setText("-");
        }

        // Check if available storage still exceeds the minimun required
        if (mega <= 50_000_000L && isRecording) {
            // resetRecording stops the recorder and deletes the route's data and frame files, so
            // the route is not kept.
            resetRecording();
            showMessage(getString(R.string.video_stop_rec_low_battery), 10);
        }
    }

    // Builds the recorder in the order MediaRecorder requires: camera, source, output format,
    // encoder settings, output file, preview surface, hint, then prepare. Returns false after
    // releasing the recorder when prepare fails; on true the recorder is prepared and the camera
    // stays unlocked for it. Runs on the delay thread.
    private boolean prepareVideoRecorder() {

        mMediaRecorder = new MediaRecorder();

        // Step 1: Unlock and set camera to MediaRecorder
        mCamera.unlock();
        mMediaRecorder.setCamera(mCamera);

        // Step 2: Set sources
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Step 3: Apply the CamcorderProfile settings
        Utils.debug("Camcorder profile data: " + profile.quality + " " + profile.fileFormat + " " +
                profile.videoFrameRate + " " + profile.videoFrameWidth + " " +
                profile.videoFrameHeight + " " + profile.videoBitRate + " " + profile.videoCodec +
                " ");

        //Overriding default settings
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // Values come from profile, which onStart may have lowered to QUALITY_LOW when the chosen
        // frame size is not enabled.
        mMediaRecorder.setVideoFrameRate(profile.videoFrameRate);
        mMediaRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
        mMediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
        mMediaRecorder.setVideoEncoder(profile.videoCodec);

        // Step 4: Set output file
        mMediaRecorder.setOutputFile(getOutputMediaFile().toString());

        // Step 5: Set the preview output
        mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());

        // Uses the 0 or 180 chosen during preview so reversed-landscape recordings play upright.
        mMediaRecorder.setOrientationHint(cameraOrientation);
        // Step 6: Prepare configured MediaRecorder
        try {
            mMediaRecorder.prepare();
        } catch (IllegalStateException e) {
            Utils.debug("IllegalStateException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        } catch (IOException e) {
            Utils.debug("IOException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        }

        // Recorder errors are only logged and reported; recording state is left as is.
        mMediaRecorder.setOnErrorListener((mr, what, extra) -> {
            Utils.error("Mediarecorder ERROR " + mr + " " + what + " " + extra);
            CrashReportingService.getInstance().log("Mediarecorder ERROR " + mr + " " + what + " " +
                    extra);
        });

        return true;
    }

    // Marks that the user is leaving the screen so onStop can discard an active recording.
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        userHint = true;
    }

    /**
     * Get the path where the video will be stored
     *
     * @return the path as a file name
     */
    private File getOutputMediaFile() {
        // One timestamp names the video, data and frame files and becomes the database id. It is
        // kept across pauses and reset to -1 when the path is saved or discarded. A new path starts
        // with no distance, start and stop location or elevation chart points.
        if (mTimestamp == -1) {
            mTimestamp = System.currentTimeMillis();
            distance = 0;
            startLocation = stopLocation = null;
            chartPoints.clear();
        }

        // Video and data file paths both derive from mTimestamp, so pausing and restarting a route
        // keeps using the same files.
        mVideo = Utils.getVideoFile(this, mTimestamp);
        File data = Utils.getVideoDataFile(this, mTimestamp);
        try {
            // The header is written only when the data file is new; a resumed route appends rows
            // below its existing header.
            boolean newFile = !data.exists();
            gpsFileWriter = new FileWriter(data, true);
            if (newFile) {
                //Debug and version info
                gpsFileWriter.write("#" + Build.MANUFACTURER + " " + Build.MODEL + " - ");
                String version = "unavailable";
                try {
                    PackageInfo p = getPackageManager().getPackageInfo(getPackageName(),
                            PackageManager.GET_META_DATA);
                    version = p.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                }
                gpsFileWriter.write("Version " + version);
                // The header records the profile frame rate with a fixed ".00" fraction, followed
                // by the column names of each data row.
                gpsFileWriter.write(" @" + profile.videoFrameRate + ".00\n");
                gpsFileWriter.write("Longitude,Latitude,Speed,Distance,Altitude,Averaged Alitude," +
                        "Horizontal Quality,Vertical Quality,Time\n");
                gpsDataCounter = 0;
            }
        } catch (IOException e) {
            Utils.error(e);
            CrashReportingService.getInstance().log(e.getMessage());
        }

        return mVideo;
    }

    // Returns null before onCreate and after onDestroy.
    public static VideoActivity getInstance() {
        return instance;
    }

    // Sets up services, the refresh handler and the chart views, then starts the permission chain;
    // the camera preview itself is built in onStart and after the camera permission result.
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        VideoActivity.instance = this;

        setContentView(R.layout.activity_video);

        Intent startServiceIntent = VideoUploader.getIntent(this);
        // Binding only keeps the service's binder; uploads are started separately through
        // startService in startUploadVideo.
        bindService(startServiceIntent, uploadServiceConnection, Context.BIND_ABOVE_CLIENT);

        locationServices.setListener(this);

        this.loggedUser = (new UserHelper(this)).readCurrentUser();

        // Handles only messages carrying the "refresh" key, which startUpdateTimer sends each
        // second while recording.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Bundle params = msg.getData();
                if (params.containsKey("refresh")) {
                    updateCounters();
                }
            }
        };

        // The chart views are looked up after setContentView, which has created them.
        prepareAltitudeChart();

        checkRecordingPermissions();

        // Restoring isRecording makes onStart take its resume branch instead of building a fresh
        // record button handler.
        if (savedInstanceState != null) {
            isRecording = savedInstanceState.getBoolean("isRecording");
        } else {
            System.out.println("saveInstanceState == null");
        }


    }

    // First step of the permission chain: requests any missing audio or camera permission; with
    // both already granted it goes straight to storage, otherwise onRequestPermissionsResult
    // continues the chain.
    private void checkRecordingPermissions() {

        String[] permissions = {
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA,
        };
        List<String> check = new ArrayList<>();
        for (String s : permissions) {
            if (ActivityCompat.checkSelfPermission(this, s) !=
                    PackageManager.PERMISSION_GRANTED) {
                check.add(s);
            }
        }
        if (check.size() > 0) {
            String[] param = check.toArray(new String[0]);
            ActivityCompat.requestPermissions(this, param,
                    REQUEST_PERMISSION_CAMERA);
        } else {
            checkStoragePermissions();
        }
    }

    // Read permission is always checked; write permission only up to Android 9 (P). With nothing
    // missing, the chain moves on to location.
    private void checkStoragePermissions() {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        List<String> check = new ArrayList<>();
        for (String p : permissions) {
            if (ActivityCompat.checkSelfPermission(this, p) !=
                    PackageManager.PERMISSION_GRANTED) {
                check.add(p);
            }
        }
        if (check.size() > 0) {
            String[] param = check.toArray(new String[0]);
            ActivityCompat.requestPermissions(this, param,
                    REQUEST_PERMISSION_STORAGE);
        } else {
            checkLocationPermissions();
        }

    }

    // Unbinds the upload service, stops location updates and clears the static instance.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(uploadServiceConnection);
        locationServices.stop();
        VideoActivity.instance = null;
    }

    // Full stop: in addition to ending the segment, restores the indicators and preview
    // orientation handling.
    public void stopRecording() {
        stopRecording(false);
    }

    // 0 darkens the window; BRIGHTNESS_OVERRIDE_NONE returns to the system brightness.
    private void setScreenBrightness(float brightness) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = brightness;
        window.setAttributes(lp);
    }

    // Ends the current segment: unregisters the battery receiver, stops and releases the recorder
    // and closes the data file. Without forPause it also resets the indicators, re-enables the
    // preview orientation listener and disables the recording one. It cancels timer
    // unconditionally, so it expects startUpdateTimer to have run; mTimestamp is kept so the route
    // can continue.
    public void stopRecording(boolean forPause) {
        // stop recording
        try {
            // All release steps share this try, so an exception from one of them skips the
            // remaining steps in this block.
            unregisterReceiver(batteryCheck);

            if (mMediaRecorder != null) {
                // stop() throws a RuntimeException if no data was recorded; it is caught here so
                // the recorder is still released and the GPS file closed.
                try {
                    mMediaRecorder.stop();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }

            releaseMediaRecorder();
            if (gpsFileWriter != null) {
                gpsFileWriter.close();
            }

            gpsFileWriter = null;

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Restore camera orientation
        if (!forPause) {
            stopBlinkingRecording();
            findViewById(R.id.video_recording).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.video_altitude_value)).setText("-- m");
            ((TextView) findViewById(R.id.video_velocity_value)).setText("-- Km/h");
            ((TextView) findViewById(R.id.video_distance_value)).setText("-- Km");
            orientationEventListener.enable();

            // Returns to plain landscape, replacing the reversed lock a 180 recording may have
            // set.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            recordingOrientationListener.disable();
        }

        isRecording = false;

        findViewById(R.id.video_goal_button).setVisibility(View.GONE);

        timer.cancel();
        timer = null;

        TextView titler = findViewById(R.id.video_timer);
        titler.setText(null);
        lockedRec = false;
        if (screenWakeLock != null) {
            if (screenWakeLock.isHeld()) {
                screenWakeLock.release();
            }
            screenWakeLock = null;
        }
        // Adds the finished segment: started at 10,000 ms and stopped at 40,000 ms adds 30,000 ms;
        // recordingStart returns to 0 so updateCounters stops adding live time.
        elapsedTime += System.currentTimeMillis() - recordingStart;
        recordingStart = 0;
        // The next fix after a restart starts a new distance segment instead of bridging the
        // pause.
        lastLocation = null;
        findViewById(R.id.altitude_chart_button).setVisibility(View.GONE);
    }

    // Without a running recording it builds the preview orientation listener, the profile and the
    // record button handler; with one (restored state), it rebuilds the recording UI, timer,
    // battery receiver and wake lock. In both cases it then recreates the camera preview.
    @Override
    protected void onStart() {

        super.onStart();

        //give 0.25 seconds for resources to be released
        try {
            // Blocks the main thread for 250 ms before reopening the camera.
            Thread.sleep(250);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        if (!isRecording) {
            // Picks normal (0) or reversed (180) landscape with hysteresis and recreates the
            // camera when the choice changes.
            orientationEventListener = new OrientationEventListener(this) {
                public void onOrientationChanged(int orientation) {

                    int rotation = ((WindowManager) getSystemService(WINDOW_SERVICE))
                            .getDefaultDisplay().getRotation();
                    // With the display at rotation 0 or 180, readings are shifted by 270° (a
                    // reading of 90 becomes 0) so both display states use the same scale.
                    if ((rotation % 2) == 0) {
                        orientation = (orientation + 270) % 360;
                    }
                    int targetOrientation;
                    // At 0 the camera switches to 180 only for readings in (45, 135), e.g. 100; at
                    // 180 it returns to 0 only for readings in (225, 315), e.g. 270, so a reading
                    // of 200 keeps 180.
                    if (cameraOrientation == 0) {
                        //Allowed 0 (landscape) and 180 (reversed landscape)
                        targetOrientation = orientation <= 45 || orientation >= 135 ? 0 : 180;
                    }
                    else {
                        //Back to 0 (landscape) only within the opposite range
                        targetOrientation = orientation > 225 && orientation < 315 ? 0 : 180;
                    }

                    if (cameraOrientation != targetOrientation) {
                        createCameraAndPreview(targetOrientation);
                        System.out.println("Not needed any more, orientation was locked");
                        if (targetOrientation == 180)
                            wrongStartingOrientation = true;
                        else if (targetOrientation == 0)
                            wrongStartingOrientation = false;
                    }
                }
            };
            orientationEventListener.enable();
            setFonts();
            updateCounters();

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Profile comes from the user's quality; when Utils does not enable that frame size,
            // QUALITY_LOW is used instead.
            profile = CamcorderProfile.get(loggedUser.videoQuality);
            if (!Utils.isProfileEnabled(profile.videoFrameWidth, profile.videoFrameHeight)){
                Utils.info("Profile " + profile.videoFrameWidth + " x " + profile.videoFrameHeight +
                        " disables (forced LOW)");
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
            }
            ((ImageButton) findViewById(R.id.video_rec_button)).setOnClickListener(v -> {
                // In reversed landscape a tap only shows the rotation hint, whether recording or
                // not.
                if (wrongStartingOrientation) {
                    try {
                        AlertDialog alert = new AlertDialog.Builder(this,
                                R.style.MyRVAlertDialogStyle)
                                .setMessage(R.string.video_hasrotated)
                                .setCancelable(false)
                                .setNeutralButton(R.string.cancel, null).create();
                        alert.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                // The display is dimmed on every accepted tap, both when starting and when
                // stopping.
                if (loggedUser.turnOffDisplay) {
                    setScreenBrightness(0);
                }

                // A tap while recording stops it and asks to save or continue; continuing keeps
                // mTimestamp, so the next start appends to the same route.
                if (isRecording) {
                    if (!lockedRec) {
                        // stop recording and release camera
                        stopRecording();

                        try {
                            AlertDialog alert = new AlertDialog.Builder(this, R.style.MyRVAlertDialogStyle)
                                    .setMessage(R.string.video_onpause).setCancelable(false)
                                    .setPositiveButton(R.string.video_save_path, (dialog, i) -> {
                                        System.out.println("Save button pressed");
                                        savePath(null);
                                    })
                                    .setNegativeButton(R.string.video_continue_path, null).create();

                            alert.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } else {

                    // lockedRec blocks repeated taps while the countdown runs. It is cleared when the
                    // start ends, and by stopRecording, savePath, closeCountdown and onStop.
                    if (lockedRec) return;
                    lockedRec = true;

                    // The overlay stays up (full is false) with a close button, which calls
                    // closeCountdown to cancel the pending start.
                    showMessage(String.format(getString(R.string.video_start_delay_message),
                            "" + Constants.Video.START_RECORDING_DELAY),
                            Constants.Video.START_RECORDING_DELAY, false, true);
                    firstCountdownSeconds = Constants.Video.START_RECORDING_DELAY;
                    // Daemon timer whose first run is immediate: with a delay of 5 it shows 4 at
                    // once, then 3, 2, 1, 0, and stays at 0 if it runs again.
                    countdownTimer = new Timer("CountdownTimer", true);

                    countdownTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            firstCountdownSeconds =
                                    Math.max(firstCountdownSeconds - 1, 0);
                            String message = String.format(getString(R.string.video_start_delay_message),
                                    "" + firstCountdownSeconds);
                            // The TimerTask runs on the timer thread, so the view update is posted
                            // to the main handler.
                            mHandler.post(
                                    () -> updateMessage(message));
                        }
                    }, 0, 1000);

                    //delay recording
                    delayStart = new Thread(() -> {
                        try {
                            Thread.sleep(Constants.Video.START_RECORDING_DELAY * 1000);
                            if (countdownTimer != null) {
                                countdownTimer.cancel();
                                countdownTimer = null;
                            }
                            SharedPreferences prefs =
                                    getSharedPreferences("videoRecording", MODE_PRIVATE);

                            //alignment with real video start
                            int countdown = prefs.getInt("countdownTime", 0);

                            // With a countdown of 0, showCountdown only hides the overlay.
                            runOnUiThread(() -> showCountdown(countdown));

                            Thread.sleep(countdown * 1000);
                            if (orientationEventListener != null) {
                                orientationEventListener.disable();
                            }
                            orientationSlackCounter = 0;
                            startRecordingOrientationListener();
                            // The screen is locked to the side the camera uses, so the layout does
                            // not rotate during recording.
                            if (cameraOrientation == 0) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            } else {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            }
                            // initialize video camera
                            if (prepareVideoRecorder()) {

                                // A true result means the battery was already under the threshold
                                // and the recording was reset; nothing is started.
                                if (startBatteryChecker()) return;

                                // Camera is available and unlocked, MediaRecorder is prepared,
                                // now you can start recording
                                mMediaRecorder.start();
                                // Set after start so setup time is not counted in the elapsed
                                // time.
                                recordingStart = System.currentTimeMillis();
                                startUpdateTimer();

                                runOnUiThread(() -> {
                                    lockedRec = false;
                                    findViewById(R.id.video_recording).setVisibility(View.VISIBLE);
                                    startBlinkingRecording();
                                    findViewById(R.id.video_goal_button).setVisibility(View.VISIBLE);
                                    findViewById(R.id.altitude_chart_button).setVisibility(View.VISIBLE);
                                });

                                // The update timer is already running; its ticks before this line
                                // send nothing because it checks isRecording.
                                isRecording = true;

                                acquireWaveLock();

                            } else {
                                // releaseMediaRecorder does nothing when the failed prepare has
                                // already released and nulled the recorder.
                                releaseMediaRecorder();
                                lockedRec = false;
                                runOnUiThread(() -> showMessage(getString(R.string.video_abnormal_rec), 10));
                            }

                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    });

                    delayStart.start();
                }
            });

        } else {
            //If resumed from background, we do what is necessary to resume (recording) status
            // register the orientation listener
            startRecordingOrientationListener();

            startUpdateTimer();
            findViewById(R.id.video_recording).setVisibility(View.VISIBLE);
            startBlinkingRecording();
            findViewById(R.id.video_goal_button).setVisibility(View.VISIBLE);
            findViewById(R.id.altitude_chart_button).setVisibility(View.VISIBLE);
            findViewById(R.id.video_goal_button).setVisibility(View.VISIBLE);

            startBatteryChecker();

            acquireWaveLock();
        }

        // -1 keeps the current display orientation; if no camera is chosen yet, selectCamera may
        // show a chooser first.
        createCameraAndPreview(-1);
    }

    // Creates a new partial wake lock with a 10-minute timeout on each call; screenWakeLock refers
    // only to the latest one.
    private void acquireWaveLock() {
        PowerManager pmanager;
        // Acquire wake lock
        pmanager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        screenWakeLock =
                pmanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myrealvideo:screenWakeLock");
        screenWakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
    }

    // Registering a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
    // subscribing, so a low battery is found before recording. Returns true after resetting the
    // route when under the user's threshold, otherwise subscribes BatteryCheck for later changes
    // and returns false.
    private boolean startBatteryChecker() {
        // Start checking battery level
        // It is being done before MediaRecorder.start()to avoid to start recording for a few seconds
        batteryCheck = new BatteryCheck(this, loggedUser.stopPercentage);
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // register the battery check, getting an immediate response if the battery is already under threshold
        Intent batteryStatus = registerReceiver(null, ifilter);
        if ((batteryStatus != null) && batteryCheck.isUnderThreshold(batteryStatus)) {
            releaseMediaRecorder();
            resetRecording();
            lockedRec = false;
            runOnUiThread(() -> showMessage(getString(R.string.video_stop_rec_low_battery), 10));
            return true;

        } else {
            // stopRecording unregisters this receiver.
            registerReceiver(batteryCheck, ifilter);
            return false;
        }
    }

    // Daemon timer firing immediately and then every second; it only sends a refresh message,
    // because updateCounters touches views and must run on the main thread.
    private void startUpdateTimer() {
        timer = new Timer(true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (isRecording) {
                    Message msg = mHandler.obtainMessage();
                    Bundle data = new Bundle();
                    data.putString("refresh", "");
                    msg.setData(data);
                    mHandler.sendMessage(msg);
                }
            }
        }, 0, 1000);
    }

    // While recording, counts consecutive readings that are near portrait or flipped 180° from the
    // starting landscape side, and after more than ORIENTATION_SLACK_MAX of them shows the
    // rotation alert unless one is already showing.
    private void startRecordingOrientationListener() {
        recordingOrientationListener = new OrientationEventListener(this) {
            public void onOrientationChanged(int orientation) {

                int rotation = ((WindowManager) getSystemService(WINDOW_SERVICE))
                        .getDefaultDisplay().getRotation();
                if ((rotation % 2) == 0) {
                    orientation = (orientation + 270) % 360;
                }
                // Folding by 180 makes both landscape sides land near 90: a reading of 280 gives
                // 100 (accepted), a reading of 10 gives 10 (near portrait).
                int actual = orientation % 180;

                // Acceptable orientation is 90 or 270
                if (actual < 45 || actual > 135) {
                    if (orientationSlackCounter < ORIENTATION_SLACK_MAX) {
                        orientationSlackCounter++;

                    } else {
                        // hasRotated is back to false before returning, so the alert fires again
                        // each time the counter reaches the limit, while hasRotatedAtLeastOnce
                        // stays true for savePath.
                        boolean alreadyHasRotated = hasRotated;
                        hasRotated = true;
                        hasRotatedAtLeastOnce = true;
                        if (!alreadyHasRotated) {
                            if (!showingInterruptionAlert) {
                                showInterruptionAlert(INTERRUPTION_REASON_ROTATION);
                            }
                            orientationSlackCounter = 0;
                            hasRotated = false;
                        }
                    }
                }
                // Check if it has rotated 180° (+- 45°)
                else if (orientationGuide != -1 && Math.abs(orientationGuide - orientation) >= 45) {
                    if (orientationSlackCounter < ORIENTATION_SLACK_MAX) {
                        orientationSlackCounter++;

                    } else {
                        boolean alreadyHasRotated = hasRotated;
                        hasRotated = true;
                        hasRotatedAtLeastOnce = true;
                        if (!alreadyHasRotated) {
                            if (!showingInterruptionAlert) {
                                showInterruptionAlert(INTERRUPTION_REASON_ROTATION);
                            }
                            hasRotated = false;
                            orientationSlackCounter = 0;
                            // reset rotation guide
                            orientationGuide = orientation > 180? 270 : 90;
                        }
                    }
                } else {
                    // reset rotation guide for next time
                    orientationGuide = orientation > 180? 270 : 90;
                    orientationSlackCounter = 0;
                }
            }
        };

        recordingOrientationListener.enable();
    }

    // Collects back-facing cameras; with exactly one it is chosen and true is returned. With
    // several, a non-cancelable list ("camera N", numbered from 1) is shown and false is returned;
    // picking an item stores the id and rebuilds the preview.
    private boolean selectCamera(){

        List<Integer> cIds = new ArrayList<>();
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cIds.add(i);
            }
        }
        int count = cIds.size();
        if (count == 1) {
            mSelectedCameraId = cIds.get(0);
            return true;
        }

        String[] data = new String[count];
        final int[] ids = new int[count];
        int j = 0;
        for (int i : cIds) {
            ids[j] = i;
            data[j++] = String.format(Locale.getDefault(), "%s %d",
                    getString(R.string.video_camera), i + 1);
        }
        AlertDialog.Builder abuilder = new AlertDialog.Builder(this,
                R.style.MyRVAlertDialogStyle)
                .setTitle(R.string.setup_choose_item)
                .setItems(data, (dialog, which) -> {
                    mSelectedCameraId = ids[which];
                    dialog.dismiss();
                    createCameraAndPreview(-1);
                })
                .setCancelable(false);
        try {
            abuilder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    // Reopens the chosen camera and rebuilds the preview view. -1 leaves the display orientation
    // and cameraOrientation unchanged; 0 or 180 is applied to display, picture rotation and
    // cameraOrientation. Returns early while no camera is chosen. On a camera failure it shows a
    // message, releases the camera and finishes the activity.
    private void createCameraAndPreview(int orientation) {

        if (mSelectedCameraId < 0) {
            if(!selectCamera()) {
                return;
            }
        }

        //Create preview and set content view

        if (mCamera != null) {
            // A camera can be held by only one client, so the previous instance is released before
            // opening again.
            mCamera.release();
            mCamera = null;
        }

        FrameLayout preview = findViewById(R.id.camera_preview);
        preview.removeAllViews();

        try {
            mCamera = Camera.open(mSelectedCameraId);

            if (orientation >= 0) {
                mCamera.setDisplayOrientation(orientation);
            }

            // Set Camera parameters
            Camera.Parameters parameters = mCamera.getParameters();

            // Preview size is the largest supported size that fits within the recording frame
            // size.
            Camera.Size cs = getBestPreviewSize(profile.videoFrameWidth,
                    profile.videoFrameHeight, parameters);
            parameters.setPreviewSize(cs.width, cs.height);
            parameters.setPreviewFormat(ImageFormat.NV21);

            // white balance settings
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);

            // fool-proof for focus settings
            for (int i = 0; i < 4; i++) {
                try {
                    switch (i) {
                        case 0:
                            // focus settings for distant objects
                            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                            break;
                        case 1:
                            // other focus settings if the first try failed
                            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                            break;
                        case 2:
                            // other focus settings if the first try failed
                            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                            break;
                        default:
                            // last try with no focus settings; a failure here is rethrown
                            break;
                    }
                    mCamera.setParameters(parameters);
                    break;
                } catch (Exception e) {
                    if (i == 3) {
                        throw e;
                    }
                }
            }

            // Rotation is applied in its own setParameters after the focus settings succeeded.
            if (orientation >= 0) {
                cameraOrientation = orientation;
                parameters.setRotation(orientation);
                mCamera.setParameters(parameters);
            }

        } catch (Exception e) {
            showMessage(getString(R.string.video_camera_unavailable), 5);
            Utils.error(e);
            CrashReportingService.getInstance().log(e.getMessage());
            if (mCamera != null) {
                mCamera.release();
            }
            finish();

        }

        // Create camera preview used with Mediarecorder and set to container
        // layout
        mPreview = new CameraPreview(this);
        mPreview.setup(mCamera);
        preview.addView(mPreview);
    }

    // Keeps the supported size with the largest area among those no wider and no taller than the
    // target; on equal areas the earlier one stays. For 1920x1080 with 2560x1440, 1920x1080 and
    // 1280x720 supported, it returns 1920x1080. Returns null when none fits.
    @SuppressWarnings("SuspiciousNameCombination")
    private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
        Camera.Size result = null;

        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width <= width && size.height <= height) {
                if (null == result) {
                    result = size;
                } else {
                    int resultArea = result.width * result.height;
                    int newArea = size.width * size.height;
                    if (newArea <= resultArea) continue;
                    result = size;
                }
            }
        }

        return result;
    }

    // Cancels any pending start, discards an active recording when the user left, stops location
    // updates on a user leave, and releases the camera only when not recording.
    @Override
    protected void onStop() {
        super.onStop();
        if ((delayStart != null) && delayStart.isAlive()) {
            delayStart.interrupt();
            // The interrupted start ends here: its countdown stops and record can be tapped again.
            if (countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer = null;
            }
            lockedRec = false;
        }
        if (isRecording && userHint) {
            stopRecording();
            // Only the video file is deleted here; the data file and mTimestamp stay.
            if (!mVideo.delete())
                System.out.println("Unable to delete");
            stoppedOnUserHint = true;
        }
        if (userHint) {
            userHint = false;
            locationServices.stop();
        }
        // While recording the recorder is still using the camera, so the camera and preview are
        // left in place.
        if (!isRecording) {
            if (orientationEventListener != null) {
                orientationEventListener.disable();
            }
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
            FrameLayout preview = findViewById(R.id.camera_preview);
            preview.removeAllViews();
        }
    }

    // The notification receiver is registered only while the activity is in the foreground;
    // onPause unregisters it.
    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(notificationReceiver,
                        new IntentFilter("SHOW_NOTIFICATION"));
        if (stoppedOnUserHint) {
            stoppedOnUserHint = false;
            showMessage(getString(R.string.video_stop_background), 5);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Read back in onCreate to choose onStart's branch.
        savedInstanceState.putBoolean("isRecording", isRecording);
    }

    // Stops an active recording, drops the recording orientation listener and, for a route in
    // progress, deletes its data and frame files and clears its timestamp, elapsed time, distance
    // and row count. The video file is not deleted here.
    private void resetRecording() {
        if (isRecording) {
            stopRecording();
        }
        if (recordingOrientationListener != null) {
            recordingOrientationListener.disable();
        }
        recordingOrientationListener = null;
        if (mTimestamp != -1) {

            File file = Utils.getVideoDataFile(this, mTimestamp);

            boolean deleted = file.delete();
            if (!deleted) {
                System.out.println("Unable to delete CSV file");
            }

            file = Utils.getVideoShootFile(this, mTimestamp);
            deleted = file.delete();
            if (!deleted) {
                System.out.println("Unable to delete frame");
            }
            mTimestamp = -1;
            elapsedTime = 0;
            distance = 0;
            gpsDataCounter = 0;
        }
    }

    // Counts as the user leaving for onStop. Without a route the screen closes at once.
    @Override
    public void onBackPressed() {
        userHint = true;
        if (mTimestamp == -1) {
            super.onBackPressed();
        } else {
            // With a path in progress, savePath stops recording and opens its dialogs; their
            // save, cancel or delete then leaves the screen.
            saveOnBackPressed = true;
            savePath(null);
        }
    }

    // Reaches the superclass back handling without passing through the override, which would route
    // into savePath again.
    private void superOnBackPressed() {
        super.onBackPressed();
    }

    // Reset then release frees the recorder; the null check makes repeated calls harmless.
    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.reset(); // clear recorder configuration
            mMediaRecorder.release(); // release the recorder object
            mMediaRecorder = null;
        }
    }

    // Restores the brightness, stops any recording and interrupts a pending start. Routes with
    // fewer than 10 data rows (outside development builds) can only be deleted; otherwise the
    // first and last fixes are reverse-geocoded and SavePathFragment asks for the route details.
    // Takes a View so it can serve as a click handler; it is also called with null.
    public void savePath(View views) {

        setScreenBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);

        //User asks to save path: stop recording if running
        if (isRecording) {
            stopRecording();
        } else {
            // stopRecording cancels the timer unconditionally, so the not-recording case stops the
            // timer only if present and clears the flags itself.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            isRecording = false;
            findViewById(R.id.video_goal_button).setVisibility(View.GONE);
            lockedRec = false;
        }

        if ((delayStart != null) && delayStart.isAlive()) {
            delayStart.interrupt();
        }

        // 9 rows shows the delete-only dialog; 10 rows goes on to the save dialog.
        if (!Constants.Debug.DEVELOPMENT && gpsDataCounter < 10) {
            AlertDialog.Builder ab2 = new AlertDialog.Builder(this,
                    R.style.MyRVAlertDialogStyle);

            ab2.setMessage((hasRotatedAtLeastOnce ? R.string.video_hasrotated : R.string
                    .video_notvalid))
                    .setPositiveButton(R.string.video_delete_path, (dialog, id) -> {
                resetRecording();
                updateCounters();
                finish();
            });

            ab2.create().show();
        } else {

            String startLocationMsg = "";
            String stopLocationMsg = "";

            try {
                // Geocoding runs only with a start location; stopLocation is then non-null as
                // well.
                if (Geocoder.isPresent() && (startLocation != null)) {
                    Geocoder geo = new Geocoder(this);
                    List<Address> address = geo.getFromLocation(startLocation.getLatitude(),
                            startLocation.getLongitude(), 1);
                    if (address.size() > 0) {
                        startLocationMsg = address.get(0).getLocality();
                    }
                    address = geo.getFromLocation(stopLocation.getLatitude(),
                            stopLocation.getLongitude(), 1);
                    if (address.size() > 0) {
                        stopLocationMsg = address.get(0).getLocality();
                    }
                }
            } catch (IOException io) {
                Utils.info("Network unavailable or I/O exception on reverse geocoding (" +
                        io.getMessage() + ")");
            }
            SavePathFragment.newInstance(startLocationMsg, stopLocationMsg).
                    show(getSupportFragmentManager(), SavePathFragment.TAG);
        }
    }

    // Builds a non-cancelable-by-flag alert: delete discards the route and closes the screen,
    // continue only dismisses. showingInterruptionAlert is set before showing so repeated triggers
    // are skipped.
    private void showInterruptionAlert(int reason) {
        String message;
        switch (reason) {
            case INTERRUPTION_REASON_ROTATION:
                message = getString(R.string.video_hasrotated);
                break;
            case INTERRUPTION_REASON_NO_GPS_DATA:
                message = getString(R.string.video_gps_lost);
                break;
            default:
                message = getString(R.string.wsError);
                break;
        }
        showingInterruptionAlert = true;
        AlertDialog alert = new AlertDialog.Builder(this, R.style.MyRVAlertDialogStyle)
                .setMessage(message)
                .setPositiveButton(R.string.video_delete_path, (dialog, which) -> {
                    showingInterruptionAlert = false;
                    resetRecording();
                    updateCounters();
                    finish();
                })
                .setNeutralButton(R.string.continua,
                        (dialog, which) -> showingInterruptionAlert = false).create();
        try {
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Inserts the route into the database and then offers play or upload; both buttons start the
    // upload. The local id and date are both mTimestamp, distance is truncated to whole meters
    // (1234.7 gives 1234) and size is the video file's current length.
    private void savePath(String title, String start, String stop, String tags) {

        Video video = new Video();
        video.interalId = mTimestamp;
        video.name = title;
        video.start = start;
        video.end = stop;
        video.personal = false;
        video.uploaded = false;
        video.userId = loggedUser.id;
        video.date = mTimestamp;
        video.distance = (long) distance;
        video.size = mVideo.length();
        video.width = profile.videoFrameWidth;
        video.height = profile.videoFrameHeight;
        video.tags = tags;


        VideoHelper videoHelper = new VideoHelper(this);
        videoHelper.createVideo(video);

        // The route is closed here; the dialog callbacks use the Video object built above, not
        // mTimestamp.
        mTimestamp = -1;

        recordingStart = 0;
        elapsedTime = 0;
        updateCounters();

        AlertDialog.Builder ab3 = new AlertDialog.Builder(this, R.style.MyRVAlertDialogStyle);

        ab3.setMessage(R.string.video_play_or_upload)
                .setPositiveButton(R.string.video_play, (dialog, which) -> {
                    startUploadVideo(video);
                    Intent intent = new Intent(this, VideoPlayer.class);
                    intent.putExtra("extra_video_id", video.interalId);
                    startActivity(intent);
                    gpsDataCounter = 0;
                })
                .setNegativeButton(R.string.video_upload, (dialog, which) -> {
                    startUploadVideo(video);
                    gpsDataCounter = 0;
                });

        ab3.create().show();

    }

    // Without Wi-Fi and without permission to use mobile data it only shows a delayed message;
    // otherwise starts the upload service with the Video as a serializable extra.
    private void startUploadVideo(Video video) {
        if (!Utils.isConnectedWifi()
                && !Utils.canUseMobileData()) {
            showMessage(getString(R.string.video_load_delayed), 5);
        } else {
            Intent intent = VideoUploader.getIntent(this);
            intent.putExtra("video", video);
            startService(intent);
            showMessage(getString(R.string.video_load), 5);
        }
    }

    // Fades the recording indicator from 0 to 1 over 900 ms and restarts without end; the null
    // check keeps one animator at a time.
    private void startBlinkingRecording() {
        View v = findViewById(R.id.video_recording);
        if (v == null) {
            return;
        }
        try {
            if (recordingBlinkAnimator == null) {
                recordingBlinkAnimator = ObjectAnimator.ofFloat(v, "alpha", 0.0f, 1.0f);
                recordingBlinkAnimator.setDuration(900);
                recordingBlinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
                recordingBlinkAnimator.start();
            }
        } catch (Exception e) {
            // ignored
        }
    }

    // Clears the animator so the next start creates a new one.
    private void stopBlinkingRecording() {
        if (findViewById(R.id.video_recording) == null) {
            return;
        }
        try {
            if (recordingBlinkAnimator != null) {
                recordingBlinkAnimator.end();
                recordingBlinkAnimator = null;
            }
        } catch (Exception e) {
            // ignored
        }
    }

    // Ignored unless recording. Each fix rearms the GPS timeout, sets start and stop locations,
    // updates the readouts, adds the distance from the previous fix, adds a chart point and
    // appends a data row.
    @Override
    public void onLocationChanged(@NonNull Location location) {
        if (isRecording) {
            //reset gpsTimeout handler: Timeout is to be fired when no update is received from GPS for
            //more than INTERVAL_GPS_TIMEOUT milliseconds
            gpsTimeoutHandler.removeMessages(GpsTimeoutHanlder.WHAT_TIMEOUT);
            Message gpsTimeout = gpsTimeoutHandler.obtainMessage(GpsTimeoutHanlder.WHAT_TIMEOUT);
            gpsTimeoutHandler.sendMessageDelayed(gpsTimeout, INTERVAL_GPS_TIMEOUT);

            if (startLocation == null) {
                startLocation = location;
            }
            stopLocation = location;
            ((TextView) findViewById(R.id.video_altitude_value)).setText(String.format(Locale
                    .getDefault(),
                    "%d m", (int) location.getAltitude()));
            ((TextView) findViewById(R.id.video_velocity_value)).setText(String.format(Locale
                    .getDefault(),
                    "%d Km/h", (int) (location.getSpeed() * 3.6)));
            if (lastLocation != null) {
                float[] result = new float[3];
                Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(),
                        location.getLatitude(), location.getLongitude(), result);
                // result[0] holds the distance in meters between the two fixes.
                distance += result[0];
                ((TextView) findViewById(R.id.video_distance_value)).setText(String.format(Locale
                                .getDefault(),
                        "%d Km", (int) (distance / 1000)));
            }
            lastLocation = location;

            addPointToChart(distance, location.getAltitude());

            // Row columns follow the header: longitude and latitude with six decimals in US
            // locale, speed in km/h, cumulative meters, altitude, 0 for averaged altitude,
            // accuracy as horizontal quality, 0 for vertical quality, and elapsed whole seconds.
            try {
                gpsFileWriter.write(String.format(Locale.US, "%.6f", location.getLongitude()) +
                        "," + String.format(Locale.US, "%.6f", location.getLatitude()) +
                        "," + (location.getSpeed() * 3.6) +
                        "," + distance + "," +
                        String.format(Locale.US, "%.6f", location.getAltitude()) + "," +
                        "0," + location.getAccuracy() + "," + "0," + (counterTime / 1000) +
                        "\n");
                // Counted only after a successful write; savePath checks this count.
                gpsDataCounter ++;
            } catch (IOException e) {
                Utils.error(e);
                CrashReportingService.getInstance().log(e.getMessage());
            }
        }
    }

    // Takes a View so it can serve as a click handler; shows the elevation chart overlay.
    public void openAltitudeChart(View v) {
        chartContainer.setVisibility(View.VISIBLE);
    }

    public void hideAltitudeChart(View v) {
        chartContainer.setVisibility(View.GONE);
    }

    // Must run after setContentView, which creates the chart container.
    private void prepareAltitudeChart() {
        chartContainer = findViewById(R.id.elevation_chart_container);

        elevationChart = chartContainer.findViewById(R.id.elevation_chart);
    }

    // Converts the distance to kilometers and hands the whole point list to the chart each time.
    private void addPointToChart(double distance, double altitude) {

        ElevationChartView.ChartPoint cp = new ElevationChartView.ChartPoint(distance/1000, altitude);
        chartPoints.add(cp);
        elevationChart.setPoints(chartPoints);

    }

    // Shows the full overlay without a close button and hides all of it after the given seconds.
    private void showMessage(String message, int seconds) {
        showMessage(message, seconds, true, false);
    }


    // Changes only the text; the hide scheduled by showMessage stays as it was.
    final void updateMessage(String message) {
        final TextView messageContainer = (TextView) findViewById(R.id.message_overlay_text);
        try {
            messageContainer.setText(message);
            messageContainer.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // Shows the overlay and posts a hide after the given seconds; the text is always hidden then,
    // the container only when full is true. Each call replaces hideMessageOverlayRunnable, so only
    // the latest can be cancelled by closeCountdown.
    private void showMessage(String message, int seconds, boolean full, boolean closable) {

        long millis = seconds * 1000;

        final View messageContainer = findViewById(R.id.message_overlay);
        final TextView messageToView =
                (TextView) findViewById(R.id.message_overlay_text);

        messageToView.setText(message);
        messageToView.setVisibility(View.VISIBLE);
        messageContainer.setVisibility(View.VISIBLE);
        View close = findViewById(R.id.countdown_close_button);
        if (closable) {
            close.setVisibility(View.VISIBLE);
        } else {
            close.setVisibility(View.GONE);
        }
        hideMessageOverlayRunnable = () -> {
            try {
                messageToView.setVisibility(View.GONE);
                if (full) {
                    messageContainer.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
        mHandler.postDelayed(hideMessageOverlayRunnable, millis);

    }

    // Shows the pie timer counting down from seconds to 1, then hides the pie, overlay and close
    // button when the animation ends; 0 seconds hides the overlay at once.
    private void showCountdown(int seconds) {
        final View messageContainer = findViewById(R.id.message_overlay);
        messageContainer.setVisibility(View.VISIBLE);
        if (seconds == 0) {
            messageContainer.setVisibility(View.GONE);
            return;
        }
        final View messageToView = findViewById(R.id.countdown_close_button);
        final PieTimer pie = findViewById(R.id.pie_timer);
        pie.setTotal(seconds);
        pie.setCount(0);
        pie.setVisibility(View.VISIBLE);

        // For 3 seconds the animator walks 0, 1, 2 over 3000 ms, so the pie shows 3, 2, 1.
        int[] values = new int[seconds];
        for (int j = 0; j < seconds; j++) values[j] = j;

        countdownAnimator = ValueAnimator.ofInt(values);
        countdownAnimator.setDuration(seconds * 1000);
        countdownAnimator.setInterpolator(new LinearInterpolator());
        countdownAnimator.addUpdateListener(
                (animation) -> {
                    int now = (Integer) animation.getAnimatedValue();
                    pie.setCount(seconds - now);
                }
        );
        countdownAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation, boolean isReverse) {
                try {
                    pie.setVisibility(View.GONE);
                    messageContainer.setVisibility(View.GONE);
                    messageToView.setVisibility(View.GONE);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });
        countdownAnimator.start();
    }

    // Cancels every part of a pending start (animator, countdown timer, overlay hide, delay
    // thread), discards the route through resetRecording and allows record to be tapped again.
    public void closeCountdown(View v) {
        ((PieTimer) findViewById(R.id.pie_timer)).setVisibility(View.GONE);
        findViewById(R.id.message_overlay).setVisibility(View.GONE);
        findViewById(R.id.countdown_close_button).setVisibility(View.GONE);
        if (countdownAnimator != null) {
            countdownAnimator.cancel();
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        if (hideMessageOverlayRunnable != null) {
            mHandler.removeCallbacks(hideMessageOverlayRunnable);
            hideMessageOverlayRunnable = null;
        }
        if ((delayStart != null) && delayStart.isAlive()) {
            delayStart.interrupt();
        }
        resetRecording();
        updateCounters();
        lockedRec = false;
    }

    // Last step of the permission chain: requests missing location permissions, or starts location
    // updates at the user's GPS frequency (0 without a user).
    private void checkLocationPermissions() {
        String[] permissions = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
        };
        List<String> check = new ArrayList<>();
        for (String s : permissions) {
            if (ActivityCompat.checkSelfPermission(this, s) !=
                    PackageManager.PERMISSION_GRANTED) {
                check.add(s);
            }
        }
        if (check.size() > 0) {
            String[] param = check.toArray(new String[0]);
            ActivityCompat.requestPermissions(this, param,
                    REQUEST_PERMISSION_LOCATION);
        } else {
            int frquency = loggedUser != null ? loggedUser.gpsFrequency : 0;
            locationServices.start(frquency, this);
        }
    }

    // Continues the permission chain after each request.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CAMERA:
                // The preview is built here only when at least two results came back and the first
                // two are granted; the chain continues to storage either way.
                if (results.length > 1 && results[0] == PackageManager.PERMISSION_GRANTED &&
                        results[1] == PackageManager.PERMISSION_GRANTED) {
                    createCameraAndPreview(- 1);
                }
                // continue the permission chain with storage and location
                checkStoragePermissions();
                break;
            case REQUEST_PERMISSION_LOCATION:
                // Location updates start only when both location permissions are granted.
                if (results.length > 1 && results[0] == PackageManager.PERMISSION_GRANTED &&
                        results[1] == PackageManager.PERMISSION_GRANTED) {
                    int frquency = loggedUser != null ? loggedUser.gpsFrequency : 0;
                    locationServices.start(frquency, this);
                }
                break;
            case REQUEST_PERMISSION_STORAGE:
                // Storage always moves on to location, whatever the result, and falls through to
                // the default case.
                checkLocationPermissions();
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
        }
    }

    // Saves the route with the details from the dialog, leaves the screen when the save started
    // from back, and dismisses the dialog fragment.
    @Override
    public void onVideoDataConfirmed(String name, String start, String stop, String tags,
                                     long distance) {
        savePath(name, start, stop, tags);
        if (saveOnBackPressed) {
            superOnBackPressed();
        }
        Fragment fragment =
                getSupportFragmentManager().findFragmentByTag(SavePathFragment.TAG);
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismiss();
        }
    }

    // Discards the route, refreshes the counters, leaves when started from back, and dismisses the
    // dialog fragment.
    @Override
    public void onVideoDataCancelled() {
        resetRecording();
        updateCounters();
        if (saveOnBackPressed) {
            superOnBackPressed();
        }
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(SavePathFragment.TAG);
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismiss();
        }
    }

    /**
     * POJO representing a video + metadata. Can be serialized and sent to server via upload service
     * or as a part of a JSON message.
     */
    public static class Video implements Serializable {

        /**
         * Serialization id. Do not change without good reason
         */
        private static final long serialVersionUID = 9024054907218275738L;
        /**
         * Device-side id; for locally recorded routes it is the route timestamp. equals compares
         * only this field.
         */
        public long interalId;
        public String name;
        public String start;
        public String end;
        /**
         * Server id, -1 from the no-argument constructor until the server reports one.
         */
        public long serverId;
        public boolean personal;
        public boolean uploaded;
        public long userId;
        /**
         * Bytes already on the server, read from the server JSON.
         */
        public long uploadedSize;
        public long size;
        public long date;
        public long distance;
        public String country;
        public int height;
        public int width;
        public String tags;

        /**
         * Two Video objects are equal when their class and interalId match; other fields are
         * ignored.
         */
        @Override
        public boolean equals(Object ob) {
            if (this == ob) return true;
            if (ob == null) return false;
            if (getClass() != ob.getClass()) return false;
            return interalId == ((Video) ob).interalId;
        }

        /**
         * Parses a server JSON object; uploaded is always true here. A missing or mistyped
         * required key ends parsing with the exception printed, leaving later fields at Java
         * defaults (0, null, false).
         */
        public Video(String v) {
            try {
                JSONObject jsVideo = new JSONObject(v);
                interalId = jsVideo.getLong("deviceId");
                serverId = jsVideo.getLong("id");
                name = jsVideo.getString("title");
                start = jsVideo.getString("start");
                end = jsVideo.getString("end");
                size = jsVideo.getLong("fileSize");
                distance = jsVideo.getLong("distance");
                // Any non-zero "personal" value means personal.
                personal = (jsVideo.getInt("personal") != 0);
                uploaded = true;
                uploadedSize = jsVideo.getLong("uploadedSize");
                if (jsVideo.has("userId")) {
                    userId = jsVideo.getLong("userId");
                }
                try {
                    // An unparseable "creationDate" leaves date at 0.
                    String strDate = jsVideo.getString("creationDate");
                    Date parsed = Utils.dateFormat.parse(strDate);
                    if (parsed != null) {
                        date = parsed.getTime();
                    }
                } catch (ParseException pe) {
                    //NOP
                }
                // Tags are read only when the key exists and is not JSON null.
                if (jsVideo.has("tags") && !jsVideo.isNull("tags")) {
                    tags = jsVideo.getString("tags");
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        /**
         * Defaults: personal true and serverId -1; start, end, userId and tags are left unset, and
         * savePath fills them for new routes.
         */
        public Video() {
            interalId = 0;
            name = "";
            serverId = -1;
            personal = true;
            uploaded = false;
            uploadedSize = 0;
            size = 0;
            date = 0;
            distance = 0;
            country = "";
        }
    }

    /**
     * POJO representing partial data of a video (upload status/params)
     */
    public static class VideoPart implements Serializable {

        /**
         * Serialization id. Do not change without good reason
         */
        private static final long serialVersionUID = 9024054907218275738L;

        /**
         * Id of the video this chunk belongs to; equals compares it together with partNo.
         */
        public long videoId;

        public long size;

        /**
         * The current chunk index.
         */
        public int partNo;

        /**
         * True on the final chunk of the video.
         */
        public boolean lastPart;

        /**
         * Bytes of this chunk.
         */
        public byte[] content;

        /**
         * Two parts are equal when their class, videoId and partNo match; size, lastPart and
         * content are ignored.
         */
        @Override
        public boolean equals(Object ob) {
            if (this == ob) return true;
            if (ob == null) return false;
            if (this.getClass() != ob.getClass()) return false;
            VideoPart vp = (VideoPart) ob;
            return videoId == vp.videoId && partNo == vp.partNo;
        }
    }

    // Serializable point of a route: coordinates, distance and time.
    public static class VideoData implements Serializable {
        /**
         * Serialization id. Do not change without good reason
         */
        private static final long serialVersionUID = -5277854337883648771L;
        public double lat;
        public double lng;
        public long distance;
        public long time;

        /**
         * Takes longitude before latitude, the same order as the columns of the data rows.
         */
        public VideoData(double lng, double lat, long distance, long time) {
            this.lat = lat;
            this.lng = lng;
            this.distance = distance;
            this.time = time;
        }
    }

    // Runs on the main looper and holds the activity weakly, so a pending delayed timeout does not
    // keep a destroyed activity alive; on WHAT_TIMEOUT it shows the GPS-lost alert unless an alert
    // is already showing.
    private static class GpsTimeoutHanlder extends Handler {

        static final int WHAT_TIMEOUT = 0;

        private final WeakReference<VideoActivity> ref;

        public GpsTimeoutHanlder(@NonNull Looper looper, VideoActivity owner) {
            super(looper);
            ref = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoActivity owner = ref.get();
            // The activity is gone, so there is nothing to alert.
            if (owner == null) {
                return;
            }
            switch (msg.what) {
                case WHAT_TIMEOUT:
                    if (!owner.showingInterruptionAlert) {
                        owner.showInterruptionAlert(INTERRUPTION_REASON_NO_GPS_DATA);
                    }
                    break;
            }
        }
    }
}
