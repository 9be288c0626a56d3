/*
 * Shows the terms-and-conditions contract in a WebView and records its acceptance. On each start
 * it fetches the contract list behind a loading dialog, takes the page address and id from the
 * terms record, and keeps that id, which survives recreation through the saved state. accept sends
 * that id to the service and, on success, opens the privacy agreement with the same "user" extra.
 * Requests live in a CompositeDisposable created in onStart and disposed in onStop.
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

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class UseAgreementActivity extends AgreementActivity {

  /**
   * Id of the terms contract to accept; set by the contract fetch or restored from saved state,
   * and null until one of those supplies it.
   */
  private String contractId;
  private CompositeDisposable disposable;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      contractId = savedInstanceState.getString("contractId");
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    this.disposable = new CompositeDisposable();
    // A dialog restored by a recreation, or left by a stop before its answer, is the one dismissed.
    final LoadingFragment shown = (LoadingFragment) getSupportFragmentManager().findFragmentByTag("loading");
    // Reusing a dialog that is already shown avoids stacking a second one; this request's
    // callbacks dismiss whichever dialog is showing.
    final LoadingFragment fragment = shown != null ? shown : new LoadingFragment();
    if (shown == null) {
      fragment.show(getSupportFragmentManager(), "loading");
    }
    WebService service = RetrofitHelper.getInstance().getWebService();
    disposable.add(service
        .getContracts()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(new CallbackWrapper<Response<PageModel<ContractModel>>>() {

          @Override
          public void onSuccess(Response<PageModel<ContractModel>> termsResponse) {
            fragment.dismiss();
            List<ContractModel> terms = new ArrayList<>();
            PageModel<ContractModel> pageModel = termsResponse.body();
            // fallback contract page when the service returns no terms
            String termsUrl = "https://repository.example/contratti/app/contract.html";
            if (pageModel != null) {
              terms = pageModel.getRecords();
            }
            // With several terms records, the last one's url and id are kept; with none, the
            // fallback page loads and contractId keeps any earlier value.
            for (ContractModel term : terms) {
              if ("TERMS_AND_CONDITIONS".equals(term.getType())) {
                termsUrl = term.getUrl();
                contractId = term.getId();
              }
            }
            WebView webView = findViewById(R.id.agreement_content);
            webView.loadUrl(termsUrl);
          }

          @Override
          public void onErrors(ErrorsModel errors) {
            fragment.dismiss();
            Toast.makeText(UseAgreementActivity.this, R.string.wsError, Toast.LENGTH_LONG).show();
          }
        }));
  }

  @Override
  protected void onStop() {
    super.onStop();
    this.disposable.dispose();
    this.disposable = null;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Keeps the id across recreation, since the contract fetch in the next onStart may not have
    // answered yet.
    outState.putString("contractId", contractId);
  }

  public void accept(View view) {
    final LoadingFragment loadingFragment = new LoadingFragment();
    loadingFragment.show(getSupportFragmentManager(), "loading");
    WebService webService = RetrofitHelper.getInstance().getWebService();
    // The acceptance uses the id last taken from the contract list or restored state.
    disposable.add(webService
        .acceptContract(this.contractId)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(new CallbackWrapper<Response<ContractModel>>() {
          @Override
          public void onSuccess(Response<ContractModel> contractModelResponse) {
            Intent intent = new Intent(UseAgreementActivity.this, PrivacyAgreementActivity.class);
            // The user extra received from sign-in is passed on unchanged.
            intent.putExtra("user", UseAgreementActivity.this.getIntent().getSerializableExtra("user"));
            startActivity(intent);
            finish();
          }

          @Override
          public void onErrors(ErrorsModel errors) {
            loadingFragment.dismiss();
            Toast.makeText(UseAgreementActivity.this, R.string.wsError, Toast.LENGTH_LONG).show();
          }
        }));
  }

}
