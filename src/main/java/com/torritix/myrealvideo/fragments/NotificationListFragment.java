/*
 * Shows a list of notifications fetched from the web service, keeping only those whose app type is
 * APP_MYRV. Once the view exists, the fragment shows the empty label and progress overlay and
 * starts one request. On success or error it hides the progress and hands the rows, or null, to
 * the adapter, which copies them into its own list. The request is held in a CompositeDisposable
 * that onDestroy disposes. The back button reports onClose to a parent fragment or the activity,
 * whichever implements Callback.
 */
package com.torritix.myrealvideo.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.torritix.myrealvideo.R;
import com.torritix.myrealvideo.rest.CallbackWrapper;
import com.torritix.myrealvideo.rest.RetrofitHelper;
import com.torritix.myrealvideo.rest.WebService;
import com.torritix.myrealvideo.rest.models.ErrorsModel;
import com.torritix.myrealvideo.rest.models.PageModel;
import com.torritix.myrealvideo.util.NotificationManager;
import com.torritix.myrealvideo.util.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

public class NotificationListFragment extends Fragment {

    public static final String TAG = NotificationListFragment.class.getName();

    /**
     * Holds the notification request; disposing it in onDestroy stops a late response from being
     * delivered to this fragment.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();
    /**
     * Created with the fragment, so it outlives any single view and is attached to the new
     * ListView each time onViewCreated runs.
     */
    private final Adapter adapter = new Adapter();

    public NotificationListFragment() {
        // Required empty public constructor
    }

    public static NotificationListFragment newInstance() {
        Bundle arguments = new Bundle();
        NotificationListFragment fragment = new NotificationListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_notification_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Nothing happens if neither the parent fragment nor the activity implements Callback.
        view.findViewById(R.id.back_button).setOnClickListener(v -> {
            Callback callback = getCallback();
            if (callback != null) {
                callback.onClose();
            }
        });
        ListView listView = view.findViewById(R.id.notification_list);
        listView.setAdapter(adapter);
        // Both the label and the overlay start visible; the callbacks in load() hide the overlay
        // and set the label from the result.
        showEmptyLabel(true);
        setProgressVisible(true);
        // Runs on every onViewCreated, so a recreated view issues a new request.
        load();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposable.dispose();
    }

    private void load() {
        WebService webService = RetrofitHelper.getInstance().getWebService();
        // Work runs on the io scheduler and results arrive on the main thread, where the views and
        // adapter are touched.
        disposable.add(
                webService.getNotifications(0, 100).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new CallbackWrapper<Response<PageModel<NotificationManager.Notification>>>() {
                            @Override
                            public void onSuccess(Response<PageModel<NotificationManager.Notification>> response) {
                                // A null body gives an empty list, so the empty label shows rather
                                // than an error.
                                PageModel<NotificationManager.Notification> pageModel = response.body();
                                List<NotificationManager.Notification> items = new ArrayList<>();
                                if (pageModel != null) {
                                    for (NotificationManager.Notification notification : pageModel.getRecords()) {
                                        // Rows of any other app type are dropped, so a page
                                        // holding only other types shows the empty label.
                                        if (notification.getAppType() == NotificationManager.Notification.APP_MYRV) {
                                            items.add(notification);
                                        }
                                    }
                                }
                                setProgressVisible(false);
                                displayData(items);
                            }

                            @Override
                            public void onErrors(ErrorsModel errors) {
                                // The base class handles the errors first; then a warning is shown
                                // and the list is cleared.
                                super.onErrors(errors);
                                Utils.warning("Unable to get notifications");
                                setProgressVisible(false);
                                displayData(null);
                            }
                        })
        );
    }

    /**
     * Null and an empty list both clear the adapter and show the empty label.
     */
    private void displayData(final List<NotificationManager.Notification> items) {
        adapter.refresh(items);
        showEmptyLabel(items == null || items.isEmpty());
    }

    private void showEmptyLabel(boolean show) {
        // getView() is null before the view exists and after it is destroyed, so a response
        // arriving then changes no visibility.
        View root = getView();
        View label = root != null ? root.findViewById(R.id.empty_label) : null;
        if (label == null) {
            return;
        }
        if (show) {
            label.setVisibility(View.VISIBLE);
        } else {
            label.setVisibility(View.GONE);
        }
    }

    private Callback getCallback() {
        // A parent fragment that implements Callback takes precedence over the activity; null
        // means no one hears the event.
        Fragment fragment = getParentFragment();
        if (fragment instanceof Callback) {
            return (Callback) fragment;
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof Callback) {
            return (Callback) activity;
        }
        return null;
    }

    private void setProgressVisible(boolean visible) {
        // Same null guard as showEmptyLabel, for the same reason.
        View root = getView();
        View progressOverlay = root != null ? root.findViewById(R.id.progress_overlay) : null;
        if (progressOverlay == null) {
            return;
        }
        if (visible) {
            progressOverlay.setVisibility(View.VISIBLE);
        } else {
            progressOverlay.setVisibility(View.GONE);
        }
    }

    public interface Callback {
        void onClose();
    }

    private static class Adapter extends BaseAdapter {

        List<NotificationManager.Notification> items = new ArrayList<>();

        /**
         * Copies the given rows into its own list, so later changes to the caller's list do not
         * reach the adapter; null leaves it empty.
         */
        void refresh(List<NotificationManager.Notification> items) {
            this.items.clear();
            if (items != null) {
                this.items.addAll(items);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(final int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // Derived from the hashCode of the notification id, so two rows can share an id, and
            // hasStableIds() returns false.
            return items.get(position).getId().hashCode();
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(final int position, View view, final ViewGroup parent) {
            // Inflates a row and caches its child views in a holder only when no recycled view is
            // given; recycled rows reuse the holder from the tag.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(R.layout.item_notification, parent, false);
                NotificationViewHolder holder = new NotificationViewHolder();
                holder.videoIdLabel = view.findViewById(R.id.video_id);
                holder.videoTitleLabel = view.findViewById(R.id.video_title);
                holder.messageLabel = view.findViewById(R.id.message);
                holder.videoFrameView = view.findViewById(R.id.video_frame);
                holder.dateLabel = view.findViewById(R.id.date_label);
                view.setTag(holder);
            }

            NotificationManager.Notification item = items.get(position);
            final NotificationViewHolder holder = (NotificationViewHolder) view.getTag();
            // Formatted with %d in the default locale, so the digits follow that locale.
            holder.videoIdLabel.setText(String.format(Locale.getDefault(), "%d", item.getVideoId()));
            holder.videoTitleLabel.setText(item.getVideoTitle());
            holder.messageLabel.setText(item.getMessage());
            holder.dateLabel.setText(Utils.prettyDateRepresentation(item.getInsertDate(), parent.getContext()));

            // A frame that fails to parse or load is logged and does not stop the row from
            // rendering; a recycled row's earlier frame is cleared.
            try {
                Uri uri = Uri.parse(item.getVideoFrame());
                Glide.with(parent.getContext()).load(uri).into(holder.videoFrameView);
            } catch (Exception ex) {
                ex.printStackTrace();
                holder.videoFrameView.setImageDrawable(null);
            }

            return view;
        }

        static class NotificationViewHolder {
            TextView videoIdLabel;
            TextView videoTitleLabel;
            TextView messageLabel;
            ImageView videoFrameView;
            TextView dateLabel;
        }
    }
}
