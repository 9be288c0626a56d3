/*
 * Lists the logged-in user's recorded videos as paths, draws the chosen one's track on a map, and
 * lets the user edit, play, delete or force-upload them. getData fetches the video list from the
 * web service and rewrites the local database through VideoHelper. updatePathList then reloads and
 * sorts the list, and fillAdapters builds a SimpleAdapter whose getView styles each row by upload
 * state and selection. Tapping a row calls drawPath, which reads the path's CSV from the server or
 * from a local file. processPathData sends the points to the map and keeps the last sample's time
 * and distance for onMapClicked. A bound VideoUploader binder tells which video is uploading, and
 * the static handler turns posted messages into list reloads or toasts.
 */
package com.torritix.myrealvideo.activity;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torritix.myrealvideo.R;
import com.torritix.myrealvideo.db.UserHelper;
import com.torritix.myrealvideo.db.VideoHelper;
import com.torritix.myrealvideo.fragments.SavePathFragment;
import com.torritix.myrealvideo.fragments.SmallNotificationFragment;
import com.torritix.myrealvideo.mobileservices.CrashReportingService;
import com.torritix.myrealvideo.mobileservices.MapFragment;
import com.torritix.myrealvideo.rest.CallbackWrapper;
import com.torritix.myrealvideo.rest.RetrofitHelper;
import com.torritix.myrealvideo.rest.WebService;
import com.torritix.myrealvideo.rest.models.ErrorsModel;
import com.torritix.myrealvideo.rest.models.UpdateVideoRequest;
import com.torritix.myrealvideo.util.NotificationManager;
import com.torritix.myrealvideo.util.Utils;
import com.torritix.myrealvideo.util.VideoPlayer;
import com.torritix.myrealvideo.util.VideoUploader;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Response;

public class PathActivity extends FragmentActivity implements MapFragment.Client, SavePathFragment.Callback {

    /**
     * Map keys shared by the item maps and the SimpleAdapter's from array, which bind them to
     * path_title, path_locations and path_serverId.
     */
    private static final String LOCATIONS = "locations";
    private static final String SERVERID = "serverid";
    private static final String TITLE = "title";
    /**
     * Static so getHandler can return it without an activity reference; each onCreate replaces it,
     * and the handler holds its activity only weakly.
     */
    private static Handler mHandler;
    /**
     * Backs the list: row positions and item ids index into it. updatePathList, getData and
     * onStart replace the whole list, and getView reads this field at call time, so after a
     * replacement fillAdapters must run to keep the adapter's texts and rows in step.
     */
    List<VideoActivity.Video> paths = new ArrayList<>();
    /**
     * False while the path data layer is shown in place of the list; back() uses it to choose
     * between closing the layer and leaving.
     */
    private boolean pathListVisible = true;
    private LoginActivity.User loggedUser;
    /**
     * interalId of the highlighted row, or -1 for none; onStart resets it to -1 before any
     * selection.
     */
    private long selectedId;
    private MapFragment mMapFragment;
    private VideoUploader.LocalBinder uploadServiceBinder;
    /**
     * Time and distance of the last sample of the most recently drawn path, zero when there was no
     * data. onMapClicked treats them as seconds and metres.
     */
    private long time = 0;
    private long distance = 0;
    /**
     * Holds every web call; onStop clears it so pending callbacks stop once the activity is no
     * longer visible.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();

    /**
     * Keeps the binder only when it is a VideoUploader.LocalBinder; it stays null until connected
     * and after a disconnect, so every use checks for null first.
     */
    private final ServiceConnection uploadServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof VideoUploader.LocalBinder) {
                uploadServiceBinder = (VideoUploader.LocalBinder) service;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            uploadServiceBinder = null;
        }
    };

    /**
     * Ottiene e disegna sulla mappa i dati del tracciato relativo al video
     *
     * @param index indice dell'elemento selezionato
     */
    private synchronized void drawPath(int index) {
        VideoActivity.Video p = paths.get(index);

        if (p.uploaded) { // file già caricato su server... richiedo dati tramite API
            WebService ws = RetrofitHelper.getInstance().getWebService();

            // The server returns the path as CSV text, parsed into the same VideoData records as
            // the local file.
            disposable.add(
                    ws.getVideoData(paths.get(index).serverId)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(new CallbackWrapper<Response<ResponseBody>>() {
                                @Override
                                public void onSuccess(Response<ResponseBody> response) {

                                    try {
                                        ResponseBody body = response.body();

                                        if (body != null) {
                                            String[] lines = body.string().split("\n");
                                            List<VideoActivity.VideoData> linesList = new ArrayList<>();

                                            // Column 0 is latitude, 1 longitude, 3 time and the
                                            // last column distance, both rounded. For example, a
                                            // line with time 12.6 and a final field of 340.4 gives
                                            // time 13 and distance 340.
                                            for (int i = 2; i < lines.length; i++) { // salto le prime due righe d'intestazione
                                                String[] values = lines[i].split(",");
                                                linesList.add(new VideoActivity.VideoData(
                                                        Double.parseDouble(values[0]),
                                                        Double.parseDouble(values[1]),
                                                        Math.round(Double.parseDouble(values[3])),   //tempo
                                                        Math.round(Double.parseDouble(values[values.length - 1]))  //distanza
                                                ));
                                            }

                                            processPathData(linesList);
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // No totals of an earlier path are left for the map tap.
                                        processPathData(new ArrayList<>());
                                    }
                                }
                            })
            );

        } else { // file in locale... leggo direttamente

            // Reads the locally stored CSV for a path that has not been uploaded yet.
            List<VideoActivity.VideoData> line = new ArrayList<>();

            File fileCSV = Utils.getVideoDataFile(this, p.interalId);

            try (BufferedReader br = new BufferedReader(new FileReader(fileCSV))) {
                String tempString;

                tempString = br.readLine(); // salto prima riga "intestazione"
                tempString = br.readLine(); // salto seconda riga "dato"

                while ((tempString = br.readLine()) != null) {
                    // StringTokenizer treats consecutive commas as one separator, so an empty
                    // field is not counted as a column.
                    StringTokenizer st = new StringTokenizer(tempString, ",");

                    double latitudine = Double.parseDouble(st.nextToken());
                    double longitudine = Double.parseDouble(st.nextToken());
                    // Column 2 is skipped; the elapsed time is column 3.
                    st.nextToken();

                    double elapsedTime = Double.parseDouble(st.nextToken());
                    // Columns 4 to 7 are skipped, so the distance is read from column 8.
                    st.nextToken();
                    st.nextToken();
                    st.nextToken();
                    st.nextToken();

                    // The cast truncates instead of rounding as the server branch does, so 340.9
                    // becomes 340.
                    long distance = (long) Float.parseFloat(st.nextToken());

                    line.add(new VideoActivity.VideoData(latitudine, longitudine, (long) elapsedTime, distance));
                }

                processPathData(line);

            } catch (Exception e) {
                Utils.warning(e);
                processPathData(new ArrayList<>());
            }
        }

    }

    /**
     * An empty list sends nothing to the map but still zeroes the totals, so onMapClicked then
     * shows placeholders.
     */
    private void processPathData(List<VideoActivity.VideoData> videoData) {
        if (!videoData.isEmpty()) {
            // The map call is posted to the UI thread; when called on the main thread,
            // runOnUiThread runs it at once.
            runOnUiThread(() -> mMapFragment.showPath(videoData, this));
        }

        if (!videoData.isEmpty()) {
            // The last sample's time and distance are taken as the totals for the whole path.
            VideoActivity.VideoData last = videoData.get(videoData.size() - 1);
            time = last.time;
            distance = last.distance;
        } else {
            time = 0;
            distance = 0;
        }
    }

    /**
     * Seleziona l'item aggiungendo le modifiche grafiche per evidenziarlo
     *
     * @param view vista associata all'elemento
     */
    private synchronized void selectPath(View view) {
        // Relies on the fixed child order of the tile_path row: icon at 0, text column at 1,
        // delete button at 2. Reordering the layout makes these casts fail.
        RelativeLayout rl = (RelativeLayout) view;

        view.setBackgroundResource(R.drawable.pathred_corner_background);

        ImageView iv = (ImageView) rl.getChildAt(0);
        iv.setImageResource(R.drawable.info_icon);
        // Clears any spinning animation left from the uploading state, so the info icon stays
        // still.
        iv.setAnimation(null);

        LinearLayout ll = (LinearLayout) rl.getChildAt(1);

        int selectedTextColor = getColor(android.R.color.white);

        ((TextView) ll.getChildAt(0)).setTextColor(selectedTextColor);
        ((TextView) ll.getChildAt(2)).setTextColor(selectedTextColor);

        LinearLayout ll2 = (LinearLayout) ll.getChildAt(1);
        ((TextView) ll2.getChildAt(0)).setTextColor(selectedTextColor);
        ((TextView) ll2.getChildAt(1)).setTextColor(selectedTextColor);

        ((ProgressBar) ll.getChildAt(3)).setProgressTintList(ColorStateList.valueOf(Color.WHITE));

        ((ImageButton) rl.getChildAt(2)).setImageDrawable(getDrawable(R.drawable.trash_white));

        ((TextView) ll.getChildAt(4)).setTextColor(selectedTextColor);
    }

    /**
     * Deseleziona l'item rimuovendo le modifiche grafiche
     *
     * @param view vista associata all'elemento
     */
    private synchronized void unselectPath(View view, VideoActivity.Video video) {
        RelativeLayout rl = (RelativeLayout) view;

        view.setBackgroundResource(R.drawable.white_corner_background);

        // The icon shows the upload state: check for uploaded, spinning refresh for the video the
        // service is uploading now, and warning for the rest.
        ImageView iv = (ImageView) rl.getChildAt(0);
        if (video.uploaded) {
            iv.setImageResource(R.drawable.check_red);
            iv.setAnimation(null);
        } else {
            iv.setImageResource(R.drawable.routes_cell_refresh);

            if (uploadServiceBinder != null && uploadServiceBinder.getCurrentUpload() == video.interalId) {
                // Rotates from 0 to 350 degrees about the icon's centre every 1.5 s, repeating
                // without end.
                RotateAnimation r = new RotateAnimation(0, 350, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                r.setInterpolator(new LinearInterpolator());
                r.setRepeatCount(Animation.INFINITE);
                r.setDuration(1500);

                iv.setAnimation(r);
            } else {
                iv.setAnimation(null);
                iv.setImageResource(R.drawable.routes_warning);
            }
        }

        LinearLayout ll = (LinearLayout) rl.getChildAt(1);

        int deselectedTextColor = getColor(android.R.color.black);

        ((TextView) ll.getChildAt(0)).setTextColor(deselectedTextColor);
        ((TextView) ll.getChildAt(2)).setTextColor(deselectedTextColor);

        LinearLayout ll2 = (LinearLayout) ll.getChildAt(1);
        ((TextView) ll2.getChildAt(0)).setTextColor(deselectedTextColor);
        ((TextView) ll2.getChildAt(1)).setTextColor(deselectedTextColor);

        ((ProgressBar) ll.getChildAt(3)).setProgressTintList(ColorStateList.valueOf(getColor(R.color.red_elite)));

        ((ImageButton) rl.getChildAt(2)).setImageDrawable(getDrawable(R.drawable.trash));

        ((TextView) ll.getChildAt(4)).setTextColor(deselectedTextColor);
    }

    public void deletePath(int i) {
        // The video is captured now, so later rebuilds of paths do not change which video the
        // dialog acts on.
        VideoActivity.Video video = paths.get(i);

        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(this, R.style.MyRVAlertDialogStyle);

        mAlertDialog.setMessage(R.string.path_confirm_delete_message)
                .setPositiveButton(R.string.path_delete, (dialog, which) -> {

                    // Stops the upload first if this video is the one the service is sending.
                    if (uploadServiceBinder != null && video.interalId == uploadServiceBinder.getCurrentUpload()) {
                        uploadServiceBinder.abort();
                    }

                    WebService ws = RetrofitHelper.getInstance().getWebService();

                    disposable.add(
                            ws.deleteVideo(video.serverId)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeWith(new CallbackWrapper<Response<ResponseBody>>() {
                                        @Override
                                        public void onSuccess(Response<ResponseBody> response) {
                                            // On server success, the video, CSV and frame files
                                            // are each deleted. A failed delete is only logged and
                                            // does not stop the steps that follow.
                                            File tempVideo = Utils.getVideoFile(PathActivity.this, video.interalId);
                                            if (!tempVideo.delete()) {
                                                Utils.warning("Unable to delete video file");
                                            }

                                            File tempData = Utils.getVideoDataFile(PathActivity.this, video.interalId);
                                            if (!tempData.delete()) {
                                                Utils.warning("Unable to delete CSV file");
                                            }

                                            File tempFrame = Utils.getVideoShootFile(PathActivity.this, video.interalId);
                                            if (!tempFrame.delete()) {
                                                Utils.warning("Unable to delete frame file");
                                            }

                                            // Removed by interalId (Video.equals), as the list may
                                            // have been rebuilt since the dialog opened.
                                            paths.remove(video);
                                            new VideoHelper(PathActivity.this).deleteVideo(video);
                                            // Rebuilds the list from paths, which no longer holds
                                            // the removed video.
                                            fillAdapters();
                                        }

                                        @Override
                                        public void onErrors(ErrorsModel e) {
                                            // On a server error, the row is only marked deleted in
                                            // the database; the files and the shown list stay as
                                            // they are.
                                            new VideoHelper(PathActivity.this).setDeleted(video);
                                        }
                                    })
                    );
                })

                .setNegativeButton(R.string.cancel, null);

        mAlertDialog.create().show();
    }

    /**
     * Setta gli adapter per la ListView
     */
    final void fillAdapters() {
        // Each call builds fresh item maps and a new adapter from the current paths and sets it on
        // the list.
        List<Map<String, String>> items = new ArrayList<>();

        for (VideoActivity.Video p : paths) {
            Map<String, String> item = new HashMap<>();

            item.put(TITLE, p.name);
            // Shown as "start - end", for example "Rome - Milan".
            item.put(LOCATIONS, p.start + " - " + p.end);
            item.put(SERVERID, p.serverId + "");

            items.add(item);
        }

        SimpleAdapter adapter = new SimpleAdapter(this, items, R.layout.tile_path,
                new String[]{TITLE, LOCATIONS, SERVERID}, new int[]{R.id.path_title, R.id.path_locations, R.id.path_serverId}) {
            // SimpleAdapter first binds the three texts, then the row is styled by the state of
            // paths at the same position. Rows are recycled, so each branch sets the visibility
            // and animation it depends on.
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                RelativeLayout rl = (RelativeLayout) view;

                VideoActivity.Video item = paths.get(position);

                LinearLayout ll = (LinearLayout) rl.getChildAt(1);

                // A negative server id shows "-" in place of the bound id text.
                if (item.serverId < 0) {
                    ((TextView) ll.getChildAt(2)).setText("-");
                }

                ImageView iv = (ImageView) rl.getChildAt(0);

                LinearLayout ll2 = (LinearLayout) ll.getChildAt(1);

                if (!item.uploaded) {
                    TextView tv = ((TextView) ll2.getChildAt(1));
                    tv.setVisibility(View.VISIBLE);
                    // For example, 250000000 of 1500000000 bytes shows "250 MB / 1.5 GB".
                    tv.setText(String.format("%s / %s", formatSize(item.uploadedSize), formatSize(item.size)));

                    ProgressBar pb = ((ProgressBar) ll.getChildAt(3));
                    pb.setVisibility(View.VISIBLE);
                    // Skips the progress when the size is zero, avoiding a division by zero. For
                    // example, 250000000 * 100 / 1500000000 gives 16.
                    if (item.size > 0) {
                        pb.setProgress((int) ((item.uploadedSize * 100) / item.size));
                    }

                    TextView uploading = ((TextView) ll.getChildAt(4));
                    uploading.setVisibility(View.VISIBLE);

                    // Only the video the upload service reports as current gets the refresh icon
                    // and the animated text.
                    if (uploadServiceBinder != null && uploadServiceBinder.getCurrentUpload() == item.interalId) {
                        iv.setImageResource(R.drawable.routes_cell_refresh);
                        uploading.setText(R.string.path_uploading);
                        ValueAnimator ellipsisAnimator;
                        // The animator lives in the text view's tag, so a recycled row reuses it
                        // instead of stacking new ones.
                        Object tag = uploading.getTag();

                        if (tag instanceof ValueAnimator) {
                            ellipsisAnimator = (ValueAnimator) tag;
                        } else {
                            // Over 2 s the int value steps 1, 2, 3 and reaches 4 at the end of
                            // each cycle. These values map to one, two or three dots and to none,
                            // so the text cycles through the dots after the uploading label.
                            ellipsisAnimator = ValueAnimator.ofInt(1, 2, 3, 4);
                            ellipsisAnimator.setDuration(2000);
                            ellipsisAnimator.setInterpolator(new LinearInterpolator());
                            ellipsisAnimator.setRepeatCount(ValueAnimator.INFINITE);
                            ellipsisAnimator.setRepeatMode(ValueAnimator.RESTART);

                            ellipsisAnimator.addUpdateListener(animation -> {
                                int animated = (int) animation.getAnimatedValue();
                                String ellipsis;
                                switch (animated) {
                                    case 1:
                                        ellipsis = ".";
                                        break;
                                    case 2:
                                        ellipsis = "..";
                                        break;
                                    case 3:
                                        ellipsis = "...";
                                        break;

                                    default:
                                        ellipsis = "";
                                }
                                uploading.setText(String.format(Locale.getDefault(), "%s%s",
                                        getString(R.string.path_uploading), ellipsis));
                            });

                            uploading.setTag(ellipsisAnimator);
                            // A row dropped from the list, as when the list is rebuilt or the
                            // activity closes, stops its dots.
                            uploading.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                                @Override
                                public void onViewAttachedToWindow(View v) {
                                }

                                @Override
                                public void onViewDetachedFromWindow(View v) {
                                    stopDots(v);
                                }
                            });
                        }

                        // Rebinding the same row leaves an already running animator alone instead
                        // of restarting it.
                        if (!ellipsisAnimator.isStarted()) {
                            ellipsisAnimator.start();
                        }

                    } else {
                        iv.setImageResource(R.drawable.routes_warning);
                        uploading.setText(R.string.path_upload_interrupted);
                        // The dots stop, so they no longer overwrite the text. Clearing the tag
                        // makes a later upload on this recycled view build a fresh animator.
                        stopDots(uploading);
                        uploading.setTag(null);
                    }

                } else {
                    // Uploaded rows hide the size row, the progress bar and the upload text, and
                    // stop any dots left from an earlier use of the view.
                    iv.setImageResource(R.drawable.check_red);
                    iv.setAnimation(null);
                    ll.getChildAt(1).setVisibility(View.GONE);
                    ((ProgressBar) ll.getChildAt(3)).setVisibility(View.GONE);
                    TextView uploading = ((TextView) ll.getChildAt(4));
                    uploading.setVisibility(View.GONE);
                    stopDots(uploading);
                    uploading.setTag(null);
                }

                ((ImageButton) rl.getChildAt(2)).setOnClickListener(v -> deletePath(position));

                // Highlight is chosen by interalId, not position, so it follows the video after
                // sorting or reloads.
                if (selectedId == item.interalId) {
                    selectPath(rl);
                } else {
                    unselectPath(rl, item);
                }

                return rl;
            }
        };
        final ListView lv = findViewById(R.id.path_list);
        lv.setAdapter(adapter);

    }

    /** Stops the uploading dots a row's text runs, if any. */
    private static void stopDots(View uploading) {
        // Cancels the animator but keeps the tag; callers clear the tag when a new animator should
        // be built later.
        if (uploading.getTag() instanceof ValueAnimator) {
            ((ValueAnimator) uploading.getTag()).cancel();
        }
    }

    /**
     * Decimal units. From 1000000000 bytes up, the size shows as GB truncated to two decimals,
     * e.g. 1234567890 gives "1.23 GB". Below that, it shows whole MB truncated, e.g. 999999999
     * gives "999 MB". The int cast is reached only below 1000000000 bytes, which fits in an int.
     */
    private String formatSize(long b) {
        String result;

        if (b >= 1000000000) {
            result = ((int) ((double) b / 1000000000 * 100)) / 100.0 + " GB";
        } else {
            result = (int) b / 1000000 + " MB";
        }

        return result;
    }

    /**
     * Splits seconds into hours, minutes and seconds, for example 3725 gives "1h 2m 5s". The tests
     * are strict, so 3600 gives "60m 0s" and 60 gives "60s".
     */
    private String formatTime(long s) {
        String result = "";

        if (s > 3600) {
            result = s / 3600 + "h ";
            s %= 3600;
        }
        if (s > 60) {
            result += s / 60 + "m ";
            s %= 60;
        }
        result += s + "s";

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetches the list each time the activity returns to the foreground; with onCreate and
        // onStart, a fresh launch sends three list requests.
        getData();

        // Registered here and unregistered in onPause, so notifications show only while the
        // activity is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter("SHOW_NOTIFICATION"));
    }

    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows each broadcast notification in a small fragment; tapping it opens
            // SetupActivity with the same notification.
            NotificationManager.Notification notification = intent.getParcelableExtra("NOTIFICATION");
            SmallNotificationFragment fragment = SmallNotificationFragment.newInstance(notification);
            fragment.setOnClickListener(v -> {
                Intent nintent = new Intent(PathActivity.this, SetupActivity.class);
                nintent.putExtra("NOTIFICATION", notification);
                startActivity(nintent);
            });
            fragment.show(getSupportFragmentManager());
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Guarded so that a failing unregister is only logged.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_path);

        // loggedUser must be set before any getData or updatePathList call, since both read its
        // id.
        loggedUser = new UserHelper(this).readCurrentUser();

        mMapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.path_map);

        // Binding is asynchronous, so rows drawn before the connection show no upload animation
        // until the list is rebuilt.
        bindService(VideoUploader.getIntent(this), uploadServiceConnection, BIND_ABOVE_CLIENT);

        final ListView lv = findViewById(R.id.path_list);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // SimpleAdapter uses the position as item id, so id indexes paths. An id of -1 is
                // logged and the list is reloaded instead.
                if (id == -1) {
                    CrashReportingService.getInstance().log("abnormal path id -1 [position:" + position + "]... redrawing");
                    updatePathList();
                } else {
                    VideoActivity.Video video = paths.get((int) id);
                    // Tapping the selected row again opens its menu; tapping another row moves the
                    // highlight and draws that path.
                    if (selectedId == video.interalId)
                        openMenu(id);
                    else {
                        // Only the visible children need resetting; rows scrolled off are styled
                        // again by getView when reused.
                        if (selectedId != -1L) unselectAll();
                        selectPath(v);
                        selectedId = video.interalId;
                        drawPath((int) id);
                    }
                }
            }

            private void unselectAll() {
                // le viste figlie partono dalla prima posizione visibile
                int first = lv.getFirstVisiblePosition();
                for (int i = 0; i < lv.getChildCount(); i++) {
                    View v = lv.getChildAt(i);
                    // Adding the first visible position maps each child to its entry in paths.
                    VideoActivity.Video video = paths.get(first + i);
                    unselectPath(v, video);
                }
            }
        });

        final SwipeRefreshLayout srl = findViewById(R.id.swipe_refresh_layout);
        // A pull reloads the list; the spinner is stopped in getData's onComplete.
        srl.setOnRefreshListener(() -> PathActivity.this.getData());
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is allowed only when the first row is at the very top, so an
                // upward scroll of the list is not taken as a refresh.
                int topRowVerticalPosition = lv.getChildCount() == 0 ?
                        0 : lv.getChildAt(0).getTop();
                srl.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);

            }
        });

        // Bound to the main looper, so handleMessage runs on the UI thread and may touch views.
        mHandler = new PathListHandler(this, Looper.getMainLooper());

        getData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the bindService call in onCreate.
        unbindService(uploadServiceConnection);
    }

    /**
     * An uploaded video opens the edit dialog, whose result comes back through
     * onVideoDataConfirmed or onVideoDataCancelled. A local video starts VideoPlayer with its
     * interalId.
     */
    private void openMenu(long item_id) {
        VideoActivity.Video video = paths.get((int) item_id);

        if (video.uploaded) { // file già caricato su server... apro la modifica dei dati

            SavePathFragment fragment = SavePathFragment.newInstance(video.name,
                    video.start, video.end, video.tags, video.interalId);

            fragment.show(getSupportFragmentManager(), SavePathFragment.TAG);

        } else { // file in locale... procedo avviando la riproduzione

            try {
                Intent intent = new Intent(PathActivity.this, VideoPlayer.class);
                intent.putExtra("extra_video_id", video.interalId);
                startActivity(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static Handler getHandler() {
        return mHandler;
    }

    /**
     * Holds the activity weakly so the static handler does not keep a finished activity alive;
     * messages that arrive after it is gone are dropped.
     */
    private static class PathListHandler extends Handler {
        private final WeakReference<PathActivity> mPath;

        public PathListHandler(PathActivity path, Looper looper) {
            super(looper);
            mPath = new WeakReference<>(path);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            Bundle b = inputMessage.getData();
            PathActivity activity = mPath.get();
            if (activity == null) return;

            // updatePathList and updateProgressBar both reload the whole list, which also
            // refreshes each row's progress.
            if (b.containsKey("updatePathList")) {
                activity.updatePathList();
            }

            if (b.containsKey("updateProgressBar")) {
                activity.updatePathList();
            }

            if (b.containsKey("exception")) {
                // The exception value picks one toast; any other value shows nothing.
                String exception = b.getString("exception");
                if (exception.equals("join")) {
                    Toast.makeText(activity, R.string.joinException, Toast.LENGTH_LONG).show();
                }

                if (exception.equals("connection")) {
                    Toast.makeText(activity, R.string.connectionException, Toast.LENGTH_LONG).show();
                }

                if (exception.equals("wifi")) {
                    Toast.makeText(activity, R.string.video_load_delayed, Toast.LENGTH_LONG).show();
                }

                if (exception.equals("file")) {
                    Toast.makeText(activity, R.string.fileNotFoundException, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        getData();

        Uri data = getIntent().getData();
        // Clears the selection; a video id carried in the intent data can set it again just below.
        selectedId = -1;

        if (data != null) {
            VideoHelper videoHelper = new VideoHelper(this);
            paths = videoHelper.getUserVideoList(loggedUser.id);
            // The intent data must be a plain number, or parsing throws.
            long id = Long.parseLong(data.toString());

            for (int i = 0; i < paths.size(); i++) {

                VideoActivity.Video video = paths.get(i);
                if (video.interalId == id) {
                    selectedId = id;
                    drawPath(i);
                    break;
                }
            }
        }

        // Rebuilds the list so the deep-linked selection is highlighted by its interalId.
        updatePathList();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // clear disposes pending calls but, unlike dispose, leaves the container usable for calls
        // added after a restart.
        disposable.clear();
    }

    private void updatePathList() {
        VideoHelper videoHelper = new VideoHelper(this);
        paths = videoHelper.getUserVideoList(loggedUser.id);

        // Videos not uploaded come first, then the newest date first within each group. For
        // example, a local video dated 5 comes before an uploaded one dated 10.
        paths.sort((o1, o2) -> {
            if (o1.uploaded == o2.uploaded) return Long.compare(o2.date, o1.date);
            return o1.uploaded ? 1 : -1;
        });

        fillAdapters();
    }

    public void back(View view) {
        // From the data layer, back returns to the list; from the list, it acts as the system
        // back.
        if (!pathListVisible) {
            findViewById(R.id.paths).setVisibility(View.VISIBLE);
            findViewById(R.id.path_data_layer).setVisibility(View.GONE);
            pathListVisible = true;
        } else {
            onBackPressed();
        }
    }

    public void forceUpload(View view) {
        Intent uploadService = VideoUploader.getIntent(this);

        // All videos the helper reports as unsynced go to the upload service as one array extra.
        List<VideoActivity.Video> videos = new VideoHelper(this).getUnsyncVideoList();
        uploadService.putExtra("videos", videos.toArray(new VideoActivity.Video[0]));

        startService(uploadService);
    }

    private void getData() {
        WebService ws = RetrofitHelper.getInstance().getWebService();

        disposable.add(
                ws.getVideoList(loggedUser.id, true)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new CallbackWrapper<Response<ResponseBody>>() {
                            @Override
                            public void onSuccess(Response<ResponseBody> response) {

                                String jsonStr;
                                final List<VideoActivity.Video> videoList = new ArrayList<>();

                                try {
                                    ResponseBody body = response.body();

                                    // A missing body becomes "", which makes JSONObject throw; the
                                    // catch then leaves the database and paths unchanged.
                                    jsonStr = body != null ? body.string() : "";

                                    JSONObject jsonObj = new JSONObject(jsonStr);
                                    JSONArray records = jsonObj.getJSONArray("records");

                                    for (int i = 0; i < records.length(); i++) {

                                        videoList.add(new VideoActivity.Video(records.get(i).toString()));
                                    }

                                    VideoHelper videoHelper = new VideoHelper(PathActivity.this);
                                    // Rows are cleared before the server records are inserted,
                                    // then paths is reloaded from the database.
                                    videoHelper.deleteSyncVideos(loggedUser.id);
                                    videoHelper.insertVideoList(videoList, loggedUser.id);

                                    paths = videoHelper.getUserVideoList(loggedUser.id);

                                } catch (Exception e) {

                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onComplete() {

                                // Reloads and sorts from the database, then stops the refresh
                                // spinner.
                                updatePathList();

                                ((SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout)).setRefreshing(false);
                                // With nothing selected and a non-empty list, the first row is
                                // selected and drawn; when a row was already selected, the
                                // selection is cleared instead.
                                if (selectedId < 0 && !paths.isEmpty()) {
                                    selectedId = paths.get(0).interalId;
                                    drawPath(0);
                                } else selectedId = -1;
                                // Rebuilds the rows so they show the selection just chosen.
                                fillAdapters();
                            }
                        })
        );

    }

    @Override
    public void onMapClicked() {
        // Swaps the list for the data layer showing the drawn path's duration and average speed.
        findViewById(R.id.paths).setVisibility(View.GONE);
        findViewById(R.id.path_data_layer).setVisibility(View.VISIBLE);

        if (time > 0) {
            ((TextView) findViewById(R.id.path_data_layer_time)).setText(formatTime(time));
            // Metres per second times 3.6 gives km/h, truncated to one decimal. For example, 1234
            // m over 100 s gives 44.424 and is shown as 44.4 km/h.
            double avgVelocity = (int) (((double) distance / time) * 3.6 * 10) / 10.0;
            ((TextView) findViewById(R.id.path_data_layer_velocity))
                    .setText(String.format("%s km/h", avgVelocity));
        } else {
            ((TextView) findViewById(R.id.path_data_layer_time)).setText("---");
            ((TextView) findViewById(R.id.path_data_layer_velocity)).setText("---");
        }

        pathListVisible = false;
    }

    @Override
    public void onVideoDataConfirmed(String name, String start, String end, String tags, long interalId) {
        // Finds the edited video by interalId. When none matches, the method returns before the
        // dialog is dismissed.
        VideoActivity.Video video = null;

        for (VideoActivity.Video p : paths) {
            if (p.interalId == interalId) {
                video = p;
                break;
            }
        }

        if (video == null) {
            return;
        }
        // Only the in-memory entry and the server are changed here; the list shows the new texts
        // once fillAdapters runs on success.
        video.name = name;
        video.start = start;
        video.end = end;
        video.tags = tags;

        UpdateVideoRequest request = new UpdateVideoRequest();
        request.setTitle(video.name);
        request.setStart(video.start);
        request.setEnd(video.end);
        // The personal flag is sent unchanged from the stored entry.
        request.setPersonal(video.personal);
        request.setTags(tags);

        WebService ws = RetrofitHelper.getInstance().getWebService();

        disposable.add(
                ws.updateVideo(video.serverId, request)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new CallbackWrapper<Response<ResponseBody>>() {
                            @Override
                            public void onSuccess(Response<ResponseBody> response) {

                                // The callback already runs on the main thread through observeOn,
                                // so the rebuild runs at once.
                                runOnUiThread(() -> fillAdapters());
                            }

                            @Override
                            public void onErrors(ErrorsModel e) {
                                super.onErrors(e);

                                runOnUiThread(() -> {
                                    try {
                                        Toast.makeText(PathActivity.this, R.string.wsError, Toast.LENGTH_LONG).show();

                                    } catch (Resources.NotFoundException e1) {
                                        e1.printStackTrace();
                                    }
                                });

                            }
                        })
        );

        // The dialog is dismissed as soon as the request is queued, without waiting for the
        // server's reply.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(SavePathFragment.TAG);
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismiss();
        }
    }

    @Override
    public void onVideoDataCancelled() {
        // Cancelling only closes the edit dialog; nothing is changed or sent.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(SavePathFragment.TAG);
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismiss();
        }
    }
}
