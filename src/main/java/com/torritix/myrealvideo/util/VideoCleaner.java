/*
 * Background thread that empties a static queue of videos, sends a server delete for each one
 * through the Retrofit web service, and removes the local record through VideoHelper only when the
 * request succeeds. Videos must be queued with addToDelete before start(), because run() ends as
 * soon as the queue is empty and does not wait for responses. Requests run on the io scheduler,
 * and their callbacks run on the main thread.
 */
package com.torritix.myrealvideo.util;

import android.content.Context;

import com.torritix.myrealvideo.activity.LoginActivity;
import com.torritix.myrealvideo.activity.VideoActivity;
import com.torritix.myrealvideo.db.UserHelper;
import com.torritix.myrealvideo.db.VideoHelper;
import com.torritix.myrealvideo.rest.CallbackWrapper;
import com.torritix.myrealvideo.rest.RetrofitHelper;
import com.torritix.myrealvideo.rest.WebService;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class VideoCleaner extends Thread {

    /**
     * The queue is static, so it is shared by every instance; ConcurrentLinkedQueue allows adding
     * and polling from different threads.
     */
    private static Queue<VideoActivity.Video> deletingVideo = new ConcurrentLinkedQueue<>();
    /**
     * Static and set again by each constructor; callbacks read it when their response arrives.
     */
    private static VideoHelper helper;
    private final Context mContext;
    private LoginActivity.User loggedUser;
    private final CompositeDisposable disposable = new CompositeDisposable();

    public VideoCleaner(Context context) {
        helper = new VideoHelper(context);
        this.mContext = context;
    }

    public synchronized void addToDelete(VideoActivity.Video video) {
        Utils.debug(video.name + " add to delete list");
        deletingVideo.add(video);
    }

    @Override
    public void run() {

        VideoActivity.Video next;
        // poll() returns null once the queue is drained, which ends the thread; each request is
        // only started here, not awaited.
        while ((next = deletingVideo.poll()) != null) {

            // A final copy lets the anonymous callback capture the current video.
            final VideoActivity.Video v = next;

            if (loggedUser == null) {
                loggedUser = new UserHelper(mContext).readCurrentUser(); // load if need
            }

            WebService service = RetrofitHelper.getInstance().getWebService();

            // The subscription is kept in the composite. The local row is deleted only on success,
            // so it stays when the server delete does not succeed.
            disposable.add(service.deleteVideo(v.serverId)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(new CallbackWrapper<Response<ResponseBody>>() {
                                @Override
                                public void onSuccess(Response<ResponseBody> o) {
                                    helper.deleteVideo(v);
                                }
                            })
            );
        }
    }
}
