/*
 * Full-screen activity that plays one recording chosen by an id extra, which it resolves to a file
 * through Utils.getVideoFile, with a standard media controller. The activity closes itself when
 * playback completes. onStop saves the playback position and stops the player, and onRestart
 * resumes from that position, so the two must run in pairs.
 */
package com.torritix.myrealvideo.util;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.fragment.app.FragmentActivity;

import com.torritix.myrealvideo.R;

import java.io.File;

public class VideoPlayer extends FragmentActivity {

    private VideoView videoView;
    /**
     * Used as the timestamp in the file name, so id 1700 opens VID_1700.mp4 in the media folder.
     */
    private long videoId = 0;
    /**
     * Playback offset in milliseconds, saved by onStop for onRestart.
     */
    private int position;

    private MediaPlayer.OnCompletionListener completionListener;

    public static final String EXTRA_VIDEO_ID = "extra_video_id";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        Bundle bundle = getIntent().getExtras();
        // getLong returns 0 when the key is absent, which would open VID_0.mp4.
        videoId = bundle.getLong(EXTRA_VIDEO_ID);

        videoView = findViewById(R.id.VideoView);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        File videoFile = Utils.getVideoFile(this, videoId);
        String path = videoFile.getAbsolutePath();

        Utils.debug("Play video " + path);

        videoView.setMediaController(mediaController);
        videoView.setVideoURI(Uri.parse(path));
        videoView.requestFocus();
        videoView.start();

        // Stopping and finishing at the end closes the player instead of leaving the last frame on
        // screen.
        completionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                videoView.stopPlayback();
                finish();
            }
        };
        videoView.setOnCompletionListener(completionListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops playback whenever the activity is no longer visible; onRestart goes on from here.
        position = videoView.getCurrentPosition();
        videoView.stopPlayback();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Prepares the recording again, since onStop released it.
        videoView.resume();
        // Seeking before start makes playback continue from the saved point rather than from the
        // beginning.
        videoView.seekTo(position);
        videoView.start();
    }

}
