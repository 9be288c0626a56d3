/*
 * Shows a notification passed as a parcelable argument as a banner over the activity's content
 * view. show adds it with slide animations under TAG on a back stack entry and schedules hide
 * three seconds later; hide pops that entry. A click on the banner hides it and then forwards the
 * click, but only when a listener has been set.
 */
package com.torritix.myrealvideo.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.torritix.myrealvideo.R;
import com.torritix.myrealvideo.util.NotificationManager;

import java.util.Locale;

public class SmallNotificationFragment extends Fragment {

    public static final String TAG = SmallNotificationFragment.class.getName();
    /**
     * In milliseconds, as postDelayed expects, so the banner stays for three seconds.
     */
    private static final long DURATION = 3000;
    private static final String ARGUMENT_NOTIFICATION = "notification";

    private View.OnClickListener clickListener;
    /**
     * The back stack entry id returned by commit in show; -1 until show runs.
     */
    private int backStackId = -1;

    public SmallNotificationFragment() {
    }

    public static SmallNotificationFragment newInstance(NotificationManager.Notification notification) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(ARGUMENT_NOTIFICATION, notification);
        SmallNotificationFragment fragment = new SmallNotificationFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_small_notification, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle arguments = getArguments();
        // The views are filled only when the argument holds a notification; otherwise the layout
        // shows as inflated.
        NotificationManager.Notification notification = arguments != null ? (NotificationManager.Notification)
                arguments.getParcelable(ARGUMENT_NOTIFICATION) :
                null;
        if (notification != null) {
            TextView videoIdLabel = view.findViewById(R.id.video_id);
            TextView videoTitleLabel = view.findViewById(R.id.video_title);
            TextView messageLabel = view.findViewById(R.id.message);
            videoIdLabel.setText(String.format(Locale.getDefault(), "%d", notification.getVideoId()));
            videoTitleLabel.setText(notification.getVideoTitle());
            messageLabel.setText(notification.getMessage());
            // A frame that fails to parse or load is logged and leaves the image view as inflated.
            try {
                ImageView videoFrameView = view.findViewById(R.id.video_frame);
                Uri uri = Uri.parse(notification.getVideoFrame());
                Glide.with(view.getContext()).load(uri).into(videoFrameView);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Without a listener a click does nothing, not even hide; with one, the banner is hidden
        // before the listener runs.
        view.setOnClickListener(v -> {
            if (clickListener != null) {
                hide();
                clickListener.onClick(v);
            }
        });
    }

    public void setOnClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void show(final FragmentManager manager) {
        // Adding to the back stack makes commit return the entry id that hide pops.
        backStackId = manager
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_bottom, R.anim.slide_in_bottom, R.anim.slide_out_top)
                .add(android.R.id.content, this, TAG)
                .addToBackStack("")
                .commit();
        // The posted call keeps this fragment referenced for the duration. If a click has already
        // removed the banner, hide finds no activity and returns.
        new Handler(Looper.getMainLooper()).postDelayed(this::hide, DURATION);
    }

    public void hide() {
        // Returns when the fragment is not attached, as before show or after removal, or when no
        // fragment is found under TAG.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            return;
        }
        // Pops the entry show() added, with any banner shown over this one, so Back does not bring
        // a banner back. A pop after the activity has saved its state throws. The exception is
        // logged so that the timed hide cannot crash the app.
        try {
            fragmentManager.popBackStack(backStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
