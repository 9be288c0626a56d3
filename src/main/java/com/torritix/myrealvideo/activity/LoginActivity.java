/*
 * Start screen for signing in or registering. On creation it asks for the app's permissions in one
 * request and appends the installed version name to the version label. Register and sign-in go
 * ahead only when Utils reports a connection, otherwise a toast is shown. The nested User class is
 * the serializable user record passed between screens in intent extras and returned by UserHelper.
 */
package com.torritix.myrealvideo.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.torritix.myrealvideo.R;
import com.torritix.myrealvideo.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends FragmentActivity {
    /**
     * Request code that identifies this permission request in its results.
     */
    private static final int PERMISSIONS_MULTIPLE_REQUEST = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.INTERNET);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.RECORD_AUDIO);
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        // External write permission is requested only up to Android 9 (API 28).
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        permissions.add(Manifest.permission.WAKE_LOCK);
        permissions.add(Manifest.permission.WRITE_SETTINGS);

        // One request covers the whole list; install-time permissions such as INTERNET are granted
        // without a prompt.
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), PERMISSIONS_MULTIPLE_REQUEST);

        setContentView(R.layout.activity_login);

        TextView version = findViewById(R.id.version_label);
        // Shown if the package info lookup fails.
        String vName = "unavailable";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            vName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // if not available, nothing to do
        }
        // Appends the version to whatever text the label already holds from the layout, for
        // example that text followed by 1.5.0.
        version.setText(String.format(Locale.getDefault(), "%s%s", version.getText(), vName));
    }

    public void register(View view) {
        if (Utils.isConnected()) {
            startActivity(new Intent(this, RegisterActivity.class));
        } else {
            Toast.makeText(this, R.string.noConnection, Toast.LENGTH_LONG).show();
        }
    }

    public void signin(View view) {
        if (Utils.isConnected()) {
            Intent signinIntent = new Intent(this, SigninActivity.class);
            // CLEAR_TOP reuses a SigninActivity lower in the stack by clearing those above it, and
            // finish() removes this screen, so back from sign-in does not return here.
            signinIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(signinIntent);
            finish();
        } else {
            Toast.makeText(this, R.string.noConnection, Toast.LENGTH_LONG).show();
        }
    }

    public void twitterLogin(View view) {
    }

    public void facebookLogin(View view) {
    }

    public static class User implements Serializable {
        /**
         * Kept fixed so serialized User objects stay readable after compatible class changes.
         */
        private static final long serialVersionUID = 9024054907218275738L;

        public long id;
        public String username;
        public String firstName;
        public String lastName;
        /**
         * Defaults apply whenever a User is built, including through the JSON constructor, which
         * never sets these settings.
         */
        public int gpsFrequency = 1;
        public int stopPercentage = 10;
        public boolean turnOffDisplay = false;

        public boolean twitterLogged = false;
        public boolean facebookLogged = false;

        public int videoQuality = 1;

        public boolean loggedUser = false;
        public String password;
        public boolean agreementAccepted = false;
        public boolean handbookSeen = false;

        public User() {
            super();
        }

        /**
         * Reads only id, email (as username), firstName and lastName, in that order; a
         * JSONException stops the reading, so a missing firstName leaves id and username set and
         * both names null.
         */
        public User(String json) {
            try {
                JSONObject object = new JSONObject(json);
                id = object.getLong("id");
                username = object.getString("email");
                firstName = object.getString("firstName");
                lastName = object.getString("lastName");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Identity is the username alone: users with the same username but different ids are
         * equal, and two with null usernames are equal too; hashCode uses the same field so equal
         * users hash alike.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            User user = (User) o;
            return Objects.equals(username, user.username);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(username);
        }
    }
}
