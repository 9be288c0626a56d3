/*
 * A Robolectric test of the cleanup Home runs when opened from Welcome. A video marked deleted is
 * removed from the web service and then from the local database, while an unsynced one is handed
 * to VideoUploader. The test signs in, sets the mobileData preference, and stores both videos
 * through TestSupport and VideoHelper. It registers a bound VideoUploader, opens Home with the
 * fromWelcome extra, and polls until the deleted list is empty.
 */
package com.torritix.myrealvideo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.torritix.myrealvideo.TestSupport;
import com.torritix.myrealvideo.activity.HomeActivity;
import com.torritix.myrealvideo.activity.VideoActivity;
import com.torritix.myrealvideo.db.VideoHelper;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.webservice.WebServiceStandIn;

/** Home reached from Welcome uploads the unsynced videos and cleans up the deleted ones. */
@RunWith(RobolectricTestRunner.class)
public class VideoCleanerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private WebServiceStandIn ws;

    @Before
    public void start() throws Exception {
        ws = TestSupport.startStandIn();
    }

    @After
    public void stop() {
        ws.stop();
    }

    @Test
    public void homeFromWelcomeDeletesSoftDeletedVideosOnTheServiceThenTheirRows() throws Exception {
        long userId = TestSupport.signIn(ws);
        ws.acceptContracts(userId);
        app.getSharedPreferences("videoRecording", Context.MODE_PRIVATE).edit().putBoolean("mobileData", true).commit();
        VideoHelper helper = new VideoHelper(app);
        VideoActivity.Video deleted = TestSupport.storeUploadedVideo(userId, 1_700_000_100_000L, "Lake");
        // Only marks the row; it remains in the database until Home has deleted the video on the
        // service.
        helper.setDeleted(deleted);
        VideoActivity.Video unsynced = TestSupport.storeRecordedVideo(userId, 1_700_000_200_000L, "Morning ride", 2048);
        // The upload service runs, so Home's bind connects to it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VideoUploader.class),
                Robolectric.buildService(VideoUploader.class).create().get().onBind(null));

        // The fromWelcome extra set to true is what starts the cleanup in this test.
        Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class).putExtra("fromWelcome", true))
                .setup();
        // The cleanup is asynchronous, so the test polls until no deleted rows remain for the
        // user.
        TestSupport.waitUntil(() -> helper.getUserDeletedVideoList(userId).isEmpty());
        // The service no longer knows the video by its serverId, and only the unsynced row is left
        // locally.
        assertNull(ws.video(deleted.serverId));
        assertEquals(List.of(unsynced), helper.getUserVideoList(userId));
        // The last started service intent carries the videos to upload as an array under
        // EXTRA_VIDEOS, and here it holds only the unsynced one.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        assertArrayEquals(new VideoActivity.Video[] {unsynced},
                (VideoActivity.Video[]) started.get(started.size() - 1).getSerializableExtra(VideoUploader.EXTRA_VIDEOS));
    }
}
