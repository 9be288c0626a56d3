package com.torritix.myrealvideo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torritix.myrealvideo.activity.LoginActivity;
import com.torritix.myrealvideo.activity.VideoActivity;
import com.torritix.myrealvideo.db.UserHelper;
import com.torritix.myrealvideo.db.VideoHelper;
import com.torritix.myrealvideo.rest.RetrofitHelper;
import com.torritix.myrealvideo.rest.WebService;
import com.torritix.myrealvideo.rest.models.CreateVideoRequest;
import com.torritix.myrealvideo.util.Utils;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

import standin.webservice.WebServiceStandIn;

/** Shared steps of the tests: waiting for background work, and a stored user. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Starts a fresh stand-in web service where ws_base_url points. The port may be held for a
     * while by another test run on this machine: it is tried again for up to two minutes.
     */
    public static WebServiceStandIn startStandIn() throws IOException, InterruptedException {
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.ws_base_url)).getPort();
        long end = System.currentTimeMillis() + 120_000;
        while (true) {
            try {
                return WebServiceStandIn.start(port);
            } catch (BindException taken) {
                if (System.currentTimeMillis() > end) {
                    throw taken;
                }
                Thread.sleep(200);
            }
        }
    }

    /** The next activity the app starts, waiting for it. */
    public static Intent nextStartedActivity() {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Taps the view showing the string (a button without an id, as in the layouts), failing when none does. */
    public static void click(Activity activity, int textId) {
        View view = withText(activity.getWindow().getDecorView(), activity.getString(textId));
        if (view == null) {
            fail("no view shows " + activity.getString(textId));
        }
        view.performClick();
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Stores a logged-in user with the agreements accepted and the handbook seen, as after a sign in. */
    public static LoginActivity.User storeLoggedUser(long id, String email) {
        LoginActivity.User user = new LoginActivity.User();
        user.id = id;
        user.username = email;
        user.firstName = "Ada";
        user.lastName = "Lovelace";
        user.loggedUser = true;
        user.agreementAccepted = true;
        UserHelper helper = new UserHelper(RuntimeEnvironment.getApplication());
        helper.createUser(user);
        helper.handbookSeen(user);
        user.handbookSeen = true;
        return user;
    }

    /** A stand-in account signed in as after a sign in (its token saved, the user stored); returns its id. */
    public static long signIn(WebServiceStandIn ws) {
        long id = ws.addUser("ada@example.org", "secret", "Ada", "Lovelace").id();
        RetrofitHelper.getInstance().saveTokens(ws.accessToken(id), "refresh");
        storeLoggedUser(id, "ada@example.org");
        return id;
    }

    /** A GPS CSV as VideoActivity writes it: device line, column header, then 4 rows 10 s and 100.5 m apart. */
    public static String gpsCsv() {
        StringBuilder csv = new StringBuilder("#robolectric robolectric - Version 1.5.0 @30.00\n"
                + "Longitude,Latitude,Speed,Distance,Altitude,Averaged Alitude,Horizontal Quality,Vertical Quality,Time\n");
        for (int i = 0; i < 4; i++) {
            csv.append(String.format(Locale.US, "%.6f,%.6f", 9.19 + i * 0.001, 45.46 + i * 0.001))
                    .append(",36.18,").append(i * 100.5f).append(",120.000000,0,5.0,0,").append(i * 10).append('\n');
        }
        return csv.toString();
    }

    /** A path as VideoActivity stores it: its row, a video file of size bytes, the CSV and the frame. */
    public static VideoActivity.Video storeRecordedVideo(long userId, long id, String name, int size) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        byte[] content = new byte[size];
        new Random(id).nextBytes(content);
        Files.write(Utils.getVideoFile(app, id).toPath(), content);
        Files.writeString(Utils.getVideoDataFile(app, id).toPath(), gpsCsv());
        Files.write(Utils.getVideoShootFile(app, id).toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        VideoActivity.Video video = new VideoActivity.Video();
        video.interalId = id;
        video.name = name;
        video.start = "Como";
        video.end = "Lecco";
        video.personal = false;
        video.userId = userId;
        video.date = id;
        video.distance = 301;
        video.size = size;
        video.width = 1280;
        video.height = 720;
        video.tags = "lake";
        new VideoHelper(app).createVideo(video);
        return video;
    }

    /** A path uploaded from the device id: created on the service with its CSV; returns its service id. */
    public static long serviceVideo(long deviceId, String title) throws Exception {
        WebService service = RetrofitHelper.getInstance().getWebService();
        long id = new JSONObject(service.createVideo(new CreateVideoRequest(title, "Como", "Lecco", "2048", "mp4",
                "" + deviceId, false, "302", "Italy", "1", Utils.dateFormat.format(new Date(deviceId)), 1280, 720,
                null)).blockingFirst().body().string()).getLong("id");
        service.uploadVideoCsv(id, MultipartBody.Part.createFormData("data", "text",
                RequestBody.create(gpsCsv().getBytes(), MediaType.parse("text/*")))).blockingFirst();
        return id;
    }

    /** A path recorded here and uploaded: stored as by storeRecordedVideo, on the service, its row marked uploaded. */
    public static VideoActivity.Video storeUploadedVideo(long userId, long id, String name) throws Exception {
        VideoActivity.Video video = storeRecordedVideo(userId, id, name, 2048);
        video.serverId = serviceVideo(id, name);
        video.uploaded = true;
        new VideoHelper(RuntimeEnvironment.getApplication()).setUploaded(video);
        return video;
    }
}
