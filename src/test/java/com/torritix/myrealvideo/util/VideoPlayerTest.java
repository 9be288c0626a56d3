package com.torritix.myrealvideo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import com.torritix.myrealvideo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

/** Job 8: the player plays the recording of the id it is given and closes at its end. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    @Test
    public void playsTheRecordingOfTheIdAndClosesAtTheEnd() {
        long id = 1_700_000_000_000L;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayer.class)
                .putExtra(VideoPlayer.EXTRA_VIDEO_ID, id);
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
        ShadowVideoView view = shadowOf((VideoView) player.findViewById(R.id.VideoView));
        assertEquals(Utils.getVideoFile(player, id).getAbsolutePath(), view.getVideoURIString());
        assertTrue(view.getVideoURIString().endsWith("VID_1700000000000.mp4"));
        assertEquals(ShadowVideoView.START, view.getCurrentVideoState());

        view.getOnCompletionListener().onCompletion(null);
        assertEquals(ShadowVideoView.STOP, view.getCurrentVideoState());
        assertTrue(player.isFinishing());
    }
}
