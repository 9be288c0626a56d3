/*
 * Agreement screen for the privacy contract. Each start shows a loading dialog, fetches the
 * server's contract list and loads the URL of its PRIVACY contract into the WebView, keeping that
 * contract's id; a fixed page loads when there is none. The id survives recreation through the
 * saved state. Accepting sends that id to the server, closes this screen and, when a "user" extra
 * was given, continues to GuideAgreementActivity with it.
 */
package com.torritix.myrealvideo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.torritix.myrealvideo.R;
import com.torritix.myrealvideo.fragments.LoadingFragment;
import com.torritix.myrealvideo.rest.CallbackWrapper;
import com.torritix.myrealvideo.rest.RetrofitHelper;
import com.torritix.myrealvideo.rest.WebService;
import com.torritix.myrealvideo.rest.models.ContractModel;
import com.torritix.myrealvideo.rest.models.ErrorsModel;
import com.torritix.myrealvideo.rest.models.PageModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class PrivacyAgreementActivity extends AgreementActivity {
    private CompositeDisposable disposable;
    /**
     * Id of the PRIVACY contract last seen in the list; stays null until a fetch finds one, and is
     * what accept sends.
     */
    private String contractId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restored so accept still has the id if the recreated screen's new fetch has not
            // answered yet.
            contractId = savedInstanceState.getString("contractId");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Recreated on each start, so the loading dialog and the fetch repeat every time the
        // screen becomes visible. A dialog restored by a recreation, or left by a stop before its
        // answer, is reused, so the answer dismisses it.
        disposable = new CompositeDisposable();

        LoadingFragment shown = (LoadingFragment) getSupportFragmentManager().findFragmentByTag("loading");
        LoadingFragment fragment = shown != null ? shown : new LoadingFragment();
        if (shown == null) {
            fragment.show(getSupportFragmentManager(), "loading");
        }

        WebService webService = RetrofitHelper.getInstance().getWebService();
        disposable.add(webService.getContracts().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new CallbackWrapper<Response<PageModel<ContractModel>>>() {
                    @Override
                    public void onSuccess(Response<PageModel<ContractModel>> pageModelResponse) {
                        fragment.dismiss();

                        String privacyUrl = "https://storage.example/contracts/app/privacy_myrealvideo.html";
                        // An error status has no body: the fallback page is shown.
                        PageModel<ContractModel> body = pageModelResponse.body();
                        List<ContractModel> contractModels = body != null ? body.getRecords() : new ArrayList<>();
                        // If several PRIVACY records exist, the last one's URL and id win; with
                        // none, the fallback URL loads and contractId keeps its old value.
                        for (ContractModel model : contractModels) {
                            if ("PRIVACY".equals(model.getType())) {
                                privacyUrl = model.getUrl();
                                contractId = model.getId();
                            }
                        }

                        WebView webView = findViewById(R.id.agreement_content);
                        webView.loadUrl(privacyUrl);
                    }

                    @Override
                    public void onErrors(ErrorsModel errors) {
                        // On failure the WebView keeps whatever it showed before; the next start
                        // fetches again.
                        fragment.dismiss();
                        Toast.makeText(PrivacyAgreementActivity.this, R.string.wsError, Toast.LENGTH_LONG).show();
                    }
                }));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the screen is recreated.
        outState.putString("contractId", contractId);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels pending fetch and acceptance calls, so their callbacks do not run while stopped.
        disposable.dispose();
        disposable = null;
    }

    public void accept(View view) {
        // A new dialog under the same "loading" tag; each callback below dismisses it.
        LoadingFragment fragment = new LoadingFragment();
        fragment.show(getSupportFragmentManager(), "loading");

        WebService webService = RetrofitHelper.getInstance().getWebService();
        // Added to the container made in onStart, so a stop cancels the acceptance call as well.
        disposable.add(webService.acceptContract(contractId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new CallbackWrapper<Response<ContractModel>>() {
                    @Override
                    public void onSuccess(Response<ContractModel> contractModelResponse) {
                        fragment.dismiss();
                        // Finishing first takes this screen off the back stack, so back from the
                        // guide does not return to it.
                        finish();

                        Serializable loggedUser = getIntent().getSerializableExtra("user");
                        // Without a user extra the screen just closes once the contract is
                        // accepted.
                        if (loggedUser != null) {
                            Intent intent = new Intent(PrivacyAgreementActivity.this, GuideAgreementActivity.class);
                            intent.putExtra("user", loggedUser);
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onErrors(ErrorsModel errors) {
                        fragment.dismiss();
                        Toast.makeText(PrivacyAgreementActivity.this, R.string.wsError, Toast.LENGTH_LONG).show();
                    }
                }));
    }
}
