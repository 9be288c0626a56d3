package com.torritix.myrealvideo.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.torritix.myrealvideo.activity.VideoActivity;

/**
 * Receives the sticky battery-changed broadcast while a path is recorded, and stops the recording
 * (offering to save the path) once the charge falls to the user's stop percentage.
 */
public class BatteryCheck extends BroadcastReceiver {

    private final VideoActivity activity;
    private final int stopPercentage;

    public BatteryCheck(VideoActivity activity, int stopPercentage) {
        this.activity = activity;
        this.stopPercentage = stopPercentage;
    }

    /**
     * True when the charge in a battery-changed intent is at or below the stop percentage. An
     * intent without level or scale reads as not under.
     */
    public boolean isUnderThreshold(Intent batteryStatus) {
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return false;
        }
        return level * 100 / scale <= stopPercentage;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (activity.isRecording && isUnderThreshold(intent)) {
            Utils.info("Battery under " + stopPercentage + "%: recording stopped");
            activity.savePath(null);
        }
    }

// ------------------------------------------> END
}
