/*
 * Signs a user in from the username and password fields and routes them onward. The public
 * login(View) checks that both fields are filled, or lists the missing ones in a toast. The
 * private login chains the login call, token saving and the current-user fetch, then requests the
 * full and the user's own contract lists together to decide whether both terms and privacy were
 * accepted. onSuccessCall stores or updates the local user record and opens Home or the use
 * agreement screen. Every subscription joins a CompositeDisposable that exists only between
 * onStart and onStop, so a stop cancels the requests.
 */
package com.torritix.myrealvideo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.torritix.myrealvideo.R;
import com.torritix.myrealvideo.activity.LoginActivity.User;
import com.torritix.myrealvideo.db.UserHelper;
import com.torritix.myrealvideo.fragments.LoadingFragment;
import com.torritix.myrealvideo.mobileservices.CrashReportingService;
import com.torritix.myrealvideo.rest.CallbackWrapper;
import com.torritix.myrealvideo.rest.RetrofitHelper;
import com.torritix.myrealvideo.rest.WebService;
import com.torritix.myrealvideo.rest.models.AccessRequest;
import com.torritix.myrealvideo.rest.models.AuthModel;
import com.torritix.myrealvideo.rest.models.ContractModel;
import com.torritix.myrealvideo.rest.models.ErrorsModel;
import com.torritix.myrealvideo.rest.models.MessageModel;
import com.torritix.myrealvideo.rest.models.PageModel;
import com.torritix.myrealvideo.rest.models.UserModel;
import com.torritix.myrealvideo.util.Utils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import retrofit2.Response;

public class SigninActivity extends FragmentActivity {

  /**
   * Created in onStart, disposed and cleared in onStop; every request chain of this screen
   * registers here, nested ones included.
   */
  private CompositeDisposable disposable;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_signin);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // A fresh container is needed on each start because a disposed CompositeDisposable disposes
    // anything added to it afterwards.
    this.disposable = new CompositeDisposable();
    // A loading dialog still shown here waits for a login that onStop cancelled.
    LoadingFragment loading = (LoadingFragment) getSupportFragmentManager().findFragmentByTag("loading");
    if (loading != null) {
      loading.dismiss();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    this.disposable.dispose();
    this.disposable = null;
  }

  @Override
  public void onBackPressed() {
    // Back always returns to LoginActivity instead of the default back handling.
    back(null);
  }

  /**
   * A new id creates a record marked as the logged user and sets the crash-reporting user id to
   * the username. A known id keeps its stored record but overwrites agreement, names and password
   * and marks it logged. The next screen follows the agreement flag from the contract check, and
   * this activity finishes so back does not return to it.
   */
  private void onSuccessCall(User user) {
    UserHelper helper = new UserHelper(this);
    User existingUser = helper.getUserById(user.id);
    if (existingUser == null) {
      user.loggedUser = true;
      helper.createUser(user);
      CrashReportingService.getInstance().setUserId(user.username);
    } else {
      existingUser.agreementAccepted = user.agreementAccepted;
      existingUser.firstName = user.firstName;
      existingUser.lastName = user.lastName;
      existingUser.password = user.password;
      existingUser.loggedUser = true;
      helper.updateUser(existingUser);
    }
    Intent intent;
    if (user.agreementAccepted) {
      intent = new Intent(this, HomeActivity.class);
    } else {
      intent = new Intent(this, UseAgreementActivity.class);
    }
    // The next screen receives the freshly built user under "user", not the merged stored record.
    intent.putExtra("user", user);
    startActivity(intent);
    finish();
  }

  /**
   * Shows a dialog tagged "loading", which onStart dismisses if a stop cancelled this chain. The
   * steps run in order: tokens are saved before getMe is subscribed, and the contract check starts
   * only once the current user is known.
   */
  private void login(final String username, final String password) {
    Utils.tryAndHideSoftKeyBoard(this);
    final LoadingFragment fragment = new LoadingFragment();
    fragment.show(getSupportFragmentManager(), "loading");
    final WebService service = RetrofitHelper.getInstance().getWebService();
    disposable.add(service
        .login(new AccessRequest(username, password))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .concatMap((Function<Response<AuthModel>, ObservableSource<UserModel>>) authModelResponse -> {
          AuthModel authModel = authModelResponse.body();
          String accessToken = null;
          String refreshToken = null;
          if (authModel != null) {
            accessToken = authModel.getAccessToken();
            refreshToken = authModel.getRefreshToken();
          }
          RetrofitHelper.getInstance().saveTokens(accessToken, refreshToken);
          // getMe runs as its own subscription in the same container and forwards its result to
          // this emitter: a user body becomes onNext, while an empty body or a service error
          // becomes an error on the outer chain.
          return Observable.create(emitter -> disposable.add(service.getMe()
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribeWith(new CallbackWrapper<Response<UserModel>>() {
                @Override
                public void onSuccess(Response<UserModel> userModelResponseResponse) {
                  UserModel user = userModelResponseResponse.body();
                  if (user != null) {
                    emitter.onNext(user);
                  } else {
                    emitter.onError(new Exception("Unable to get current user"));
                  }
                }

                @Override
                public void onErrors(ErrorsModel errors) {
                  // The generic service error text is the default; a message from the error body
                  // replaces it when present.
                  String message = getString(R.string.wsError);
                  if (errors != null) {
                    MessageModel messageModel = errors.getMessageModel();
                    if (messageModel != null) {
                      message = messageModel.getMessage();
                    }
                  }
                  emitter.onError(new Exception(message));
                }
              })));
        })
        .subscribeWith(new CallbackWrapper<UserModel>() {
          @Override
          public void onSuccess(final UserModel userModel) {
            // Both contract lists are requested at once, and zip waits for a response from each
            // before combining them.
            Observable<Response<PageModel<ContractModel>>> contracts = service
                .getContracts()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
            Observable<Response<PageModel<ContractModel>>> myContracts = service
                .getMyContracts()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
            disposable.add(Observable.zip(contracts, myContracts, (contractsResponse, myContractsResponse) -> {
              List<ContractModel> models = new ArrayList<>();
              List<ContractModel> myModels = new ArrayList<>();
              PageModel<ContractModel> pageModel = contractsResponse.body();
              if (pageModel != null) {
                models = pageModel.getRecords();
              }
              PageModel<ContractModel> myPageModel = myContractsResponse.body();
              if (myPageModel != null) {
                myModels = myPageModel.getRecords();
              }
              // If several records share a type, the last one in the list wins.
              String termsId = null;
              String privacyId = null;
              for (ContractModel model : models) {
                if ("TERMS_AND_CONDITIONS".equals(model.getType())) {
                  termsId = model.getId();
                } else if ("PRIVACY".equals(model.getType())) {
                  privacyId = model.getId();
                }
              }
              boolean termsAccepted = false;
              boolean privacyAccepted = false;
              // A type counts as accepted when an id in the user's list equals the id found above.
              // Example: terms id A and privacy id B, with a user list holding only A, gives true
              // && false, so false and the agreement screen follows. If either type is absent from
              // the full list, its id stays null and the result is false.
              for (ContractModel model : myModels) {
                if (termsId != null && termsId.equals(model.getId())) {
                  termsAccepted = true;
                } else if (privacyId != null && privacyId.equals(model.getId())) {
                  privacyAccepted = true;
                }
              }
              return termsAccepted && privacyAccepted;
            }).subscribeWith(new CallbackWrapper<Boolean>() {
              @Override
              public void onSuccess(Boolean agreementAccepted) {
                fragment.dismiss();
                User user = new User();
                user.id = userModel.getId();
                user.firstName = userModel.getFirstName();
                user.lastName = userModel.getLastName();
                user.agreementAccepted = agreementAccepted;
                // The username and password typed here go onto the user record that onSuccessCall
                // stores.
                user.username = username;
                user.password = password;
                onSuccessCall(user);
              }

              @Override
              public void onErrors(ErrorsModel errors) {
                fragment.dismiss();
                // A failed contract check shows only the generic service error, with no detail
                // from the errors.
                Toast.makeText(SigninActivity.this, R.string.wsError, Toast.LENGTH_LONG).show();
              }
            }));
          }

          // Failures of the outer login and current-user chain are shown as a bad-login message.
          @Override
          public void onErrors(ErrorsModel errors) {
            fragment.dismiss();
            try {
              Toast.makeText(SigninActivity.this, R.string.login_badlogin, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }));
  }

  /**
   * Checks the two fields before any request. Empty fields are collected in order and joined after
   * a header line; for example, both empty gives the missing-fields text, a newline, then the
   * username label, ", " and the password label.
   */
  public void login(View view) {
    EditText usernameEditText = findViewById(R.id.signin_username);
    EditText passwordEditText = findViewById(R.id.signin_password);
    //hide keyboard
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null) {
      imm.hideSoftInputFromWindow(usernameEditText.getWindowToken(), 0);
    }

    String username = usernameEditText.getText().toString();
    String password = passwordEditText.getText().toString();

    List<String> missingFields = new ArrayList<>();
    if (TextUtils.isEmpty(username)) {
      missingFields.add(getString(R.string.login_username));
    }
    if (TextUtils.isEmpty(password)) {
      missingFields.add(getString(R.string.login_password));
    }
    if (!missingFields.isEmpty()) {
      StringBuilder builder = new StringBuilder();
      builder.append(getString(R.string.message_missing_fields)).append("\n");
      Iterator<String> iterator = missingFields.iterator();
      while (iterator.hasNext()) {
        String field = iterator.next();
        builder.append(field);
        if (iterator.hasNext()) {
          builder.append(", ");
        }
      }
      Toast.makeText(this, builder.toString(), Toast.LENGTH_LONG).show();
    } else {
      login(username, password);
    }
  }

  /**
   * FLAG_ACTIVITY_CLEAR_TOP brings an existing LoginActivity to the top and removes the activities
   * above it, and this screen also finishes.
   */
  public void back(View view) {
    Intent intent = new Intent(this, LoginActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    finish();
  }

}
