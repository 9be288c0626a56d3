/*
 * Main screen after login. On creation it reads the current user, opens the use agreement if that
 * user has not accepted it, binds to the VideoUploader service and shows the handbook overlay
 * until the user has seen it. On a fresh creation's first start it fetches the server contracts
 * and the user's accepted ones together and opens the agreement again unless both the terms and
 * the privacy contract are accepted. While resumed it turns local SHOW_NOTIFICATION broadcasts
 * into a small tappable notification. The CompositeDisposable lives from onStart to onStop, so
 * contract calls are cancelled when the screen stops.
 */
package com.torritix.myrealvideo.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torritix.myrealvideo.R;
import com.torritix.myrealvideo.db.UserHelper;
import com.torritix.myrealvideo.db.VideoHelper;
import com.torritix.myrealvideo.fragments.SmallNotificationFragment;
import com.torritix.myrealvideo.rest.CallbackWrapper;
import com.torritix.myrealvideo.rest.RetrofitHelper;
import com.torritix.myrealvideo.rest.WebService;
import com.torritix.myrealvideo.rest.models.ContractModel;
import com.torritix.myrealvideo.rest.models.PageModel;
import com.torritix.myrealvideo.util.NotificationManager;
import com.torritix.myrealvideo.util.Utils;
import com.torritix.myrealvideo.util.VideoCleaner;
import com.torritix.myrealvideo.util.VideoUploader;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

public class HomeActivity extends FragmentActivity {
    /**
     * Read once in onCreate and used by the start-up clean-up and by the handbook's OK button.
     */
    private LoginActivity.User loggedUser;
    /**
     * True only when the activity is created fresh rather than restored, so the contract check
     * runs once per fresh creation.
     */
    private boolean firstDisplay;
    private CompositeDisposable disposable;
    /**
     * Set while bound to VideoUploader and cleared if the service disconnects.
     */
    private VideoUploader.LocalBinder uploadServiceBinder;

    private final ServiceConnection uploadServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only the in-process LocalBinder is used; any other binder is ignored.
            if (service instanceof VideoUploader.LocalBinder) {
                uploadServiceBinder = (VideoUploader.LocalBinder) service;

                // The start-up sync runs only when this screen was opened with a true fromWelcome
                // extra, and only on Wi-Fi or when mobile data may be used.
                if (getIntent().getBooleanExtra("fromWelcome", false)) {
                    if (Utils.isConnectedWifi() || Utils.canUseMobileData()) {
                        // A negative current upload is treated as idle: only then are all unsynced
                        // videos handed to the service as an array extra, so a running upload is
                        // not restarted.
                        if (uploadServiceBinder.getCurrentUpload() < 0) {
                            VideoHelper videoHelper = new VideoHelper(HomeActivity.this);
                            VideoActivity.Video[] videos = videoHelper.getUnsyncVideoList().toArray(new VideoActivity.Video[0]);
                            Intent uploadServiceIntent = VideoUploader.getIntent(HomeActivity.this);
                            uploadServiceIntent.putExtra("videos", videos);
                            startService(uploadServiceIntent);
                        }

                        // Videos the user deleted are queued and removed in one start() call,
                        // whether or not an upload was started above.
                        VideoCleaner videoCleaner = new VideoCleaner(HomeActivity.this);
                        VideoHelper videoDeleteHelper = new VideoHelper(HomeActivity.this);
                        for (VideoActivity.Video video : videoDeleteHelper.getUserDeletedVideoList(loggedUser.id)) {
                            videoCleaner.addToDelete(video);
                        }
                        videoCleaner.start();
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            uploadServiceBinder = null;
        }
    };

    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The notification arrives as a Parcelable extra; tapping the fragment opens
            // SetupActivity with that same notification.
            final NotificationManager.Notification notification = intent.getParcelableExtra("NOTIFICATION");

            SmallNotificationFragment fragment = SmallNotificationFragment.newInstance(notification);
            fragment.setOnClickListener(v -> {
                Intent in = new Intent(HomeActivity.this, SetupActivity.class);
                in.putExtra("NOTIFICATION", notification);
                startActivity(in);
            });
            fragment.show(getSupportFragmentManager());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // A saved state means recreation, such as after rotation, so the contract check is skipped
        // then.
        firstDisplay = savedInstanceState == null;

        UserHelper userHelper = new UserHelper(this);
        loggedUser = userHelper.readCurrentUser();
        // The user goes along as the "user" extra; this screen is not finished and stays below the
        // agreement.
        if (loggedUser != null && !loggedUser.agreementAccepted) {
            Intent intent = new Intent(this, UseAgreementActivity.class);
            intent.putExtra("user", loggedUser);
            startActivity(intent);
        }

        // BIND_AUTO_CREATE creates VideoUploader if no upload runs, so onServiceConnected fires
        // and the start-up upload and clean-up run. It is unbound in onDestroy.
        bindService(VideoUploader.getIntent(this), uploadServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);

        // The handbook overlay opens on each creation until its OK button stores handbookSeen for
        // the user.
        if (loggedUser != null && !loggedUser.handbookSeen) {
            showHandbook(null);
        }

        NotificationManager.getInstance().trySendToken(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new container on each start, because onStop disposes of the previous one and drops it.
        disposable = new CompositeDisposable();

        if (firstDisplay) {
            // Cleared before the check so a later stop and start of the same instance does not
            // repeat it.
            firstDisplay = false;
            checkContracts();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered only between onResume and onPause, so notifications broadcast while paused
        // are not shown here.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter("SHOW_NOTIFICATION"));
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disposing cancels pending contract calls, so their callbacks cannot open the agreement
        // after the screen stops.
        disposable.dispose();
        disposable = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in onCreate.
        unbindService(uploadServiceConnection);
    }

    public void recordPath(View view) {
        // Recording is refused only when external storage is reported removed; other states, such
        // as unmounted, still open VideoActivity.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_REMOVED)) {
            Toast.makeText(this, getString(R.string.noSd), Toast.LENGTH_LONG).show();
        } else {
            startActivity(new Intent(this, VideoActivity.class));
        }
    }

    public void viewPath(View view) {
        startActivity(new Intent(this, PathActivity.class));
    }

    public void closeNotify(View view) {
        findViewById(R.id.notify_bar).setVisibility(View.GONE);
    }

    public void setup(View view) {
        startActivity(new Intent(this, SetupActivity.class));
    }

    public void search(View view) {
        onSearchRequested();
    }

    /**
     * zip emits once, after both calls answer, pairing their responses into one Boolean: whether
     * both current contracts are accepted.
     */
    private void checkContracts() {
        WebService webService = RetrofitHelper.getInstance().getWebService();
        Observable<Response<PageModel<ContractModel>>> contracts = webService.getContracts().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        Observable<Response<PageModel<ContractModel>>> myContracts = webService.getMyContracts().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

        disposable.add(Observable.zip(contracts, myContracts, new BiFunction<Response<PageModel<ContractModel>>, Response<PageModel<ContractModel>>, Boolean>() {
            @Override
            public Boolean apply(Response<PageModel<ContractModel>> contractsResponse, Response<PageModel<ContractModel>> myContractsResponse) {
                // check for on-server contracts
                List<ContractModel> serverContracts = new ArrayList<>();
                // An error response has no body, leaving an empty list, which counts as not
                // accepted.
                PageModel<ContractModel> pageContracts = contractsResponse.body();
                if (pageContracts != null) {
                    serverContracts = pageContracts.getRecords();
                }

                // check for user contracts
                List<ContractModel> userContracts = new ArrayList<>();
                PageModel<ContractModel> pageMyContracts = myContractsResponse.body();
                if (pageMyContracts != null) {
                    userContracts = pageMyContracts.getRecords();
                }

                String termIds = null;
                String privacyIds = null;
                // check for server contracts
                for (ContractModel contractModel : serverContracts) {
                    if ("TERMS_AND_CONDITIONS".equals(contractModel.getType())) {
                        termIds = contractModel.getId();
                    } else if ("PRIVACY".equals(contractModel.getType())) {
                        privacyIds = contractModel.getId();
                    }
                }

                // check if user accepted or not
                boolean termsAccepted = false;
                boolean privacyAccepted = false;
                // The else-if lets one record count for terms or for privacy, not both.
                for (ContractModel contractModel : userContracts) {
                    if (termIds != null && termIds.equals(contractModel.getId())) {
                        termsAccepted = true;
                    } else if (privacyIds != null && privacyIds.equals(contractModel.getId())) {
                        privacyAccepted = true;
                    }
                }

                // Example: server terms id t1 and privacy id p1 with the user list [t1] give true
                // && false = false, so the agreement opens. With no server contracts both ids stay
                // null and the result is false as well.
                return termsAccepted && privacyAccepted;
            }
        }).subscribeWith(new CallbackWrapper<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                // at least one is not accepted, show the use agreement
                if (!aBoolean) {
                    Intent intent = new Intent(HomeActivity.this, UseAgreementActivity.class);
                    startActivity(intent);
                }
            }
        }));
    }

    /**
     * Shows the overlay, gives the pager a new adapter and rebuilds the dot row; the view
     * parameter allows a layout onClick, and onCreate passes null.
     */
    public void showHandbook(View view) {
        findViewById(R.id.handbook).setVisibility(View.VISIBLE);
        ViewPager pager = findViewById(R.id.handbook_pager);
        pager.setAdapter(new HandbookPagerAdapter());
        LinearLayout pageIndicator = findViewById(R.id.handbook_page_indicator);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Index of the highlighted dot, starting at page 0 so the first swipe greys the first
            // dot.
            int oldPage = 0;

            @Override
            public void onPageSelected(int position) {
                // Dots are indexed like pages, which holds because the loop below adds exactly
                // HANDBOOK_PAGES dots.
                ImageView old = (ImageView) pageIndicator.getChildAt(oldPage);
                old.setImageResource(R.drawable.ic_small_gray_vp_indicator);

                ImageView current = (ImageView) pageIndicator.getChildAt(position);
                current.setImageResource(R.drawable.ic_small_white_vp_indicator);

                oldPage = position;
            }
        });

        // One dot per page; only the first starts highlighted. Dots from an earlier showing go.
        pageIndicator.removeAllViews();
        for (int i = 0; i < HandbookPagerAdapter.HANDBOOK_PAGES; i++) {
            ImageView indicator = new ImageView(this);
            if (i == 0) {
                indicator.setImageResource(R.drawable.ic_small_white_vp_indicator);
            } else {
                indicator.setImageResource(R.drawable.ic_small_gray_vp_indicator);
            }
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            indicator.setLayoutParams(params);
            indicator.setPadding(2, 2, 2, 2);
            pageIndicator.addView(indicator);
        }

        // OK hides the overlay and stores handbookSeen for the user, so onCreate no longer reopens
        // it.
        findViewById(R.id.handbook_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.handbook).setVisibility(View.GONE);

                UserHelper helper = new UserHelper(HomeActivity.this);
                helper.handbookSeen(loggedUser);
            }
        });
    }

    private class HandbookPagerAdapter extends PagerAdapter {
        /**
         * Must match the "/5" in each page title and the five tile layouts in instantiateItem.
         */
        private static final int HANDBOOK_PAGES = 5;

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return HANDBOOK_PAGES;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            int layout;
            // default comes first but only matches positions other than 1 to 4, so position 0 gets
            // tile 1.
            switch (position) {
                default:
                    layout = R.layout.tile_handbook_1;
                    break;
                case 1:
                    layout = R.layout.tile_handbook_2;
                    break;
                case 2:
                    layout = R.layout.tile_handbook_3;
                    break;
                case 3:
                    layout = R.layout.tile_handbook_4;
                    break;
                case 4:
                    layout = R.layout.tile_handbook_5;
                    break;
            }

            // Inflated without a parent, then added to the container below; destroyItem removes
            // the same view.
            View view = getLayoutInflater().inflate(layout, null);

            // set title
            TextView title = view.findViewById(R.id.handbook_page1_title);
            // Every page reuses the first page's title view id and string; position 2, for
            // example, shows that title followed by (3/5).
            title.setText(String.format(Locale.getDefault(), "%s (%s)", getString(R.string.handbook_page1_title), (position + 1) + "/5"));

            container.addView(view, 0);

            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
