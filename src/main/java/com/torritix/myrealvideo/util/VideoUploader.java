/*
 * Uploads recorded videos to a server one at a time, from a queue fed by start intents, while
 * running as a foreground service. A video's upload runs as a chain of callbacks. upload creates
 * the server record, and uploadParts fetches the missing part numbers into the shared missingParts
 * array. uploadSinglePart sends those parts one by one through presigned form posts, then waits
 * and asks the server again. When nothing is missing, callPostVideoData sends the data file and
 * callVideoShot sends a JPEG frame, then frees the slot and calls uploadNext. The currentUpload
 * slot keeps a second video from starting while one is in flight.
 */
package com.torritix.myrealvideo.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaMetadataRetriever;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.torritix.myrealvideo.MyRealVideo;
import com.torritix.myrealvideo.R;
import com.torritix.myrealvideo.activity.HomeActivity;
import com.torritix.myrealvideo.activity.PathActivity;
import com.torritix.myrealvideo.activity.VideoActivity.Video;
import com.torritix.myrealvideo.activity.VideoActivity.VideoPart;
import com.torritix.myrealvideo.db.VideoHelper;
import com.torritix.myrealvideo.rest.CallbackWrapper;
import com.torritix.myrealvideo.rest.RetrofitHelper;
import com.torritix.myrealvideo.rest.WebService;
import com.torritix.myrealvideo.rest.models.CreateVideoRequest;
import com.torritix.myrealvideo.rest.models.ErrorsModel;
import com.torritix.myrealvideo.rest.models.MissingPartsModel;
import com.torritix.myrealvideo.rest.models.UrlModel;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Response;

/**
 * This service uploads videos asynchronously
 */
public class VideoUploader extends Service {

  /**
   * Part size in bytes, 5 × 1024 × 1024. A 12 MiB file splits into ceil(12 / 5) = 3 parts, and the
   * last part holds 2 MiB.
   */
  private static final long BUFFER_SIZE = 5242880L;

  /**
   * Extra key for a single Video; EXTRA_VIDEOS below expects a Video[] array.
   */
  public static final String EXTRA_VIDEO = "video";
  public static final String EXTRA_VIDEOS = "videos";

  /**
   * Builds an explicit intent for this service; callers put the videos in the extras above before
   * starting it.
   */
  public static Intent getIntent(Context context) {
    return new Intent(context, VideoUploader.class);
  }

  /**
   * Created in onCreate; stores each video's uploaded size and uploaded flag.
   */
  private VideoHelper helper;

  /**
   * First-in, first-out queue of waiting videos: the add methods offer to its tail and uploadNext
   * polls its head. Its contains check depends on how Video defines equals.
   */
  private final Deque<Video> uploadingVideo = new ConcurrentLinkedDeque<>();

  /**
   * Internal ID of the video in flight, or -1 when the slot is free. uploadNext starts nothing
   * while it is 0 or more, and the error callbacks below set it back to -1.
   */
  private long currentUpload = -1;
  private final CompositeDisposable disposable = new CompositeDisposable();

  /**
   * One 5 MiB array reused for every part. Parts are sent one after another, so it is refilled
   * only after the previous part's request has finished.
   */
  private final byte[] buffer = new byte[(int)BUFFER_SIZE];
  /**
   * 1-based part numbers still to send. Each successful uploadParts call replaces the array, and
   * uploadSinglePart walks it by index.
   */
  private int[] missingParts = new int[0];

  /**
   * Opened in onCreate and closed in onDestroy; log writes to it.
   */
  private TransactionLogger logger = new TransactionLogger("upload_");

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new binder, but all of them act on this one service instance.
    return new LocalBinder();
  }

  /**
   * Runs on each start; one intent may carry both extras, and the array is queued before the
   * single video.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      Serializable videos = intent.getSerializableExtra(EXTRA_VIDEOS);
      if (videos instanceof Video[])
        addMultipleVideos(Arrays.asList((Video[]) videos));

      Serializable video = intent.getSerializableExtra(EXTRA_VIDEO);
      if (video instanceof Video)
        addSingleVideo((Video) video);

      // Starts the head of the queue if the slot is free and a user is logged in; otherwise the
      // videos just wait in the queue.
      uploadNext();
    }

    // After the process is killed the system may restart the service with a null intent, which the
    // check above skips.
    return START_STICKY;
  }

  @Override
  public void onCreate() {
    helper = new VideoHelper(this);
    logger.open();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Cancels every pending request, so no callback runs after the service is gone.
    disposable.dispose();
    logger.close();
  }

  /**
   * Ignores a video that is already queued or whose internal ID is the one in flight. For example,
   * with currentUpload 7, a second start for video 7 is dropped.
   */
  private synchronized void addSingleVideo(Video video) {
    log(video.name + " add to upload list");
    log("current upload = " + currentUpload + ", video internal ID = " + video.interalId);
    if (!uploadingVideo.contains(video) && currentUpload != video.interalId)
      uploadingVideo.offer(video);
  }

  /**
   * Same filter as addSingleVideo, applied to each video in order; synchronized so the contains
   * check and the offer cannot interleave with another add.
   */
  private synchronized void addMultipleVideos(List<Video> videos) {
    for (Video video: videos) {
      log(video.name + " add to upload list");
      log("current upload = " + currentUpload + ", video internal ID = " + video.interalId);
      if (!uploadingVideo.contains(video) && currentUpload != video.interalId)
        uploadingVideo.offer(video);
    }
  }

  public class LocalBinder extends Binder {

    public long getCurrentUpload() {
      return currentUpload;
    }

    /**
     * Disposes every pending request, so their callbacks no longer run, and frees the slot.
     */
    public void abort() {
      // clear, unlike dispose, leaves the container open, so later uploads can still add requests.
      disposable.clear();
      // Nothing calls uploadNext here, so queued videos wait until the next start command.
      currentUpload = -1;
    }

  }

  /**
   * Take a screeshot of the video so we can later retrieve
   * it online
   * @param video the video to take the screenshot of
   * @throws IOException on errors
   */
  private void generateScreenshot(Video video) throws IOException {
    // Times in microseconds, as getFrameAtTime expects: 1.8 s, 0.6 s and 0.06 s, tried in that
    // order.
    long[] frames = new long[] { 1_800_000L, 600_000L, 60_000L };
    log("Start taking screenshoot");

    Context context = MyRealVideo.getInstance().getApplicationContext();
    String path = Utils.getVideoFile(context, video.interalId).getPath();
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    retriever.setDataSource(path);
    Bitmap bitmap = null;

    // Stops at the first frame the retriever returns. If all three are null, no image file is
    // written, and callVideoShot then skips the frame request.
    for (int i = 0; i < 3; i++) {
      bitmap = retriever.getFrameAtTime(frames[i]);
      if (bitmap != null) {
        // Overwrites any earlier image for this video at JPEG quality 100.
        FileOutputStream fos = new FileOutputStream(Utils.getVideoShootFile(context, video.interalId));
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        fos.close();

        break;
      }
    }
    retriever.release();

    if (bitmap != null) {
      log("Screenshoot taken");
    } else {
      log("Screenshoot not taken (unavailable frames at timing)");
    }
  }

  /**
   * Last step of a video's chain, reached after the data file request. Every branch frees the
   * slot, so the next video can start.
   */
  private void callVideoShot(Video video) {
    log(video.name + " GPS data uploaded");
    File file = Utils.getVideoShootFile(MyRealVideo.getInstance().getApplicationContext(), video.interalId);

    if (file.exists()) {
      // The buffer is sized to the whole file, so one read call is expected to fill it.
      byte[] data = new byte[(int) file.length()];
      FileInputStream inputStream = null;

      try {
        inputStream = new FileInputStream(file);
        if (inputStream.read(data) == 0) {
          System.out.println("No byte read for video shot");
        }
      } catch (Throwable e) {
        try {
          e.printStackTrace();

          currentUpload = -1;
          uploadNext();
        } finally {
          if (inputStream != null)
            try { inputStream.close(); } catch (Exception ex) { }
        }
        return;
      }

      try { inputStream.close(); } catch (Exception e) { }
      // The image goes as a multipart field named "data" with file name "data".
      RequestBody rb = RequestBody.create(data, MediaType.parse("application/octet-stream"));
      MultipartBody.Part imgFile = MultipartBody.Part.createFormData("data", "data", rb);

      WebService webService = RetrofitHelper.getInstance().getWebService();
      disposable.add(webService.uploadVideoFrame(video.serverId, imgFile)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribeWith(new CallbackWrapper<Response<ResponseBody>>() {

            @Override
            public void onSuccess(Response<ResponseBody> response) {
              log("Post video frame success");
            }

            @Override
            public void onErrors(ErrorsModel errors) {
              super.onErrors(errors);
              currentUpload = -1;
            }

            @Override
            public void onComplete() {
              super.onComplete();
              // Here, after the frame request ends, the slot is freed for the next video; an
              // error frees only the slot.
              currentUpload = -1;
              uploadNext();
            }
          })
      );
    } else {
      currentUpload = -1;
      uploadNext();
    }
  }

  /**
   * Reads the data file byte by byte into a string, sends it as field "data" with file name
   * "text", then chains to callVideoShot on completion. If reading or building the request throws,
   * it goes straight to callVideoShot, so the frame is still sent and the queue still advances.
   */
  private void callPostVideoData(File csvFile, Video video) {
    FileInputStream inputStream = null;
    try {
      inputStream = new FileInputStream(csvFile);
      StringBuilder sb = new StringBuilder();
      int data;
      while ((data = inputStream.read()) != -1)
        sb.append((char) data);
      inputStream.close();
      // Nulled after closing, so the finally block does not close it a second time.
      inputStream = null;

      byte[] fileData = sb.toString().getBytes();
      RequestBody rb = RequestBody.create(fileData, MediaType.parse("text/*"));
      MultipartBody.Part csvPart = MultipartBody.Part.createFormData("data", "text", rb);

      WebService webService = RetrofitHelper.getInstance().getWebService();
      disposable.add(webService.uploadVideoCsv(video.serverId, csvPart)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribeWith(new CallbackWrapper<Response<ResponseBody>>() {
            @Override
            public void onSuccess(Response<ResponseBody> response) {
              log("Post video CSV successful");
            }

            @Override
            public void onErrors(ErrorsModel errors) {
              super.onErrors(errors);
              currentUpload = -1;
            }

            @Override
            public void onComplete() {
              super.onComplete();
              // Chains to the frame upload only after the data file request has ended.
              callVideoShot(video);
            }
          })
      );
    } catch (Throwable e) {
      e.printStackTrace();
      callVideoShot(video);
    } finally {
      if (inputStream != null)
        try { inputStream.close(); } catch (Exception e) {}
    }
  }

  /**
   * This method will make the upload of a part with a predetermined
   * number of attempt. If a single parts upload fails it will retry up to
   * 5 times, and if it fails then entire upload is interrupted.
   *
   * @param video the video to upload
   * @param partIndex the index in the missing parts list of the part to upload
   * @param attempt the number of attempt to make
   * @param totalParts total number of parts to upload
   * @param videoFile file to use for upload
   */
  private void uploadSinglePart(Video video, int partIndex,
                                int attempt, int totalParts, File videoFile) {
    // Past the end of the list, the service waits 5 s, off the main thread, and then asks the
    // server again with retry set. Any part still missing restarts the loop at index 0, and an
    // empty list finishes the upload.
    if (partIndex >= missingParts.length) {
      disposable.add(Observable.timer(5, TimeUnit.SECONDS)
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(tick -> {
            log("---> Final check after video upload");
            uploadParts(video, true);
          }));

      return;
    }

    // A negative index returns without freeing the slot.
    if (partIndex < 0) {
      log("Unable to determine part index to upload");
      return;
    }

    // Index into missingParts, not a part number: index 0 with missingParts [2, 5] sends part 2.
    int currentPart = missingParts[partIndex];
    log(video.name + " loading part " + currentPart + " / " + totalParts);

    try {
      InputStream fis = new FileInputStream(videoFile);
      // Skips to the start of the part: part 3 skips 5,242,880 × 2 = 10,485,760 bytes.
      long skip = fis.skip((long) buffer.length * (currentPart - 1));
      if (skip == 0)
        log("Unable to skip to go to current part");
      // The last part is usually short and is copied to its exact length, so only real file bytes
      // are sent. A full read reuses the shared buffer directly.
      int read = fis.read(buffer);
      fis.close();

      VideoPart part = new VideoPart();
      if (read == buffer.length)
        part.content = buffer;
      else
        part.content = Arrays.copyOf(buffer, read);

      part.videoId = video.serverId;
      part.partNo = currentPart;
      part.size = part.content.length;
      // totalParts comes from the file's length on disk, so only the part with that number is
      // flagged as last.
      part.lastPart = (currentPart == totalParts);

      WebService webService = RetrofitHelper.getInstance().getWebService();
      // First asks the server for a signed upload target for this part. concatMap then turns that
      // answer into one Boolean, which is emitted once the part has been posted to the target.
      disposable.add(webService.getUploadVideoPartUrl(video.serverId, part.partNo)
          .subscribeOn(Schedulers.io())
          .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
          .concatMap(response -> Observable.<Boolean>create(emitter -> {
            UrlModel urlModel = response.body();
            if (urlModel == null) {
              log("Unable to get upload URI");

              emitter.onError(new Exception("Unable to get upload URI"));
              return;
            }

            String url = urlModel.getUrl();
            UrlModel.Fields fields = urlModel.getFields();

            try {
              RequestBody rb = RequestBody.create(part.content,
                  MediaType.parse("application/octet-stream"));

              // Fields from the server's signed policy come before the file content, which is the
              // last part of the form.
              RequestBody requestBody = new MultipartBody.Builder()
                  .addFormDataPart("key", fields.getKey())
                  .addFormDataPart("AWSAccessKeyId", fields.getAccessKeyId())
                  .addFormDataPart("x-amz-security-token", fields.getSecurityToken())
                  .addFormDataPart("Policy", fields.getPolicy())
                  .addFormDataPart("Signature", fields.getSignature())
                  .addFormDataPart("Content-Type", "application/octet-stream")
                  .addFormDataPart("file", "file", rb)
                  .build();

              okhttp3.Request request = new okhttp3.Request.Builder()
                  .url(url)
                  .post(requestBody)
                  .build();

              // A new client is built for each part, with 10-minute timeouts in place of OkHttp's
              // 10-second defaults, so a slow 5 MiB post is not cut off.
              OkHttpClient.Builder client = new OkHttpClient.Builder()
                  .connectTimeout(10, TimeUnit.MINUTES)
                  .readTimeout(10, TimeUnit.MINUTES)
                  .writeTimeout(10, TimeUnit.MINUTES);
              client.connectionPool(new ConnectionPool(5, 10, TimeUnit.MINUTES));

              OkHttpClient httpClient = client.build();

              // execute blocks, so it runs on an io thread. An HTTP status outside 2xx emits
              // false, which the outer callback counts as a failed attempt.
              disposable.add(Observable.fromCallable(() -> httpClient.newCall(request).execute())
                  .subscribeOn(Schedulers.io())
                  .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                  .subscribeWith(new CallbackWrapper<okhttp3.Response>() {
                    @Override
                    public void onSuccess(okhttp3.Response partResponse) {
                      emitter.onNext(partResponse.isSuccessful());
                    }

                    @Override
                    public void onErrors(ErrorsModel errorsModel) {
                      log("Unable to post part");
                      emitter.onError(new Exception("Unable to post part"));
                    }
                  })
              );
            } catch (Throwable e) {
              e.printStackTrace();
              // A failure while building the request also emits false and so uses up one attempt.
              emitter.onNext(false);
            }
          }))
          .subscribeWith(new CallbackWrapper<Boolean>() {

            @Override
            public void onSuccess(Boolean response) {
              if (!response) {
                // A rejected part counts as an error: resent at the same index while attempts
                // remain.
                onErrors(null);
              } else {
                log("Send part ==> " + currentPart);
                if (part.content.length > 0) {
                  // Counts the bytes that were sent, saves the new total, and the handler below
                  // tells the path screen to redraw its progress bar.
                  video.uploadedSize += part.content.length;
                }

                helper.setUploadedSize(video);

                Handler handlerProgressBar = PathActivity.getHandler();
                if (handlerProgressBar != null) {
                  Message msg = handlerProgressBar.obtainMessage();
                  Bundle bundle = new Bundle();
                  bundle.putString("updateProgressBar", "");
                  msg.setData(bundle);
                  handlerProgressBar.sendMessage(msg);
                }

                // Moves to the next index with a fresh budget of five attempts.
                uploadSinglePart(video, partIndex + 1, 5, totalParts, videoFile);
              }
            }

            @Override
            public void onErrors(ErrorsModel errors) {
              // Starting from 5, the calls run with 5, 4, 3, 2 and 1, so a part is sent at most
              // five times before the upload stops.
              if (attempt - 1 > 0) {
                log("Retrying to send part with attempt " + (attempt - 1));
                uploadSinglePart(video, partIndex, attempt - 1,  totalParts, videoFile);
              } else {
                log("No more attempts available");
                // uploadNext is not called here, so the next queued video starts on the next start
                // command.
                currentUpload = -1;
              }
            }
          })
      );
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Asks the runtime to collect garbage after each part is scheduled, since short parts allocate
    // a fresh copy of up to 5 MiB.
    Runtime.getRuntime().gc();
  }

  /**
   * Checks run in order: a logged-in user, then a free slot, then a waiting video. Each failed
   * check returns and leaves the queue as it is.
   */
  private void uploadNext() {
    Context context = MyRealVideo.getInstance().getApplicationContext();
    SharedPreferences prefs = context.getSharedPreferences("userData", MODE_PRIVATE);

    // An empty token in the "userData" preferences means no user is logged in.
    String token = prefs.getString("token", "");
    if (TextUtils.isEmpty(token)) {
      log("No user logged, skipping upload");
      return;
    }

    if (currentUpload >= 0) {
      log("Another video is already being processed, skipping upload");
      return;
    }

    Video toUpload = uploadingVideo.poll();
    if (toUpload == null) {
      // An empty queue ends foreground mode and removes the ongoing notification.
      stopForeground(true);
      log("No more videos to upload");
      return;
    }

    // Foreground mode, with notification ID 42, begins before the upload chain starts.
    startForeground(42, getUploadingNotification());
    log("Starting upload...");
    try {
      upload(toUpload);
    } catch (Exception e) {
      log("Error " + e.getMessage());
      Utils.error(e);
    }
  }

  /**
   * Send a Video track to the server.
   *
   * @param video the track to send
   */
  private void upload(Video video) {
    Context context = MyRealVideo.getInstance().getApplicationContext();
    // Set before the checks below, so a video queued again while this one runs is not added a
    // second time. A start refused for the network frees it again, so a later start uploads it.
    currentUpload = video.interalId;

    try {
      // Offline: a toast explains why and the slot is freed. The video has already been taken off
      // the queue by uploadNext.
      if (!Utils.isConnected()) {
        try { Toast.makeText(context, R.string.error_upload_not_reachable, Toast.LENGTH_LONG).show(); } catch (Exception e) { e.printStackTrace(); }

        currentUpload = -1;
        return;
      }

      // Off Wi-Fi, the upload goes ahead only if Utils.canUseMobileData allows it.
      if (!Utils.isConnectedWifi()) {
        if (!Utils.canUseMobileData()) {
          try { Toast.makeText(context, R.string.error_upload_wifi, Toast.LENGTH_LONG).show(); } catch (Exception e) { e.printStackTrace(); }

          currentUpload = -1;
          return;
        }
      }

      //Update the progressbar for the first time
      Handler handlerProgressBar = PathActivity.getHandler();
      if (handlerProgressBar != null) {
        Message msg = handlerProgressBar.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("updateProgressBar", "");
        msg.setData(bundle);
        handlerProgressBar.sendMessage(msg);
      }

      // The frame is captured before the server record is made. An IOException here reaches the
      // outer catch, which frees the slot and makes no request.
      generateScreenshot(video);
      log("Start upload " + video.name);
      log(video.name + " size " + video.size);

      File csvFile = Utils.getVideoDataFile(context, video.interalId);

      // Reverse geocode the point on the third line of the data file to get the country
      try {
        if (Geocoder.isPresent()) {
  				BufferedReader reader = new BufferedReader(new FileReader(csvFile));

  				// Skips the first two lines. The third line's first two comma fields are read as
  				// longitude, then latitude: "12.5,41.9,..." gives lng 12.5 and lat 41.9.
  				reader.readLine();
  				reader.readLine();
  				String line = reader.readLine();
  				reader.close();

  				StringTokenizer tok = new StringTokenizer(line,",");

  				Geocoder gc = new Geocoder(context);
  				List<Address> addresses;
  				double lng = Double.parseDouble(tok.nextToken());
  				double lat = Double.parseDouble(tok.nextToken());
  				addresses = gc.getFromLocation(lat,lng,1);
  				if(addresses.size() > 0){
  					video.country = addresses.get(0).getCountryName();
  				}
			  }
      } catch (Exception ex) {
        log("Unexpected network unavailable or I/O exception on reverse geocoding (" + ex.getMessage() + ")");
      }

      log(video.name + " created");
      // Numeric fields go to the server as strings, and the date is formatted with
      // Utils.dateFormat.
      CreateVideoRequest request = new CreateVideoRequest(
          video.name,
          video.start,
          video.end,
          "" + video.size,
          "mp4",
          "" + video.interalId,
          video.personal,
          "" + video.distance,
          video.country,
          "1",
          "" + Utils.dateFormat.format(new Date(video.date)),
          video.width,
          video.height,
          video.tags);

      WebService webService = RetrofitHelper.getInstance().getWebService();

      disposable.add(webService.createVideo(request)
          .subscribeOn(Schedulers.io())
          .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
          .subscribeWith(new CallbackWrapper<Response<ResponseBody>>() {

            @Override
            public void onSuccess(Response<ResponseBody> response) {
              ResponseBody videoModel = response.body();

              if (videoModel != null) {
                try {
                  String json = new String(videoModel.bytes());

                  JSONObject obj = new JSONObject(json);
                  // The server's ID comes from the "id" field of the JSON body. If parsing fails,
                  // serverId keeps its old value and the part step still runs.
                  video.serverId = obj.getLong("id");
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }

              uploadParts(video, false);
            }

            @Override
            public void onErrors(ErrorsModel errors) {
              super.onErrors(errors);
              currentUpload = -1;
            }
          })
      );
    } catch (Exception e) {
      log("Unable to create video " + e.getMessage());
      e.printStackTrace();
      currentUpload = -1;
    }
  }

  /**
   * Asks the server which parts are still missing. retry only adds logging of the list; both cases
   * then send the parts or finish the video.
   */
  private void uploadParts(Video video, boolean retry) {
    WebService webService = RetrofitHelper.getInstance().getWebService();

    disposable.add(webService.getVideoMissingParts(video.serverId)
        .subscribeOn(Schedulers.io())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribeWith(new CallbackWrapper<Response<MissingPartsModel>>() {

          @Override
          public void onSuccess(Response<MissingPartsModel> response) {
            MissingPartsModel parts = response.body();
            if (parts != null) {
              // The server's list and byte count replace the local ones, so an upload that was
              // stopped resumes from what the server already holds.
              missingParts = parts.getIndexes();
              video.uploadedSize = parts.getUploadedSize();
            } else {
              video.uploadedSize = 0;

              // With no body, every part is treated as missing: a size of 12,582,912 bytes gives
              // ceil(2.4) = 3 and the list [1, 2, 3].
              int totalParts = (int) Math.round(Math.ceil(video.size / (double) BUFFER_SIZE));
              missingParts = new int[totalParts];
              for (int i = 0; i < totalParts; i++) {
                missingParts[i] = i + 1;
              }
            }

            Context context = MyRealVideo.getInstance().getApplicationContext();
            File videoFile = Utils.getVideoFile(context, video.interalId);
            File csvFile = Utils.getVideoDataFile(context, video.interalId);

            // Computed from the file on disk; it flags the last part and appears in the log.
            int totalParts = (int) Math.ceil(videoFile.length() / (double) BUFFER_SIZE);

            helper.setUploadedSize(video);
            if (missingParts.length > 0) {
              if (retry) {
                log("Retrying to upload parts after finished upload");
                StringBuilder message = new StringBuilder();
                for (int i = 0; i < missingParts.length; i++) {
                  message.append(missingParts[i]);

                  if (i < missingParts.length - 1)
                    message.append(", ");
                }

                log("Missing parts: " + message.toString());
              }

              // Starts at index 0 with five attempts; after the last index, uploadSinglePart calls
              // back here with retry set.
              uploadSinglePart(video, 0, 5, totalParts, videoFile);
            } else {
              // Nothing is missing, so the video is marked uploaded before the CSV and frame are
              // sent. The slot stays taken until the frame is sent.
              video.uploaded = true;
              helper.setUploaded(video);
              log("Upload terminated correctly");

              // Refresh the path list
              Handler handlerPathList = PathActivity.getHandler();
              if (handlerPathList != null) {
                Message msg = handlerPathList.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString("updatePathList", "");
                msg.setData(bundle);
                handlerPathList.sendMessage(msg);
              }

              try {
                // Sends the data file, which then chains to the frame and on to the next queued
                // video.
                callPostVideoData(csvFile, video);
              } catch(Exception e) {
                e.printStackTrace();
              }
            }
          }

          @Override
          public void onErrors(ErrorsModel errors) {
            super.onErrors(errors);
            currentUpload = -1;
          }
        })
    );
  }

  /**
   * Log text to the debug output and the transaction log
   * @param text text
   */
  final void log(String text) {
    // Writes the same text to Utils.debug and to the transaction log.
    Utils.debug(text);
    logger.log(text);
  }

  private String createNotificationChannel(String channelId, String channelName){
    // IMPORTANCE_NONE keeps the channel silent. Creating a channel whose ID already exists does
    // not change it, so this is safe to call for each notification.
    NotificationChannel chan = new NotificationChannel(channelId,
        channelName, NotificationManager.IMPORTANCE_NONE);
    chan.setLightColor(Color.BLUE);
    chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    service.createNotificationChannel(chan);
    return chan.getId();
  }

  private Notification getUploadingNotification() {
    String NOTIFICATION_CHANNEL_ID = "gps_collector_service";
    String channelName = "GPS Collector Service";
    String channelId = createNotificationChannel(NOTIFICATION_CHANNEL_ID, channelName);
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);

    Intent requestIntent = new Intent(this, HomeActivity.class);
    // CLEAR_TOP with SINGLE_TOP brings an existing HomeActivity to the front instead of stacking a
    // new one.
    requestIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // FLAG_CANCEL_CURRENT cancels any earlier pending intent with request code 1042 before this
    // one is made.
    PendingIntent pending = PendingIntent.getActivity(this, 1042,
        requestIntent,
        PendingIntent.FLAG_CANCEL_CURRENT);

    // setOngoing keeps the notification from being swiped away while the service is in the
    // foreground.
    notificationBuilder
        .setSmallIcon(R.drawable.ic_launcher)
        .setCategory(Notification.CATEGORY_SERVICE)
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .setContentTitle(getText(R.string.app_name))
        .setWhen(System.currentTimeMillis())
        .setContentIntent(pending)
        .setOngoing(true)
        .setContentText(getString(R.string.path_uploading));

    return notificationBuilder.build();
  }

}
