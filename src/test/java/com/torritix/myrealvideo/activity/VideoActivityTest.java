/*
 * Robolectric tests for VideoActivity's recording flow. Before every test a back camera, a 1280 x
 * 720 high-quality camcorder profile, storage figures, a zero countdown and an 80% battery are set
 * up, so that recording can start. Tests tap record and feed GPS fixes through the platform
 * LocationManager, then stop, pause or back out. They check the GPS_ CSV files, the
 * SavePathFragment steps, the rows VideoHelper stores for user 7 and the play-or-upload choice.
 * Other tests cover the battery threshold, GPS loss, a recorder whose stop throws,
 * ElevationChartView's drawn line and the save dialog across a rotation.
 */
package com.torritix.myrealvideo.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torritix.myrealvideo.R;
import com.torritix.myrealvideo.TestSupport;
import com.torritix.myrealvideo.db.VideoHelper;
import com.torritix.myrealvideo.fragments.SavePathFragment;
import com.torritix.myrealvideo.util.Utils;
import com.torritix.myrealvideo.util.VideoPlayer;
import com.torritix.myrealvideo.util.VideoUploader;
import com.torritix.myrealvideo.view.CameraPreview;
import com.torritix.myrealvideo.view.ElevationChartView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Record a path with its GPS rows, save it and play or upload it; the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts fixes across drive calls within a test, so a second path continues north from where
     * the first ended: fix 13 is at latitude 45 + 13 * 0.0009 = 45.0117.
     */
    private int fixes = 0;

    @Before
    public void device() {
        // User 7 is the owner whose video list the tests read back.
        TestSupport.storeLoggedUser(7, "ada@example.org");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // One back-facing camera at index 0, so the activity has a camera to open.
        ShadowCamera.addCameraInfo(0, back);
        // The 1280 x 720 size of this profile is what the stored video's width and height show.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(0,
                CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                12_000_000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 96_000, 48_000, 2));
        // Gives StatFs queries on the app's storage path fixed block counts.
        ShadowStatFs.registerStats(Utils.getSdStoragePath(app), 2_000_000, 1_000_000, 1_000_000);
        // A zero countdown lets recording start without waiting through a countdown.
        app.getSharedPreferences("videoRecording", Context.MODE_PRIVATE).edit()
                .putInt("countdownTime", 0).putBoolean("mobileData", true).commit();
        // 80% is above the threshold that refuses a start, while 5% is below it.
        battery(80);
    }

    private void battery(int level) {
        // Sent sticky so receivers registered later still get the latest level; with a scale of
        // 100 the level reads directly as a percentage.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Idling delivers the broadcast to receivers that are already registered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen and taps record; the recording starts after the countdown thread's delay. */
    private VideoActivity tapRecord() {
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class).setup().get();
        // The preview being attached shows the camera was opened before record is tapped.
        assertTrue(((FrameLayout) video.findViewById(R.id.camera_preview)).getChildAt(0) instanceof CameraPreview);
        video.findViewById(R.id.video_rec_button).performClick();
        return video;
    }

    /** GPS fixes 100 m apart going north, one every 2 s, through the platform GPS provider. */
    private void drive(int count) {
        // Each fix is 0.0009 degrees of latitude, about 100 m, north of the last, with altitude
        // 300 plus the fix count and 10 m/s speed; after 12 fixes the screen shows 312 m and 36
        // Km/h.
        LocationManager manager = app.getSystemService(LocationManager.class);
        for (int i = 0; i < count; i++) {
            fixes++;
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(45 + fixes * 0.0009);
            fix.setLongitude(7.5);
            fix.setAltitude(300 + fixes);
            fix.setSpeed(10);
            fix.setAccuracy(4);
            fix.setTime(System.currentTimeMillis());
            // Elapsed time steps 2 s per fix, matching the 10 m/s speed over 100 m.
            fix.setElapsedRealtimeNanos(fixes * 2_000_000_000L);
            shadowOf(manager).simulateLocation(fix);
            // Idling after each fix lets the location listener handle it before the next one.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private File[] csvFiles() {
        // The data file for id 0 is used only to find the directory; files starting with GPS_ are
        // the recorded CSVs.
        return Utils.getVideoDataFile(app, 0).getParentFile().listFiles((dir, name) -> name.startsWith("GPS_"));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int button) {
        alert().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so pending fragment transactions are committed; the method returns null once the
     * dialog is gone.
     */
    private static SavePathFragment saveDialog(VideoActivity video) {
        shadowOf(Looper.getMainLooper()).idle();
        return (SavePathFragment) video.getSupportFragmentManager().findFragmentByTag(SavePathFragment.TAG);
    }

    @Test
    public void recordsGpsRowsSavesAndPlaysThePath() throws Exception {
        VideoActivity video = tapRecord();
        // Recording starts on the countdown thread after a delay, so the test waits for the flag.
        TestSupport.waitUntil(() -> video.isRecording);
        drive(12);
        assertEquals("312 m", text(video.getWindow().getDecorView(), R.id.video_altitude_value));
        assertEquals("36 Km/h", text(video.getWindow().getDecorView(), R.id.video_velocity_value));

        // The goal button stops the recording.
        click(video.getWindow().getDecorView(), R.id.video_goal_button);
        assertFalse(video.isRecording);
        File csv = csvFiles()[0];
        // The numeric part of the CSV's name is the video's id, later matched against the stored
        // interalId and date.
        long id = Long.parseLong(csv.getName().replaceAll("\\D", ""));
        List<String> lines = Files.readAllLines(csv.toPath());
        // 14 lines: a header, the column names and one row per each of the 12 fixes.
        assertEquals(14, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("#") && lines.get(0).endsWith("Version 1.5.0 @30.00"));
        assertTrue(lines.get(1).startsWith("Longitude,Latitude,Speed,Distance,Altitude"));
        // The first row is fix 1: latitude 45.0009, speed 36 km/h, distance 0 and altitude 301.
        assertTrue(lines.get(2), lines.get(2).startsWith("7.500000,45.000900,36.0,0.0,301.000000"));

        View root = saveDialog(video).requireView();
        // Goes to the tags step, adds "river", then comes back to the first step.
        click(root, R.id.tags_next);
        ((EditText) root.findViewById(R.id.tags_input)).setText("river");
        click(root, R.id.add_button);
        click(root, R.id.back_button);
        ((EditText) root.findViewById(R.id.tags_input)).setText("Po");
        ((EditText) root.findViewById(R.id.video_start_place)).setText("Torino");
        ((EditText) root.findViewById(R.id.video_stop_place)).setText("Moncalieri");
        click(root, R.id.save_button);
        assertNull(saveDialog(video));

        // The only video stored so far for user 7.
        VideoActivity.Video stored = new VideoHelper(app).getUserVideoList(7).get(0);
        assertEquals(id, stored.interalId);
        assertEquals(id, stored.date);
        // On the first step the field with id tags_input holds the name, as stored.name equal to
        // "Po" shows.
        assertEquals("Po|Torino|Moncalieri|river|1280x720",
                stored.name + "|" + stored.start + "|" + stored.end + "|" + stored.tags + "|" + stored.width + "x" + stored.height);
        // 12 fixes make 11 gaps of about 100 m, so about 1100 m, within 2 m.
        assertEquals(1100, stored.distance, 2);

        assertEquals(app.getString(R.string.video_play_or_upload), shadowOf(alert()).getMessage().toString());
        shadowOf(app).clearStartedServices(); // the binding made in onCreate
        // The positive answer both starts the upload service and opens the player for the same id.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(VideoUploader.class.getName(), upload.getComponent().getClassName());
        assertEquals(id, ((VideoActivity.Video) upload.getSerializableExtra("video")).interalId);
        Intent play = TestSupport.nextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(id, play.getLongExtra(VideoPlayer.EXTRA_VIDEO_ID, 0));

        // A second path recorded on the same screen starts again from distance 0.
        click(video.getWindow().getDecorView(), R.id.video_rec_button);
        TestSupport.waitUntil(() -> video.isRecording);
        drive(10);
        click(video.getWindow().getDecorView(), R.id.video_goal_button);
        // The listing order of the directory is not fixed, so the file that is not the first CSV
        // is picked.
        File second = csvFiles()[csvFiles()[0].equals(csv) ? 1 : 0];
        // The second path's first row is fix 13 at latitude 45.0117, with distance back at 0.
        assertTrue(Files.readAllLines(second.toPath()).get(2).startsWith("7.500000,45.011700,36.0,0.0,"));
        ((EditText) saveDialog(video).requireView().findViewById(R.id.tags_input)).setText("Dora");
        click(saveDialog(video).requireView(), R.id.save_button);
        VideoActivity.Video secondStored = new VideoHelper(app).getUserVideoList(7).stream()
                .filter(v -> v.interalId != id).findFirst().get();
        // 10 fixes make 9 gaps, about 900 m, so the distance did not carry over from the first
        // path.
        assertEquals(900, secondStored.distance, 2);
    }

    /**
     * Names the path in the first step and saves it, which closes the dialog.
     */
    private static void saveAs(VideoActivity video, String name) {
        View root = saveDialog(video).requireView();
        ((EditText) root.findViewById(R.id.tags_input)).setText(name);
        click(root, R.id.save_button);
    }

    @Test
    public void aPausedPathAndOneLeftByBackAreSavedWithTheirGpsRows() throws Exception {
        VideoActivity video = tapRecord();
        View screen = video.getWindow().getDecorView();
        TestSupport.waitUntil(() -> video.isRecording);
        drive(12);
        // Tapping record while recording pauses, and opens a dialog offering to save.
        click(screen, R.id.video_rec_button);
        assertFalse(video.isRecording);
        press(AlertDialog.BUTTON_POSITIVE); // save, in the pause dialog
        saveAs(video, "Po");
        VideoActivity.Video paused = new VideoHelper(app).getUserVideoList(7).get(0);
        // The paused path keeps all 14 lines: header, column names and 12 rows.
        assertEquals(14, Files.readAllLines(Utils.getVideoDataFile(app, paused.interalId).toPath()).size());
        assertEquals(1100, paused.distance, 2);

        click(screen, R.id.video_rec_button);
        TestSupport.waitUntil(() -> video.isRecording);
        drive(10);
        // Back while recording opens the save dialog instead of closing the screen, which only
        // finishes once the path is saved.
        video.onBackPressed();
        assertFalse(video.isFinishing());
        saveAs(video, "Dora");
        assertEquals(2, new VideoHelper(app).getUserVideoList(7).size());
        assertTrue(video.isFinishing());
    }

    @Test
    public void aStartStoppedInItsDelayCanBeTappedAgain() {
        // Record is tapped and the screen is left and resumed within the start delay; a second tap
        // must still start recording.
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class).setup();
        VideoActivity video = controller.get();
        click(video.getWindow().getDecorView(), R.id.video_rec_button);
        controller.pause().stop().start().resume();
        click(video.getWindow().getDecorView(), R.id.video_rec_button);
        TestSupport.waitUntil(() -> video.isRecording);
    }

    /** A recorder whose stop fails, as a device's does on a segment too short to hold a frame. */
    @Implements(MediaRecorder.class)
    public static class ShortSegmentRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    @Config(shadows = ShortSegmentRecorder.class)
    public void aShortPathsFailedStopKeepsItsGpsRowsAndItsDeletionStopsTheGps() throws Exception {
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class).setup();
        VideoActivity video = controller.get();
        click(video.getWindow().getDecorView(), R.id.video_rec_button);
        TestSupport.waitUntil(() -> video.isRecording);
        drive(3);
        click(video.getWindow().getDecorView(), R.id.video_goal_button);
        // Despite the failed stop, the CSV keeps 5 lines: the header, the column names and 3 rows.
        assertEquals(5, Files.readAllLines(csvFiles()[0].toPath()).size());
        press(AlertDialog.BUTTON_POSITIVE); // delete path
        controller.pause().stop().destroy();
        // After the path is deleted and the activity destroyed, no location listener stays
        // registered.
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void startIsRefusedUnderTheBatteryThreshold() {
        battery(5);
        VideoActivity video = tapRecord();
        String lowBattery = app.getString(R.string.video_stop_rec_low_battery);
        // The low-battery message appears in the overlay instead of recording starting, and no CSV
        // is created.
        TestSupport.waitUntil(() -> lowBattery.equals(text(video.getWindow().getDecorView(), R.id.message_overlay_text)));
        assertFalse(video.isRecording);
        assertEquals(0, csvFiles().length);

        battery(80);
        // Once the level is back at 80%, the same screen can start recording.
        click(video.getWindow().getDecorView(), R.id.video_rec_button);
        TestSupport.waitUntil(() -> video.isRecording);
    }

    @Test
    public void gpsLostAlertsAndBatteryStopsAShortPathThatCanOnlyBeDeleted() {
        VideoActivity video = tapRecord();
        TestSupport.waitUntil(() -> video.isRecording);
        drive(3);
        // Three minutes pass with no fixes, which raises the GPS-lost alert; the neutral button
        // keeps recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals(app.getString(R.string.video_gps_lost), shadowOf(alert()).getMessage().toString());
        press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(video.isRecording);

        // Dropping to 10% stops a running recording.
        battery(10);
        assertFalse(video.isRecording);
        assertEquals(1, csvFiles().length);
        assertNull(saveDialog(video));
        // The three-fix path is reported as not valid with no save dialog, and its negative button
        // is hidden, so delete is the only choice.
        assertEquals(app.getString(R.string.video_notvalid), shadowOf(alert()).getMessage().toString());
        assertEquals(View.GONE, alert().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        press(AlertDialog.BUTTON_POSITIVE);
        // Deleting removes the CSV and finishes the screen.
        assertEquals(0, csvFiles().length);
        assertTrue(video.isFinishing());
    }

    @Test
    public void tagsStepAddsAndDeletesTagsAndANameIsRequired() {
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class).setup().get();
        SavePathFragment.newInstance("Torino", "Asti").show(video.getSupportFragmentManager(), SavePathFragment.TAG);
        View root = saveDialog(video).requireView();
        assertEquals("Torino", text(root, R.id.video_start_place));
        click(root, R.id.save_button);
        // Saving without a name shows a toast and keeps the dialog open.
        assertEquals(app.getString(R.string.video_missing_desc), ShadowToast.getTextOfLatestToast());
        assertTrue(saveDialog(video).isVisible());

        click(root, R.id.tags_next);
        // The blank "  " entry is not added, so two tags remain; deleting the first leaves
        // "bridge".
        for (String tag : new String[] {"river", "  ", "bridge"}) {
            ((EditText) root.findViewById(R.id.tags_input)).setText(tag);
            click(root, R.id.add_button);
        }
        ListView list = root.findViewById(R.id.tags_list);
        assertEquals(2, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete_button).performClick();
        assertEquals("bridge", list.getAdapter().getItem(0));
        // The remaining-characters count reflects the tags left after the deletion.
        assertEquals("250 characters left", text(root, R.id.available_characters));

        click(root, R.id.back_button);
        // Back to the first step, the label lists the kept tags; a second back closes the dialog.
        assertEquals("Tags: bridge", text(root, R.id.tags_label));
        click(root, R.id.back_button);
        assertNull(saveDialog(video));
    }

    /** The chart laid out at 80 x 320 px with the points; the elevation line's ends as y1, y2 pairs. */
    private List<float[]> chartLine(List<ElevationChartView.ChartPoint> points) {
        ElevationChartView chart = new ElevationChartView(app);
        chart.measure(View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 80, 320);
        chart.setPoints(points);
        List<float[]> line = new ArrayList<>();
        chart.draw(new Canvas(Bitmap.createBitmap(80, 320, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
                assertTrue(Float.isFinite(x1) && Float.isFinite(y1) && Float.isFinite(x2) && Float.isFinite(y2));
                if (paint.getColor() == app.getColor(R.color.red_elite)) {
                    line.add(new float[] {y1, y2});
                }
            }
        });
        return line;
    }

    @Test
    public void elevationChartFollowsEveryPointAndDrawsAFlatRoute() {
        // A point every 1 km, elevation d * d; the chart samples every 10 km, past several points.
        List<ElevationChartView.ChartPoint> points = new ArrayList<>();
        // Points at distances 0 to 100 with elevation d squared; the highest elevation, 10000, is
        // at the last point.
        for (int d = 0; d <= 100; d++) {
            points.add(new ElevationChartView.ChartPoint(d, d * d));
        }
        List<float[]> line = chartLine(points);
        // The line is drawn as 10 segments, one per 10 units of distance.
        assertEquals(10, line.size());
        // The first segment starts at elevation 0, so its y is the chart's bottom.
        float bottom = line.get(0)[0];
        for (int i = 0; i < 10; i++) {
            // Converting each end's y back to an elevation by its fraction of the bottom gives 100
            // (i + 1) squared, e.g. 100 at distance 10 and 10000 at distance 100, where y reaches
            // 0.
            assertEquals((i + 1) * (i + 1) * 100, (1 - line.get(i)[1] / bottom) * 10_000, 0.5);
        }

        // With every elevation at 250 the range is zero; each segment must still be finite and lie
        // on the bottom line.
        points.replaceAll(p -> new ElevationChartView.ChartPoint(p.distance, 250));
        for (float[] flat : chartLine(points)) {
            assertArrayEquals(new float[] {bottom, bottom}, flat, 0);
        }
    }

    @Test
    public void saveDialogKeepsItsStepAcrossARotationAndTitlesEachStep() {
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class).setup();
        SavePathFragment.newInstance("Torino", "Asti").show(controller.get().getSupportFragmentManager(), SavePathFragment.TAG);
        click(saveDialog(controller.get()).requireView(), R.id.tags_next);
        // Recreating the activity keeps the dialog on its tags step, with its add button and the
        // tags title.
        controller.recreate();
        View root = saveDialog(controller.get()).requireView();
        assertNotNull(root.findViewById(R.id.add_button));
        assertEquals(app.getString(R.string.video_tags), text(root, R.id.title));

        // Back shows the edit step with its title; back again closes the dialog.
        click(root, R.id.back_button);
        assertNotNull(root.findViewById(R.id.tags_next));
        assertEquals(app.getString(R.string.video_edit), text(root, R.id.title));
        click(root, R.id.back_button);
        assertNull(saveDialog(controller.get()));
    }
}
