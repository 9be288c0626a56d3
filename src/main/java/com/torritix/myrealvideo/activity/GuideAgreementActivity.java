/*
 * Guide screen reached after the privacy agreement, loading a fixed guide page. When started with
 * the EXTRA_GUIDE_FROM_SETUP key it is view-only: the accept button is gone and back simply
 * leaves. Otherwise the button reads as continue, and accepting records the agreement, logs in the
 * "user" extra, tags crash reports with its username and opens HomeActivity.
 */
package com.torritix.myrealvideo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.torritix.myrealvideo.R;
import com.torritix.myrealvideo.db.UserHelper;
import com.torritix.myrealvideo.mobileservices.CrashReportingService;

public class GuideAgreementActivity extends AgreementActivity {
    public static final String EXTRA_GUIDE_FROM_SETUP = "guide_from_setup";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the key's presence counts; its value is never read.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(EXTRA_GUIDE_FROM_SETUP)) {
            findViewById(R.id.agreement_accept_button).setVisibility(View.GONE);
        } else {
            TextView accept = findViewById(R.id.agreement_accept_button);
            accept.setText(R.string.continua);
        }

        WebView webView = findViewById(R.id.agreement_content);
        webView.loadUrl("http://www.guide-host.example/myrealvideo/index.html");
    }

    public void accept(View view) {
        LoginActivity.User loggedUser = (LoginActivity.User) getIntent().getSerializableExtra("user");
        UserHelper userHelper = new UserHelper(this);
        userHelper.acceptAgreement(loggedUser);
        userHelper.login(loggedUser);
        CrashReportingService.getInstance().setUserId(loggedUser.username);

        startActivity(new Intent(this, HomeActivity.class));
    }

    @Override
    public void back(View view) {
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(EXTRA_GUIDE_FROM_SETUP)) {
            // Default back finishes the screen without the logout done by AgreementActivity.back.
            onBackPressed(true);
        } else {
            super.back(view);
        }
    }
}
