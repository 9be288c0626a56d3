/*
 * Splash screen that shows the app version, then routes to the next screen after a delay. Each
 * onResume starts a thread that sleeps SLEEP_TIME milliseconds; the first thread to wake claims
 * the shared routed flag and picks SetupActivity when the launch extras parse into a notification
 * with an id, HomeActivity when a stored user is marked logged in, and LoginActivity otherwise.
 * getNotification rebuilds that notification from the launch extras through a JSON object.
 */
package com.torritix.myrealvideo.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.torritix.myrealvideo.R;
import com.torritix.myrealvideo.db.UserHelper;
import com.torritix.myrealvideo.mobileservices.CrashReportingService;
import com.torritix.myrealvideo.util.NotificationManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class WelcomeActivity extends FragmentActivity {

  /**
   * Delay before routing in milliseconds: 3000 is three seconds.
   */
  private long SLEEP_TIME = 3000;
  /**
   * Shared by all resume threads so routing runs at most once.
   */
  private final AtomicBoolean routed = new AtomicBoolean();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_welcome);

    TextView version = findViewById(R.id.version_name);
    String versionName = "unavailable";
    try {
      versionName = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionName;
    } catch (PackageManager.NameNotFoundException e) {
    }
    // Appends the version name to the label's existing text; "unavailable" stays when the package
    // lookup fails.
    version.setText(String.format(Locale.getDefault(), "%s%s", version.getText(), versionName));
  }

  @Override
  protected void onResume() {
    super.onResume();
    new Thread() {
      @Override
      public void run() {
        try {
          Thread.sleep(SLEEP_TIME);
        } catch (InterruptedException e) {
          // An interrupted sleep is only logged, and routing goes ahead at once.
          e.printStackTrace();
        }
        // Each resume starts a wait: only the first to end routes, and Welcome then closes.
        if (isFinishing() || !routed.compareAndSet(false, true)) {
          return;
        }
        NotificationManager.Notification notification = getNotification();
        UserHelper userHelper = new UserHelper(WelcomeActivity.this);
        LoginActivity.User user = userHelper.readCurrentUser();
        if (notification != null && !TextUtils.isEmpty(notification.getId())) {
          Intent intent = new Intent(WelcomeActivity.this, SetupActivity.class);
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("NOTIFICATION", notification);
          startActivity(intent);
        } else if (user != null && user.loggedUser) {
          CrashReportingService.getInstance().setUserId(user.username);
          Intent intent = new Intent(WelcomeActivity.this, HomeActivity.class);
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("fromWelcome", true);
          startActivity(intent);
        } else {
          Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(intent);
        }
        finish();
      }
    }.start();
  }

  /**
   * Copies every extra into a JSON object as a string property, except "parameters", which is
   * parsed as a JSON array, then maps the object to a Notification. Extras that are not strings
   * come back null from getString. Returns null with no intent or extras, or when mapping throws.
   */
  private NotificationManager.Notification getNotification() {
    Intent intent = getIntent();
    if (intent == null) {
      return null;
    }
    Bundle bundle = intent.getExtras();
    if (bundle == null) {
      return null;
    }
    NotificationManager.Notification notification;
    // Dates in the extras are read in a pattern with milliseconds and a zone, and lenient parsing
    // accepts loosely formed JSON.
    Gson gson = new GsonBuilder()
        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz")
        .serializeNulls()
        .setLenient()
        .create();
    JsonObject object = new JsonObject();
    Set<String> keys = bundle.keySet();
    for (String key : keys) {
      String value = bundle.getString(key);
      if ("parameters".equals(key)) {
        GsonBuilder builder = new GsonBuilder();
        Gson subGson = builder.create();
        JsonArray array = subGson.fromJson(value, JsonArray.class);
        object.add(key, array);
      } else {
        object.addProperty(key, value);
      }
    }
    try {
      notification = gson.fromJson(object, NotificationManager.Notification.class);
    } catch (Exception e) {
      notification = null;
      e.printStackTrace();
    }
    return notification;
  }

}
