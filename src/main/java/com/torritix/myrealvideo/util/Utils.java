/*
 * Static helpers shared across the app: they load the custom fonts from assets, show toasts and a
 * timed dialog, write logs under one tag, resolve where recordings are stored, check connectivity
 * and the mobile-data preference, and format dates and durations for display. The storage methods
 * form a chain: the three file getters each call getMediaStorageDir, which builds a fixed
 * subfolder under the path from getSdStoragePath and creates it when missing. The connectivity and
 * preference checks go through MyRealVideo.getInstance(), so they need the application instance to
 * exist before they are called.
 */
package com.torritix.myrealvideo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.torritix.myrealvideo.MyRealVideo;
import com.torritix.myrealvideo.R;
import com.torritix.myrealvideo.mobileservices.CrashReportingService;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {
    /**
     * The pattern has milliseconds but no zone suffix, and the static block below sets UTC, so
     * formatted strings give UTC wall-clock time whatever the device zone is; the instance is
     * shared by every caller.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
    /**
     * NORMAL and BOLD are non-final ints that getFace compares with ==.
     */
    public static int NORMAL = 0;
    public static int BOLD = 1;

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Loads a new Typeface from assets on each call; any type other than NORMAL, for example 2,
     * gets the bold file.
     */
    public static Typeface getFace(Context ctx, int type) {
        if (type == NORMAL)
            return Typeface.createFromAsset(ctx.getAssets(), "wmaty.ttf");
        else
            return Typeface.createFromAsset(ctx.getAssets(), "wmaty-bold.ttf");
    }

    public static void shortToast(Context ctx, String message) {
        Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
    }

    public static void longToast(Context ctx, String message) {
        Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
    }

    /**
     * All the log helpers use one tag, so filtering logcat on it shows every message from them.
     */
    public static void debug(String mess) {
        Log.d("devstudio-myrealvideo", mess);
    }

    public static void verbose(String mess) {
    }

    public static void info(String mess) {
        Log.i("devstudio-myrealvideo", mess);
    }

    public static void warning(String mess) {
        Log.w("devstudio-myrealvideo", mess);
    }

    /**
     * Passing the throwable makes the log entry carry its stack trace as well as its message.
     */
    public static void warning(Throwable t) {
        Log.w("devstudio-myrealvideo", t.getMessage(), t);
    }

    public static void error(String mess) {
        Log.e("devstudio-myrealvideo", mess);
    }

    public static void error(Throwable e) {
        Log.e("devstudio-myrealvideo", e.getMessage(), e);
    }

    public static boolean isProfileEnabled(int logLevel, int profile) {
        return true;
    }

    public static File getSdStoragePath(Context context) {
        return getSdStoragePath(context, null);
    }

    /**
     * External storage that is not mounted falls back to internal app storage. Otherwise
     * getExternalFilesDirs returns one entry per volume, with the primary one at index 0, and the
     * second volume is preferred when it exists and is available. With one volume, folders[0] is
     * returned.
     */
    public static File getSdStoragePath(Context context, String type) {
        final String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state))
            return context.getFilesDir();

        File[] folders = context.getExternalFilesDirs(type);
        if (folders.length > 1 && folders[1] != null)
            return folders[1];
        else
            return folders[0];
    }

    /**
     * When the directory is missing and cannot be created, the failure goes to the log and to the
     * crash reporter and the path is returned all the same, so a file in it fails to open.
     */
    private static File getMediaStorageDir(Context context) {
        // Resolves to <storage>/Movies/myrealvideo.
        File file = new File(getSdStoragePath(context).getPath() + File.separator + Environment.DIRECTORY_MOVIES + File.separator + "myrealvideo");

        // exists() is checked first because mkdirs() also returns false when the directory is
        // already there, which would otherwise be logged as a failure.
        if (!file.exists() && !file.mkdirs()) {
            Utils.error("failed to create directory");
            CrashReportingService.getInstance().log("failed to create directory");
            return file;
        }
        return file;
    }

    /**
     * The three getters share the date argument, so date 1700 gives VID_1700.mp4, GPS_1700.csv and
     * Screen_1700.jpg in the same folder; each call checks the directory again.
     */
    public static File getVideoFile(Context context, long date) {
        return new File(getMediaStorageDir(context).getPath() + File.separator + "VID_" + date + ".mp4");
    }

    public static File getVideoDataFile(Context context, long date) {
        return new File(getMediaStorageDir(context).getPath() + File.separator + "GPS_" + date + ".csv");
    }

    public static File getVideoShootFile(Context context, long date) {
        return new File(getMediaStorageDir(context).getPath() + File.separator + "Screen_" + date + ".jpg");
    }

    /**
     * Returns false only when both the manufacturer and the model match, ignoring case; every
     * other device gets true, and each call logs the result.
     */
    public static boolean isPowerSaverEnabled() {
        // control power saver

        if (android.os.Build.MANUFACTURER.equalsIgnoreCase("samsung") && android.os.Build.MODEL.equalsIgnoreCase("gt-i9295")) {
            debug(Build.MANUFACTURER + " " + Build.MODEL + " power saver disabled");
            return false;
        } else {
            debug(Build.MANUFACTURER + " " + Build.MODEL + " power saver enabled");
            return true;
        }
    }

    public static void veryLongToast(Context context, String message, int secondsLength) {
        showVeryLongMessage(context, message, secondsLength);
    }

    /**
     * The dialog cannot be cancelled, so only the delayed runnable closes it. show() runs on the
     * calling thread, and the context must be one that can show a dialog.
     */
    private static void showVeryLongMessage(Context context, String message, int alertTimeInSec) {

        final AlertDialog alert = new AlertDialog.Builder(context, R.style.MyRVAlertDialogStyle)
                .setMessage(message)
                .setCancelable(false)
                .create();

        alert.show();

        Handler h = new Handler(Looper.getMainLooper());
        // Posted on the main looper after alertTimeInSec seconds, for example 5 becomes 5000 ms;
        // the int times long product is computed as a long.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // By the time the delay ends, the window holding the dialog may be gone; catching
                // here keeps the timer from crashing the app.
                try {
                    alert.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, alertTimeInSec * DateUtils.SECOND_IN_MILLIS);
    }

    public static boolean isConnected() {
        // Uses the application context, so no activity is needed.
        ConnectivityManager cm = (ConnectivityManager) MyRealVideo.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when there is no active network, which counts as not
        // connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static boolean isConnectedWifi() {

        WifiManager wifiMgr = (WifiManager) MyRealVideo.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // getNetworkId is -1 when the radio is on but not associated with a network, so both
        // conditions are needed.
        return wifiMgr.isWifiEnabled() && wifiMgr.getConnectionInfo().getNetworkId() != -1;

    }

    public static boolean canUseMobileData() {
        // An unset flag reads as false, so mobile data stays off until the preference is stored as
        // true.
        return MyRealVideo.getInstance().getSharedPreferences("videoRecording", Context.MODE_PRIVATE).getBoolean("mobileData", false);
    }

    public static int dpToPx(float dp, Context context) {
        // Scales by the display density and truncates: 10 dp at density 2.625 is 26.25, so 26 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static String prettyDateRepresentation(Date date, Context context) {
        if (date == null)
            return null;
        long now = System.currentTimeMillis();
        long duringMs = now - date.getTime();
        // Taking the absolute value gives dates in the future the same granularity as dates in the
        // past.
        duringMs = Math.abs(duringMs);
        String data = null;

        // Thirty seconds away gives a seconds-based relative string, and 45 minutes gives a
        // minutes-based one.
        if (duringMs < DateUtils.MINUTE_IN_MILLIS) {
            data = DateUtils.getRelativeTimeSpanString(date.getTime(), now, DateUtils.SECOND_IN_MILLIS).toString();
        } else if (duringMs < DateUtils.HOUR_IN_MILLIS) {
            data = DateUtils.getRelativeTimeSpanString(date.getTime(), now, DateUtils.MINUTE_IN_MILLIS).toString();
        } else if (duringMs < 6 * DateUtils.HOUR_IN_MILLIS) {
            data = DateUtils.getRelativeTimeSpanString(date.getTime(), now, DateUtils.HOUR_IN_MILLIS).toString();
        } else if (DateUtils.isToday(date.getTime())) {
            data = DateUtils.formatSameDayTime(date.getTime(), now, DateFormat.MEDIUM, DateFormat.SHORT).toString();
        } else {
            data = DateUtils.formatDateTime(context, date.getTime(),
                    DateUtils.FORMAT_ABBREV_ALL);

        }
        return data;
    }

    public static void tryAndHideSoftKeyBoard(Activity context) {
        try {
            InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden only when the input method is taking text and a view has
            // focus, because the focused view's window token is needed.
            if (manager.isAcceptingText()) {
                View view = context.getCurrentFocus();
                if (view != null) {
                    manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static String formatRemainingTime(long freeTimeInSecond) {

        long sec = freeTimeInSecond % 60;
        long min = (freeTimeInSecond / 60) % 60;
        // Hours wrap at 24, so days are dropped. 3725 gives 1 h, 2 m and 5 s, shown as "1h:2m";
        // 125 gives "2m"; 45 gives "45s". Only the largest non-zero units are shown, and seconds
        // are left out once minutes exist.
        long hours = (freeTimeInSecond / 3600) % 24;

        StringBuilder time = new StringBuilder();

        if (hours > 0) {
            time.append(hours).append("h:")
                    .append(min).append("m");
        } else if (min > 0) {
            time.append(min).append("m");
        } else {
            time.append(sec).append("s");
        }
        return time.toString();
    }
}
