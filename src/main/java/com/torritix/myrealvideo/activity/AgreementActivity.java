/*
 * Abstract base screen that shows an agreement page in a WebView with an accept button. It hides
 * the button when the starting intent carries a true "readOnly" extra. Both system back and its
 * back button go through back(), which either just finishes or undoes the login and returns to
 * LoginActivity. Subclasses load the page and handle acceptance.
 */
package com.torritix.myrealvideo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.torritix.myrealvideo.R;
import com.torritix.myrealvideo.db.UserHelper;

public abstract class AgreementActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        TextView acceptButton = findViewById(R.id.agreement_accept_button);

        WebView webView = findViewById(R.id.agreement_content);
        // Links followed inside the page load in this same WebView instead of being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.loadUrl(request.getUrl().toString());
                return false;
            }
        });

        if (isReadOnly()) {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            acceptButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A missing intent or a missing extra both mean not read-only.
     */
    private boolean isReadOnly() {
        Intent intent = getIntent();
        if (intent != null) {
            return intent.getBooleanExtra("readOnly", false);
        }
        return false;
    }

    /**
     * Outside read-only mode this screen sits inside the login flow. Declining logs out the "user"
     * extra, else the stored logged user, and returns to LoginActivity, clearing the activities above it.
     */
    public void back(View view) {
        if (isReadOnly()) {
            finish();
        } else {
            // reverse login action
            LoginActivity.User loggedUser = (LoginActivity.User) getIntent().getSerializableExtra("user");
            UserHelper userHelper = new UserHelper(this);
            // Home's contract check opens the terms without the extra.
            if (loggedUser == null) {
                loggedUser = userHelper.readCurrentUser();
            }
            userHelper.logout(loggedUser);

            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // System back takes the same path as the back button, so outside read-only mode it also
        // logs the user out.
        back(null);
    }

    /**
     * Subclasses pass true to get the platform's default back, which finishes without the logout
     * in back().
     */
    public void onBackPressed(boolean exit) {
        if (exit) {
            super.onBackPressed();
        } else {
            back(null);
        }
    }
}
