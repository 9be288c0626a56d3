package com.torritix.myrealvideo.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.torritix.myrealvideo.R;
import com.torritix.myrealvideo.TestSupport;
import com.torritix.myrealvideo.db.VideoHelper;
import com.torritix.myrealvideo.fragments.SavePathFragment;
import com.torritix.myrealvideo.mobileservices.MapFragment;
import com.torritix.myrealvideo.util.Utils;
import com.torritix.myrealvideo.util.VideoPlayer;
import com.torritix.myrealvideo.util.VideoUploader;

import io.reactivex.plugins.RxJavaPlugins;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import standin.webservice.WebServiceStandIn;

/** The paths list synced from the service and the DB, the map, edit, play, delete, upload, refresh. */
@RunWith(RobolectricTestRunner.class)
public class PathActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Atomic because scheduled tasks change it on worker threads while the test thread polls it.
     */
    private final AtomicInteger pending = new AtomicInteger();
    private WebServiceStandIn ws;
    /**
     * Owner of the stored videos and of the lists read back from VideoHelper.
     */
    private long userId;

    @Before
    public void signedIn() throws Exception {
        ws = TestSupport.startStandIn();
        userId = TestSupport.signIn(ws);
        // Granted by default; the local-path test denies it again.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Counts the RxJava work scheduled and not yet run, so a test can wait for every request.
        RxJavaPlugins.setScheduleHandler(run -> {
            // The count rises when work is scheduled, not when it runs, so queued tasks also keep
            // settle() waiting.
            pending.incrementAndGet();
            return () -> {
                try {
                    run.run();
                } finally {
                    // Lowered in finally, so a task that throws still releases settle().
                    pending.decrementAndGet();
                }
            };
        });
    }

    @After
    public void stop() {
        RxJavaPlugins.reset();
        ws.stop();
    }

    private void settle() {
        // Covers only work already scheduled when the count is read; a request started later is
        // not awaited.
        TestSupport.waitUntil(() -> pending.get() == 0);
    }

    /** Opens the screen and waits for its list loads (create, start, resume) to end. */
    private PathActivity open() {
        // setup() runs create, start and resume, each of which starts a list load.
        PathActivity activity = Robolectric.buildActivity(PathActivity.class).setup().get();
        settle();
        return activity;
    }

    private static ListView list(PathActivity activity) {
        return activity.findViewById(R.id.path_list);
    }

    /** The row the list shows at the position, as its adapter makes it. */
    private static RelativeLayout row(PathActivity activity, int position) {
        ListView list = list(activity);
        // A null convertView makes the adapter build a new row from its current data, not a
        // recycled view.
        return (RelativeLayout) list.getAdapter().getView(position, null, list);
    }

    private static List<String> titles(PathActivity activity) {
        List<String> titles = new ArrayList<>();
        // The ListView count covers every adapter item, not only the rows laid out on screen.
        for (int i = 0; i < list(activity).getCount(); i++) {
            titles.add(((TextView) row(activity, i).findViewById(R.id.path_title)).getText().toString());
        }
        return titles;
    }

    private void tap(PathActivity activity, int position) {
        // Passes the position as the item id too, then waits for any request the tap starts.
        list(activity).performItemClick(row(activity, position), position, position);
        settle();
    }

    private static GoogleMap map(PathActivity activity) {
        MapFragment fragment = (MapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.path_map);
        // map[0] is read right after getMapAsync, so it holds a map only if the callback has
        // already run by then.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentByTag("tag.mapFragment"))
                .getMapAsync(m -> map[0] = m);
        return map[0];
    }

    private static String text(PathActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the map, reads time and average speed, and goes back to the list. */
    private static String mapTap(PathActivity activity) {
        // The tap lands on the first point of the drawn path, 45.46, 9.19.
        map(activity).getOnMapClickListener().onMapClick(new LatLng(45.46, 9.19));
        String shown = text(activity, R.id.path_data_layer_time) + " " + text(activity, R.id.path_data_layer_velocity);
        TestSupport.click(activity, R.string.back);
        return shown;
    }

    /** Taps the row and checks that the path of TestSupport.gpsCsv() is drawn anew, from A to B. */
    private void tapDraws(PathActivity activity, int position) {
        GoogleMap map = map(activity);
        // A copy taken before the tap, so that a reused polyline is not counted as a new drawing.
        List<Polyline> before = new ArrayList<>(map.getPolylines());
        tap(activity, position);
        assertEquals(1, map.getPolylines().size());
        assertFalse(before.contains(map.getPolylines().get(0)));
        List<LatLng> drawn = map.getPolylines().get(0).getPoints();
        // Four points, each 0.001 degrees further in both axes: for example, i = 3 gives 45.463,
        // 9.193.
        assertEquals(4, drawn.size());
        for (int i = 0; i < drawn.size(); i++) {
            assertEquals(45.46 + i * 0.001, drawn.get(i).latitude, 1e-9);
            assertEquals(9.19 + i * 0.001, drawn.get(i).longitude, 1e-9);
        }
        assertEquals(2, map.getMarkers().size());
    }

    private static void delete(PathActivity activity, int position) {
        // The delete button is the row's third child, index 2.
        row(activity, position).getChildAt(2).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.path_confirm_delete_message),
                shadowOf(dialog).getMessage().toString());
        // Confirming runs the delete; the caller settles or waits afterward.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listsDrawsFromTheServiceAndEditsAnUploadedPath() throws Exception {
        // A local recording with the larger value, and a video known only to the service.
        TestSupport.storeRecordedVideo(userId, 1_700_000_200_000L, "Morning ride", 2048);
        long serverId = TestSupport.serviceVideo(1_700_000_100_000L, "Lake");
        PathActivity activity = open();
        // The local path is listed before the service one.
        assertEquals(List.of("Morning ride", "Lake"), titles(activity));

        tapDraws(activity, 1);
        // The data layer shows time and average speed for the service path.
        assertEquals("30s 36.2 km/h", mapTap(activity));

        // A second tap on the uploaded row opens the edit fragment with its current title.
        tap(activity, 1);
        SavePathFragment edit = (SavePathFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(SavePathFragment.TAG);
        EditText name = edit.requireView().findViewById(R.id.tags_input);
        assertEquals("Lake", name.getText().toString());
        name.setText("Lake Como");
        edit.requireView().findViewById(R.id.save_button).performClick();
        settle();
        // Saving sends the new title to the service, and the list then shows it.
        assertEquals("Lake Como", ws.video(serverId).title());
        assertEquals(List.of("Morning ride", "Lake Como"), titles(activity));
    }

    @Test
    public void drawsALocalPathFromItsCsvAndASecondTapPlaysIt() throws Exception {
        // Map taps reach the screen without a location permission too.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TestSupport.storeRecordedVideo(userId, 1_700_000_100_000L, "Evening ride", 2048);
        TestSupport.storeRecordedVideo(userId, 1_700_000_200_000L, "Morning ride", 2048);
        PathActivity activity = open();
        // Of the two local paths, the one with the larger value comes first.
        assertEquals(List.of("Morning ride", "Evening ride"), titles(activity));

        tapDraws(activity, 1);
        // The local path, drawn from its CSV, shows a different average speed from the service
        // path.
        assertEquals("30s 36.1 km/h", mapTap(activity));

        tap(activity, 1);
        // A second tap on a local row plays it instead of editing.
        Intent play = TestSupport.nextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
        // The id extra is the value the evening ride was stored with.
        assertEquals(1_700_000_100_000L, play.getLongExtra(VideoPlayer.EXTRA_VIDEO_ID, 0));
    }

    @Test
    public void listPutsLocalPathsFirstAndTheNewestFirstAndLeavesDeletedOnesOut() throws Exception {
        TestSupport.serviceVideo(1_700_000_300_000L, "Uploaded old");
        TestSupport.storeRecordedVideo(userId, 1_700_000_100_000L, "Local old", 2048);
        TestSupport.serviceVideo(1_700_000_400_000L, "Uploaded new");
        TestSupport.storeRecordedVideo(userId, 1_700_000_200_000L, "Local new", 2048);
        // Deleted while the service was unreachable: the row is only marked, the service still has it.
        new VideoHelper(app).setDeleted(TestSupport.storeUploadedVideo(userId, 1_700_000_500_000L, "Deleted"));
        // Local paths come first even though both uploaded values are larger: 200 000 before 100
        // 000 among local, 400 000 before 300 000 among uploaded; the marked row is left out
        // although the service still has it.
        assertEquals(List.of("Local new", "Local old", "Uploaded new", "Uploaded old"), titles(open()));
    }

    @Test
    public void deleteRemovesOnTheServiceThenFilesAndRowAndAServiceErrorOnlyMarksTheRow() throws Exception {
        // An uploaded video, listed after the local one, so it sits at position 1.
        VideoActivity.Video recorded = TestSupport.storeUploadedVideo(userId, 1_700_000_100_000L, "Lake");
        VideoActivity.Video local = TestSupport.storeRecordedVideo(userId, 1_700_000_200_000L, "Morning ride", 2048);
        PathActivity activity = open();

        delete(activity, 1);
        settle();
        // The service copy, the video, data and shoot files, and the row all disappear.
        assertNull(ws.video(recorded.serverId));
        assertFalse(Utils.getVideoFile(app, recorded.interalId).exists());
        assertFalse(Utils.getVideoDataFile(app, recorded.interalId).exists());
        assertFalse(Utils.getVideoShootFile(app, recorded.interalId).exists());
        assertEquals(List.of("Morning ride"), titles(activity));

        ws.stop();
        delete(activity, 0);
        VideoHelper helper = new VideoHelper(app);
        // The row leaves the active list at once and appears in the deleted list, while its video
        // file stays on disk.
        TestSupport.waitUntil(() -> helper.getUserVideoList(userId).isEmpty());
        assertEquals(local.interalId, helper.getUserDeletedVideoList(userId).get(0).interalId);
        assertTrue(Utils.getVideoFile(app, local.interalId).exists());
    }

    @Test
    public void forceUploadStartsTheUnsyncedVideosAndSwipeRefreshReloads() throws Exception {
        VideoActivity.Video local = TestSupport.storeRecordedVideo(userId, 1_700_000_200_000L, "Morning ride", 2048);
        PathActivity activity = open();
        TestSupport.click(activity, R.string.path_upload_all);
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // The last started service is taken, so services started earlier do not matter.
        Intent upload = started.get(started.size() - 1);
        assertEquals(VideoUploader.class.getName(), upload.getComponent().getClassName());
        // The extra holds exactly the one unsynced local video.
        assertArrayEquals(new VideoActivity.Video[] {local},
                (VideoActivity.Video[]) upload.getSerializableExtra(VideoUploader.EXTRA_VIDEOS));

        // Added after the screen opened, so only a refresh can bring it into the list.
        TestSupport.serviceVideo(1_700_000_100_000L, "Lake");
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh_layout);
        refresh.setRefreshing(true);
        // Calls the listener stored in the private mListener field directly, as a swipe would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        settle();
        assertEquals(List.of("Morning ride", "Lake"), titles(activity));
        // The reload also turns the refresh indicator off.
        assertFalse(refresh.isRefreshing());
    }

    /** The uploading text's dots of the first row the list lays out. */
    private static ValueAnimator dots(PathActivity activity) {
        // The path through the layout: the row's second child, that child's fifth child, the
        // uploading text, whose tag holds the animator.
        return (ValueAnimator) ((LinearLayout) ((RelativeLayout) list(activity).getChildAt(0)).getChildAt(1))
                .getChildAt(4).getTag();
    }

    /** The upload service's progress message, which redraws the list; then a few frames. */
    private static void progress() {
        Message message = new Message();
        // The screen's handler reacts to a bundle with this key; the value is left empty.
        message.getData().putString("updateProgressBar", "");
        PathActivity.getHandler().sendMessage(message);
        // Runs the message and the redraw it causes, then 100 ms of frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void uploadingDotsStopWhenTheUploadStops() throws Exception {
        long id = TestSupport.storeRecordedVideo(userId, 1_700_000_200_000L, "Morning ride", 2048).interalId;
        VideoUploader uploader = Robolectric.buildService(VideoUploader.class).create().get();
        // The screen treats this video as uploading because the service's currentUpload equals its
        // id.
        ReflectionHelpers.setField(uploader, "currentUpload", id);
        // Makes the screen's bind to VideoUploader return this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VideoUploader.class),
                uploader.onBind(null));
        PathActivity activity = open();
        // Frames run only as the clock moves on, so the 2 s dots are seen running.
        ShadowChoreographer.setPaused(true);
        progress();
        ValueAnimator dots = dots(activity);
        // The progress redraw starts the dots for the uploading row.
        assertTrue(dots.isStarted());

        // The upload stops and the row is drawn again for it, as when the list recycles it.
        ReflectionHelpers.setField(uploader, "currentUpload", -1L);
        // Passing the laid-out child as convertView redraws that same row, so its animator can be
        // checked.
        RelativeLayout row = (RelativeLayout) list(activity).getAdapter().getView(0, list(activity).getChildAt(0), list(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A second later, the dots have stopped and the text reads as interrupted.
        assertFalse(dots.isStarted());
        assertEquals(activity.getString(R.string.path_upload_interrupted),
                ((TextView) ((LinearLayout) row.getChildAt(1)).getChildAt(4)).getText().toString());

        // Uploading again, then the service's progress message at the end rebuilds the list.
        ReflectionHelpers.setField(uploader, "currentUpload", id);
        progress();
        dots = dots(activity);
        // Uploading again starts a new animator, read again from the laid-out row.
        assertTrue(dots.isStarted());
        ReflectionHelpers.setField(uploader, "currentUpload", -1L);
        progress();
        // The final progress message rebuilds the list, and the dots stop without a recycled row.
        assertFalse(dots.isStarted());
    }
}
