package com.torritix.myrealvideo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.torritix.myrealvideo.R;
import com.torritix.myrealvideo.TestSupport;
import com.torritix.myrealvideo.activity.PathActivity;
import com.torritix.myrealvideo.activity.VideoActivity;
import com.torritix.myrealvideo.db.MyRealVideoDbHelper;
import com.torritix.myrealvideo.db.UserHelper;
import com.torritix.myrealvideo.db.VideoHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.webservice.Video;
import standin.webservice.WebServiceStandIn;

/** A recorded video uploaded in 5 MiB parts with its CSV and frame; resuming the missing parts. */
@RunWith(RobolectricTestRunner.class)
public class VideoUploaderTest {

    /**
     * One part past 5 MiB, so the video needs two parts: part 1 holds 5,242,880 bytes and part 2
     * holds 1000, and the log checks "part 2 / 2".
     */
    private static final int SIZE = 5 * 1024 * 1024 + 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    private WebServiceStandIn ws;
    private long userId;
    private VideoActivity.Video recorded;

    @Before
    public void recorded() throws Exception {
        ws = TestSupport.startStandIn();
        userId = TestSupport.signIn(ws);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without this flag the service refuses to start and shows the Wi-Fi error toast, as the
        // second test shows.
        app.getSharedPreferences("videoRecording", Context.MODE_PRIVATE).edit().putBoolean("mobileData", true).commit();
        recorded = TestSupport.storeRecordedVideo(userId, 1_700_000_100_000L, "Lake", SIZE);
    }

    @After
    public void stop() {
        ws.stop();
    }

    /**
     * Builds, creates and starts the service once with start id 1; later starts in a test call
     * onStartCommand on this same instance.
     */
    private VideoUploader upload() {
        return Robolectric.buildService(VideoUploader.class,
                VideoUploader.getIntent(app).putExtra(VideoUploader.EXTRA_VIDEO, recorded)).create().startCommand(0, 1).get();
    }

    private Video onService() {
        return ws.videos(userId).isEmpty() ? null : ws.videos(userId).get(0);
    }

    /** Runs the main looper one task at a time until done holds; no task may hold the main thread 4 s. */
    private static void step(BooleanSupplier done) {
        // Sets a 15 s limit for the whole wait, so a condition that never holds fails the test
        // instead of hanging it.
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            long start = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).runOneTask();
            // Times each single task, so work done on the main thread shows up here and not as
            // slow background work.
            assertTrue("main thread blocked", System.currentTimeMillis() - start < 4_000);
        }
    }

    private String uploadLog() throws Exception {
        File[] logs = Utils.getSdStoragePath(app, Environment.DIRECTORY_DOWNLOADS)
                .listFiles((dir, name) -> name.startsWith(TransactionLogger.UPLOAD));
        // Exactly one upload log must exist, so a test that wrote two logs fails here.
        assertEquals(1, logs.length);
        return Files.readString(logs[0].toPath());
    }

    @Test
    public void uploadsTheVideoInPartsThenItsCsvAndFrame() throws Exception {
        // The paths screen is built before the upload, so its list can be checked afterwards for
        // the uploaded state.
        PathActivity paths = Robolectric.buildActivity(PathActivity.class).setup().get();
        ListView list = paths.findViewById(R.id.path_list);
        VideoUploader service = upload();
        assertEquals(42, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.path_uploading),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());

        // Stopping the foreground state marks the end of the whole run, including the CSV and the
        // frame.
        step(() -> shadowOf(service).isForegroundStopped());
        Video video = onService();
        assertEquals(recorded.interalId, video.deviceId());
        assertTrue(video.complete());
        assertArrayEquals(Files.readAllBytes(Utils.getVideoFile(app, recorded.interalId).toPath()), video.content());
        assertEquals(TestSupport.gpsCsv(), new String(video.csv()));
        assertArrayEquals(Files.readAllBytes(Utils.getVideoShootFile(app, recorded.interalId).toPath()), video.frame());
        VideoActivity.Video row = new VideoHelper(app).getUserVideoList(userId).get(0);
        assertTrue(row.uploaded);
        assertEquals(video.id(), row.serverId);
        // The paths screen redrew the row as uploaded when the service told its handler.
        RelativeLayout tile = (RelativeLayout) list.getAdapter().getView(0, null, list);
        // The fourth child of the row's second child is expected to be hidden once the row shows
        // the video as uploaded.
        assertEquals(View.GONE, ((LinearLayout) tile.getChildAt(1)).getChildAt(3).getVisibility());
        String log = uploadLog();
        assertTrue(log.contains("Lake loading part 2 / 2"));
        assertTrue(log.contains("Upload terminated correctly"));
    }

    @Test
    public void aRefusedOrFailingStartLeavesThePathToTheNextStart() {
        app.getSharedPreferences("videoRecording", Context.MODE_PRIVATE).edit().putBoolean("mobileData", false).commit();
        VideoUploader service = upload();
        // With mobile data not allowed, the start ends with the Wi-Fi toast, and the row stays not
        // uploaded.
        assertEquals(app.getString(R.string.error_upload_wifi), ShadowToast.getTextOfLatestToast());
        assertFalse(new VideoHelper(app).getUserVideoList(userId).get(0).uploaded);

        app.getSharedPreferences("videoRecording", Context.MODE_PRIVATE).edit().putBoolean("mobileData", true).commit();
        // The video file cannot be opened for the frame on the next start.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(Utils.getVideoFile(app, recorded.interalId)
                .getPath()), new IllegalArgumentException("unreadable"));
        Intent again = VideoUploader.getIntent(app).putExtra(VideoUploader.EXTRA_VIDEO, recorded);
        service.onStartCommand(again, 0, 2);
        ShadowMediaMetadataRetriever.reset();
        service.onStartCommand(again, 0, 3);
        TestSupport.waitUntil(() -> shadowOf(service).isForegroundStopped());
        assertTrue(onService().complete());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sendsAgainOnlyThePartsTheServiceStillMisses() throws Exception {
        VideoUploader service = upload();
        // One main-looper task at a time, so the upload cannot reach its final check before the
        // service loses the first part while the upload goes on.
        step(() -> onService() != null && onService().content().length > 0);
        Field parts = Video.class.getDeclaredField("parts");
        parts.setAccessible(true);
        ((Map<Integer, byte[]>) parts.get(onService())).remove(1);

        TestSupport.waitUntil(() -> shadowOf(service).isForegroundStopped());
        assertTrue(onService().complete());
        // The resend must not count part 1 twice: 5,242,880 plus 1000 equals SIZE.
        assertEquals(SIZE, new VideoHelper(app).getUserVideoList(userId).get(0).uploadedSize);
        String log = uploadLog();
        // Only the log after the missing-parts line is checked; it must resend part 1 and must not
        // send part 2 again.
        String resumed = log.substring(log.indexOf("Missing parts: 1\n"));
        assertTrue(resumed.contains("Lake loading part 1 / 2"));
        assertFalse(resumed.contains("Lake loading part 2 / 2"));
    }

    @Test
    public void aPathStoredBeforeTheVersion2DatabaseUpgradeIsStillUploaded() {
        // Drops the current database so the tables below stand in its place with the version-2
        // columns.
        app.deleteDatabase(MyRealVideoDbHelper.DATABASE_NAME);
        SQLiteDatabase v2 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(MyRealVideoDbHelper.DATABASE_NAME), null);
        v2.execSQL("CREATE TABLE user (id INTEGER PRIMARY KEY, user TEXT, password TEXT, firstname TEXT, lastname TEXT,"
                + " gpsfrequency INTEGER, stoppercentage INTEGER, turnoffdisplay INTEGER, twitterlogged INTEGER,"
                + " facebooklogged INTEGER, videoquality INTEGER, loggeduser INTEGER, agreementaccepted INTEGER)");
        v2.execSQL("CREATE TABLE video (id INTEGER PRIMARY KEY, serverid INTEGER, name TEXT, start TEXT, end TEXT,"
                + " silesize INTEGER, userid INTEGER, personal INTEGER, datauploaded INTEGER, uploadedsize INTEGER,"
                + " date INTEGER, deleted INTEGER, distance INTEGER, width INTEGER, height INTEGER)");
        v2.execSQL("INSERT INTO user (id, user, loggeduser, agreementaccepted) VALUES (?, 'ada@example.org', 1, 1)",
                new Object[] {userId});
        // Values follow the column order: server id 0, uploaded flags and size 0, distance 301,
        // and 1280 by 720 for width and height.
        v2.execSQL("INSERT INTO video VALUES (?, 0, 'Lake', 'Como', 'Lecco', ?, ?, 0, 0, 0, ?, 0, 301, 1280, 720)",
                new Object[] {recorded.interalId, SIZE, userId, recorded.date});
        // Marking the file as version 2 makes the helpers opened next treat it as an older
        // database.
        v2.setVersion(2);
        v2.close();

        // After the helpers open the file, the user row reads with handbookSeen false and the
        // video keeps its end and height.
        assertFalse(new UserHelper(app).readCurrentUser().handbookSeen);
        // The upload uses the row read back from the opened database, not the record made in
        // setup.
        recorded = new VideoHelper(app).getUnsyncVideoList().get(0);
        assertEquals("Lecco", recorded.end);
        assertEquals(720, recorded.height);
        VideoUploader service = upload();
        TestSupport.waitUntil(() -> shadowOf(service).isForegroundStopped());
        assertTrue(onService().complete());
        assertTrue(new VideoHelper(app).getUserVideoList(userId).get(0).uploaded);
    }

    @Test
    public void aPathStartedWhileTheLastSendsItsCsvAndFrameWaitsForThem() throws Exception {
        // A small second video, so its upload needs only one part.
        VideoActivity.Video second = TestSupport.storeRecordedVideo(userId, 1_700_000_200_000L, "Ride", 2048);
        VideoUploader service = upload();
        // Waits only until the first video leaves the unsynced list, so the second start arrives
        // while the first still has its CSV and frame to send.
        step(() -> !new VideoHelper(app).getUnsyncVideoList().contains(recorded));
        service.onStartCommand(VideoUploader.getIntent(app).putExtra(VideoUploader.EXTRA_VIDEO, second), 0, 2);
        step(() -> shadowOf(service).isForegroundStopped());
        assertEquals(2, ws.videos(userId).size());
        for (Video video : ws.videos(userId)) {
            assertTrue(video.complete());
            assertNotNull(video.frame());
        }
    }
}
