/*
 * Robolectric tests for VideoPlayer, which is opened with an intent carrying a video id under
 * EXTRA_VIDEO_ID. The player resolves the id to a file with Utils.getVideoFile and hands that path
 * to its VideoView. The shadow VideoView records each state change, so the tests can follow start,
 * stop on leaving, a fresh start on return, and finishing when playback completes. A second test
 * shows the path is still set when the media folder cannot be created.
 */
package com.torritix.myrealvideo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.VideoView;

import com.torritix.myrealvideo.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

/** The player plays the recording of the id it is given and closes at its end. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    /**
     * Builds the player for the given id and drives it through create, start and resume.
     */
    private static ActivityController<VideoPlayer> player(long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayer.class)
                .putExtra(VideoPlayer.EXTRA_VIDEO_ID, id);
        return Robolectric.buildActivity(VideoPlayer.class, intent).setup();
    }

    @Test
    public void playsTheRecordingOfTheIdAndClosesAtTheEnd() {
        long id = 1_700_000_000_000L;
        ActivityController<VideoPlayer> controller = player(id);
        VideoPlayer player = controller.get();
        ShadowVideoView view = shadowOf((VideoView) player.findViewById(R.id.VideoView));
        assertEquals(Utils.getVideoFile(player, id).getAbsolutePath(), view.getVideoURIString());
        // The file name is "VID_" followed by the id and ".mp4".
        assertTrue(view.getVideoURIString().endsWith("VID_1700000000000.mp4"));
        assertEquals(ShadowVideoView.START, view.getCurrentVideoState());

        // Left and opened again: the released recording is prepared again and plays.
        controller.pause().stop();
        // Pausing and stopping the activity leaves the view in STOP.
        assertEquals(ShadowVideoView.STOP, view.getCurrentVideoState());
        controller.restart().start().resume();
        // On return the view is resumed and then started again, so playback restarts rather than
        // staying stopped.
        assertEquals(ShadowVideoView.RESUME, view.getPrevVideoState());
        assertEquals(ShadowVideoView.START, view.getCurrentVideoState());

        // Firing the completion listener directly simulates the end of playback; the player stops
        // the view and finishes.
        view.getOnCompletionListener().onCompletion(null);
        assertEquals(ShadowVideoView.STOP, view.getCurrentVideoState());
        assertTrue(player.isFinishing());
    }

    @Test
    public void opensWhenTheMediaFolderCannotBeMade() throws Exception {
        // A file stands where the folder of the media folder belongs.
        File movies = new File(Utils.getSdStoragePath(RuntimeEnvironment.getApplication()), Environment.DIRECTORY_MOVIES);
        movies.getParentFile().mkdirs();
        assertTrue(movies.createNewFile());
        VideoView view = player(1).get().findViewById(R.id.VideoView);
        // The player still gets the path movies/myrealvideo/VID_1.mp4 and opens, even though that
        // folder does not exist.
        assertEquals(new File(movies, "myrealvideo/VID_1.mp4").getAbsolutePath(), shadowOf(view).getVideoURIString());
    }
}
