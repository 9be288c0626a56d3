/*
 * Runs the sign-up screen: it collects name, surname, email, password, agreement checkboxes, an
 * optional profile picture and a country, then creates the account on the server and moves to the
 * home screen. A picture from the camera or the gallery is kept as JPEG bytes and written to a
 * temporary file, which later becomes the upload. Registration is one RxJava chain: create the
 * account and save its tokens, fetch the user and store it locally, upload the picture, accept the
 * terms and privacy contracts, then optionally the newsletter. Every subscription, nested ones
 * included, joins a CompositeDisposable that is made in onStart and disposed in onStop, so
 * requests only run while the screen is visible. The country list fills a spinner adapter, which
 * supplies the country code sent at sign-up.
 */
package com.torritix.myrealvideo.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.torritix.myrealvideo.R;
import com.torritix.myrealvideo.db.UserHelper;
import com.torritix.myrealvideo.fragments.LoadingFragment;
import com.torritix.myrealvideo.rest.CallbackWrapper;
import com.torritix.myrealvideo.rest.RetrofitHelper;
import com.torritix.myrealvideo.rest.WebService;
import com.torritix.myrealvideo.rest.models.AuthModel;
import com.torritix.myrealvideo.rest.models.ContractModel;
import com.torritix.myrealvideo.rest.models.CountryModel;
import com.torritix.myrealvideo.rest.models.CreateUserRequest;
import com.torritix.myrealvideo.rest.models.ErrorsModel;
import com.torritix.myrealvideo.rest.models.PageModel;
import com.torritix.myrealvideo.rest.models.UserModel;
import com.torritix.myrealvideo.util.Utils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;

public class RegisterActivity extends FragmentActivity {

    /**
     * Holds every running request. It is created anew in onStart and disposed and set to null in
     * onStop, so code that adds to it must run between those two calls.
     */
    CompositeDisposable disposable;
    /**
     * JPEG bytes of the chosen picture, or null when none was chosen. Null makes the upload step
     * pass with true, and saveImageToTemp needs it set.
     */
    private byte[] profileImage;
    /**
     * Temporary file written from profileImage. It is sent as the multipart upload and deleted in
     * beforeFinish.
     */
    private File imageToUpload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A fresh container is needed on each start because the previous one was disposed in
        // onStop, and a disposed CompositeDisposable disposes anything added to it later.
        disposable = new CompositeDisposable();
        // A loading dialog still shown here waits for a registration that onStop cancelled.
        LoadingFragment loading = (LoadingFragment) getSupportFragmentManager().findFragmentByTag("loading");
        if (loading != null) {
            loading.dismiss();
        }
        // Both setups run on every start. The spinner setup returns early once it already has
        // countries.
        setupCountrySpinner();
        setupCheckboxes();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disposing here cancels the country fetch and any registration step still in flight,
        // including the nested calls added from inside the chain.
        disposable.dispose();
        disposable = null;
    }

    @Override
    public void onBackPressed() {
        // Routes the system back key through the same handler as the on-screen back button.
        back(null);
    }

    public void back(final View v) {
        finish();
    }

    public void addProfileImage(final View v) {
        // The chooser opens only while read permission is not denied. Otherwise a long toast is
        // shown and the permission is requested with code 3, and the user taps again after
        // granting it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED) {

            final Intent galleryIntent = new Intent();
            galleryIntent.setType("image/*");
            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

            final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The chooser starts from a gallery pick of any image type and adds camera capture as
            // an extra entry, so one dialog offers both sources. Request code 1 is what
            // onActivityResult checks.
            final Intent chooser = Intent.createChooser(galleryIntent, "Select Picture");
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});

            startActivityForResult(chooser, 1);

        } else {
            Utils.veryLongToast(this, "NO READ_EXTERNAL_STORAGE GRANTED", 10);
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    3);
        }
    }

    /**
     * Returns the fixed path images/tmp.jpg under app-private storage and creates the folder when
     * it is absent. A failed mkdir is only logged.
     */
    private File tempImagePath() {
        final File imageFolder = new File(getFilesDir(), "images");
        if (!imageFolder.exists() &&
                !imageFolder.mkdir()) {
            System.out.println("Unable to create image directory");
        }

        return new File(imageFolder, "tmp.jpg");
    }

    /**
     * Rewrites the single temp file from profileImage: any old file is removed, the bytes are
     * decoded to a bitmap, recompressed as JPEG at quality 90, and written out. Because the name
     * is fixed, each new pick replaces the previous file. Requires profileImage to be set.
     */
    private File saveImageToTemp() throws IOException {
        final File tempImageFile = tempImagePath();

        if (tempImageFile.exists() &&
                !tempImageFile.delete())
            System.out.println("Unable to delete temp file");

        if (!tempImageFile.createNewFile())
            System.out.println("Unable to create temp file");

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Decoding and recompressing means a picture the caller already compressed at quality 100
        // is stored a second time at quality 90.
        BitmapFactory.decodeByteArray(profileImage, 0, profileImage.length)
                .compress(Bitmap.CompressFormat.JPEG, 90, baos);

        final FileOutputStream out = new FileOutputStream(tempImageFile);

        out.write(baos.toByteArray());
        out.flush();
        out.close();

        return tempImageFile;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the chooser's result with RESULT_OK is handled. A cancelled pick leaves the
        // previous picture and file as they were.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            try {

                final Bundle extras = data.getExtras();
                final ImageView profileImageView = findViewById(R.id.register_profile_image);
                final View cameraImageView = findViewById(R.id.register_profile_image_camera);

                // The camera placeholder is hidden as soon as any result arrives, before the new
                // image has loaded.
                cameraImageView.setVisibility(View.INVISIBLE);

                // A camera capture returns a small bitmap in the "data" extra. A gallery pick has
                // no such extra, though it may have others, and returns a URI instead.
                if (extras != null && extras.get("data") != null) {
                    final Bitmap yourImage = (Bitmap) extras.get("data");
                    profileImageView.setImageBitmap(yourImage);
                    final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The thumbnail is kept as quality-100 JPEG bytes so saveImageToTemp can
                    // decode it again.
                    yourImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    profileImage = stream.toByteArray();
                    imageToUpload = saveImageToTemp();
                } else {
                    final Uri yourData = data.getData();

                    // Glide loads the URI asynchronously. The listener fills profileImage and the
                    // temp file only when the load succeeds, and until then both keep any earlier
                    // values.
                    Glide.with(this)
                            .load(yourData)
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    // Returning false lets Glide carry on with its normal failure
                                    // handling for the view.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    // The bitmap is taken from the loaded drawable, which the cast
                                    // expects to be a BitmapDrawable.
                                    final Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                                    final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                    profileImage = stream.toByteArray();
                                    try {
                                        imageToUpload = saveImageToTemp();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    // Returning false lets Glide still place the image into
                                    // profileImageView.
                                    return false;
                                }
                            }).into(profileImageView);
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the form, checks it, and hands a User to registerServerless. Nothing is sent when a
     * check fails.
     */
    public void register(final View v) {
        Utils.tryAndHideSoftKeyBoard(this);
        final String name = ((EditText) findViewById(R.id.register_name)).getText().toString();
        final String surname = ((EditText) findViewById(R.id.register_surname)).getText().toString();
        final String email = ((EditText) findViewById(R.id.register_email)).getText().toString();
        final String password = ((EditText) findViewById(R.id.register_password)).getText().toString();
        final String repassword = ((EditText) findViewById(R.id.register_repassword)).getText().toString();
        final boolean eulaAccepted = ((CheckBox) findViewById(R.id.eula_checkbox)).isChecked();
        final boolean privacyAccepted = ((CheckBox) findViewById(R.id.privacy_checkbox)).isChecked();
        final boolean newsletterAccepted = ((CheckBox) findViewById(R.id.newsletter_checkbox)).isChecked();

        // Collects the label of each missing item in form order, so one toast can name them all.
        final List<String> requiredFields = new ArrayList<>();

        if (TextUtils.isEmpty(name)) {
            requiredFields.add(getString(R.string.register_name));
        }

        if (TextUtils.isEmpty(surname)) {
            requiredFields.add(getString(R.string.register_surname));
        }

        if (TextUtils.isEmpty(email)) {
            requiredFields.add(getString(R.string.register_email));
        }

        if (TextUtils.isEmpty(password)) {
            requiredFields.add(getString(R.string.register_password));
        }

        if (!eulaAccepted) {
            requiredFields.add(getString(R.string.register_eula));
        }

        if (!privacyAccepted) {
            requiredFields.add(getString(R.string.register_privacy));
        }

        // Example: with surname empty and privacy unchecked, the toast reads the missing-fields
        // string, a newline, the surname label, a comma and a space, then the privacy label. The
        // iterator adds the separator only when another item follows.
        if (!requiredFields.isEmpty()) {
            final StringBuilder messageBuilder = new StringBuilder();
            messageBuilder.append(getString(R.string.message_missing_fields)).append("\n");
            for (Iterator<String> iterator = requiredFields.iterator(); iterator.hasNext(); ) {
                messageBuilder.append(iterator.next());
                if (iterator.hasNext()) {
                    messageBuilder.append(", ");
                }
            }

            Toast.makeText(this, messageBuilder.toString(), Toast.LENGTH_LONG).show();
            return;
        }

        // This is reached only when all required items are present. The repeat password is not in
        // the required list, so an empty repeat fails here as a mismatch.
        if (TextUtils.isEmpty(password) || !password.equals(repassword)) {
            Toast.makeText(this, getResources().getString(R.string.register_password_mismatch), Toast.LENGTH_LONG).show();
            return;
        }

        final LoginActivity.User user = new LoginActivity.User();
        user.lastName = surname;
        user.firstName = name;
        // The email doubles as the username stored on the user.
        user.username = email;
        user.password = password;

        registerServerless(user, newsletterAccepted);

    }

    /**
     * Shows the loading dialog and runs the registration chain. Each step wraps a callback-style
     * request in Observable.create and emits a single item for the next concatMap. None of the
     * emitters is ever completed.
     */
    private void registerServerless(final LoginActivity.User user, final boolean subscribeNewsletter) {
        final LoadingFragment loadingFragment = new LoadingFragment();
        // The tag lets onStart find and dismiss this dialog when the screen was stopped
        // mid-request.
        loadingFragment.show(getSupportFragmentManager(), "loading");

        final WebService webService = RetrofitHelper.getInstance().getWebService();
        final CreateUserRequest createUserRequest = new CreateUserRequest();
        createUserRequest.setEmail(user.username);
        createUserRequest.setFirstName(user.firstName);
        createUserRequest.setLastName(user.lastName);
        createUserRequest.setPassword(user.password);
        Spinner spinner = findViewById(R.id.countrySpinner);
        int position = spinner.getSelectedItemPosition();
        CountryAdapter countryAdapter = (CountryAdapter) spinner.getAdapter();
        // Falls back to the device locale's country. Example: while the country list has not
        // loaded, the spinner position is -1, so the locale code is sent. A loaded entry whose
        // code is empty also keeps the locale code.
        String countryCode = Locale.getDefault().getCountry();
        if (position >= 0 && position < countryAdapter.items.size()) {
            CountryModel country = countryAdapter.items.get(position);
            if (!TextUtils.isEmpty(country.getCode())) {
                countryCode = country.getCode();
            }
        }
        createUserRequest.setCountryCode(countryCode);

        // The first request is subscribed on the io scheduler, and each step after observeOn runs
        // on the main thread, so the lambdas can use views and fields.
        disposable.add(
                webService.createUser(createUserRequest)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .concatMap(authModelResponse -> Observable.<UserModel>create(emitter -> {
                                    AuthModel authModel = authModelResponse.body();
                                    if (authModel != null) {
                                        String accessToken = authModel.getAccessToken();
                                        String refreshToken = authModel.getRefreshToken();
                                        RetrofitHelper.getInstance().saveTokens(accessToken, refreshToken);
                                        // Nested requests join the same disposable, so onStop
                                        // cancels them along with the chain.
                                        disposable.add(
                                                webService.getMe()
                                                        .subscribeOn(Schedulers.io())
                                                        .observeOn(AndroidSchedulers.mainThread())
                                                        .subscribeWith(new CallbackWrapper<Response<UserModel>>() {
                                                            @Override
                                                            public void onSuccess(Response<UserModel> response) {
                                                                UserModel userModel = response.body();
                                                                if (userModel != null) {
                                                                    emitter.onNext(userModel);
                                                                } else {
                                                                    emitter.onError(new Exception("Unable to get user"));
                                                                }
                                                            }

                                                            @Override
                                                            public void onErrors(final ErrorsModel errorsModel) {
                                                                emitter.onError(new Exception("Unable to get user"));
                                                            }
                                                        })
                                        );
                                    } else {
                                        emitter.onError(new Exception("Unable to authenticate user"));
                                    }
                                }
                        ))
                        .concatMap(userModel -> {
                            user.id = userModel.getId();
                            user.loggedUser = true;

                            final UserHelper userHelper = new UserHelper(this);
                            userHelper.createUser(user);

                            return Observable.<Boolean>create(emitter -> {
                                        // Without a picture this step passes straight on with
                                        // true.
                                        if (profileImage == null) {
                                            emitter.onNext(true);
                                        } else {
                                            // The temp file is sent as the form field userimage
                                            // under its own file name, so imageToUpload must
                                            // already exist. An upload failure yields false, and
                                            // the chain still continues.
                                            RequestBody requestBody = RequestBody.create(imageToUpload, MediaType.parse("image/*"));
                                            MultipartBody.Part multipart = MultipartBody.Part.createFormData("userimage", imageToUpload.getName(), requestBody);
                                            disposable.add(
                                                    webService.updateMyImage(multipart)
                                                            .subscribeOn(Schedulers.io())
                                                            .observeOn(AndroidSchedulers.mainThread())
                                                            .subscribeWith(new CallbackWrapper<Response<ResponseBody>>() {
                                                                @Override
                                                                public void onSuccess(Response<ResponseBody> response) {
                                                                    emitter.onNext(true);
                                                                }

                                                                @Override
                                                                public void onErrors(final ErrorsModel errorsModel) {
                                                                    emitter.onNext(false);
                                                                }

                                                            })
                                            );
                                        }
                                    }
                            );
                        })
                        .concatMap(aBoolean -> Observable.create(emitter -> {
                            disposable.add(
                                    webService.getContracts()
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribeWith(new CallbackWrapper<Response<PageModel<ContractModel>>>() {
                                                @Override
                                                public void onSuccess(Response<PageModel<ContractModel>> response) {
                                                    PageModel<ContractModel> body = response.body();
                                                    String termsAndConditionId = null;
                                                    String privacyId = null;
                                                    // A null body counts as an empty list, which leaves
                                                    // both ids null.
                                                    List<ContractModel> records = body != null ? body.getRecords() : new ArrayList<>();
                                                    for (ContractModel contractModel : records) {
                                                        if ("TERMS_AND_CONDITIONS".equals(contractModel.getType())) {
                                                            termsAndConditionId = contractModel.getId();
                                                        } else if ("PRIVACY".equals(contractModel.getType())) {
                                                            privacyId = contractModel.getId();
                                                        }
                                                    }
                                                    Observable<Response<ContractModel>> acceptTermsObservable = webService.acceptContract(termsAndConditionId)
                                                            .subscribeOn(Schedulers.io())
                                                            .observeOn(AndroidSchedulers.mainThread());

                                                    Observable<Response<ContractModel>> accetpPrivacyObservable = webService.acceptContract(privacyId)
                                                            .subscribeOn(Schedulers.io())
                                                            .observeOn(AndroidSchedulers.mainThread());
                                                    disposable.add(
                                                            Observable.zip(acceptTermsObservable, accetpPrivacyObservable, (termsResponse, privacyResponse) -> true)
                                                                    .subscribeWith(new CallbackWrapper<Boolean>() {
                                                                        @Override
                                                                        public void onErrors(ErrorsModel model) {
                                                                            emitter.onNext(false);
                                                                        }

                                                                        @Override
                                                                        public void onSuccess(Boolean aBoolean) {
                                                                            emitter.onNext(true);
                                                                        }
                                                                    })
                                                    );
                                                }

                                                @Override
                                                public void onErrors(final ErrorsModel model) {
                                                    emitter.onNext(false);
                                                }
                                            })
                            );
                        }))
                        .concatMap(aBoolean -> Observable.<Boolean>create(emitter -> {
                            if (!subscribeNewsletter) {
                                emitter.onNext(true);
                            } else {
                                disposable.add(
                                        webService.acceptMyNewsletter()
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribeWith(new CallbackWrapper<Response<UserModel>>() {
                                                    @Override
                                                    public void onSuccess(Response<UserModel> response) {
                                                        emitter.onNext(true);
                                                    }

                                                    @Override
                                                    public void onErrors(ErrorsModel model) {
                                                        emitter.onNext(false);
                                                    }
                                                })
                                );
                            }
                        }))
                        .subscribeWith(new CallbackWrapper<Boolean>() {

                            @Override
                            public void onSuccess(final Boolean aBoolean) {
                                // Success leads home whatever the earlier booleans were.
                                loadingFragment.dismiss();
                                try {
                                    // Cleanup errors are printed so they never block navigation.
                                    beforeFinish();
                                } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                                final Intent homeIntent = new Intent(RegisterActivity.this, HomeActivity.class);
                                // The User travels to HomeActivity as an extra. finishAffinity
                                // closes this screen together with the others below it in its
                                // task, so back does not return to sign-up.
                                homeIntent.putExtra("user", user);
                                startActivity(homeIntent);
                                finishAffinity();
                            }

                            @Override
                            public void onErrors(final ErrorsModel errorsModel) {
                                // Any error reaching this callback shows the email-already-used
                                // message.
                                loadingFragment.dismiss();
                                try {
                                    Toast.makeText(RegisterActivity.this, R.string.register_email_already_used, Toast.LENGTH_LONG).show();
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
        );
    }

    /**
     * Recursively clears the background drawable callback of the view and its descendants, then
     * empties each ViewGroup. For a plain view only its own background is touched.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Called just before leaving for the home screen. It releases the picture view's background,
     * deletes the temp upload file and drops the byte array. It expects imageToUpload to be set,
     * and its caller catches any throwable.
     */
    public void beforeFinish() {
        unbindDrawables(findViewById(R.id.register_profile_image));
        if (!imageToUpload.delete()) {
            System.out.println("Unable to delete image file");
        }
        profileImage = null;
        System.gc();
    }

    /**
     * The adapter is attached empty and filled when the country list arrives. A null body leaves
     * it empty. This runs on every onStart: a list already shown stays, with the user's pick, when
     * the form comes back from the picture picker or an agreement; an empty one is fetched again.
     */
    private void setupCountrySpinner() {
        Spinner spinner = findViewById(R.id.countrySpinner);
        if (spinner.getAdapter() != null && !spinner.getAdapter().isEmpty()) {
            return;
        }
        CountryAdapter countryAdapter = new CountryAdapter();
        WebService webService = RetrofitHelper.getInstance().getWebService();
        // getCountries is called with true. The result arrives on the main thread, where refresh
        // notifies the spinner.
        disposable.add(
                webService.getCountries(true)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new CallbackWrapper<Response<PageModel<CountryModel>>>() {
                            @Override
                            public void onSuccess(Response<PageModel<CountryModel>> response) {
                                PageModel<CountryModel> body = response.body();
                                List<CountryModel> records = body != null ? body.getRecords() : new ArrayList<>();
                                countryAdapter.refresh(records);
                            }
                        })
        );

        spinner.setAdapter(countryAdapter);
    }

    /**
     * Tapping a label toggles its checkbox, and the info buttons open the agreements with readOnly
     * set. The listeners are set again on each start and replace the earlier ones.
     */
    private void setupCheckboxes() {
        final CheckBox eulaCheckbox = findViewById(R.id.eula_checkbox);
        final CheckBox privacyCheckbox = findViewById(R.id.privacy_checkbox);
        final CheckBox newsletterCheckbox = findViewById(R.id.newsletter_checkbox);
        final View eulaTextView = findViewById(R.id.eula_text);
        final View privacyTextView = findViewById(R.id.privacy_text);
        final View newsletterTextView = findViewById(R.id.newsletter_text);

        eulaTextView.setOnClickListener(view -> eulaCheckbox.setChecked(!eulaCheckbox.isChecked()));
        privacyTextView.setOnClickListener(view -> privacyCheckbox.setChecked(!privacyCheckbox.isChecked()));
        newsletterTextView.setOnClickListener(view -> newsletterCheckbox.setChecked(!newsletterCheckbox.isChecked()));

        findViewById(R.id.eula_info_button).setOnClickListener(v -> {
            final Intent intent = new Intent(this, UseAgreementActivity.class);
            intent.putExtra("readOnly", true);
            startActivity(intent);
        });

        findViewById(R.id.privacy_info_button).setOnClickListener(v -> {
            final Intent intent = new Intent(this, PrivacyAgreementActivity.class);
            intent.putExtra("readOnly", true);
            startActivity(intent);
        });
    }

    /**
     * Spinner adapter over a list of CountryModel that it owns. refresh replaces the contents and
     * tells the spinner to redraw.
     */
    private static class CountryAdapter extends BaseAdapter {
        /**
         * registerServerless reads this list directly to map the selected position to a country.
         */
        private final List<CountryModel> items = new ArrayList<>();


        void refresh(List<CountryModel> list) {
            items.clear();
            // Copies the given list into its own, so later changes to the caller's list don't show
            // here. An empty list empties the spinner.
            items.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0 and ids are declared unstable, so positions, not ids,
            // identify a country.
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when no view is offered for reuse. The holder stored in
            // its tag saves the lookup on reuse.
            ViewHolder viewHolder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.tile_country_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.name = convertView.findViewById(R.id.text_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            String displayText = getLabel(items.get(position));
            viewHolder.name.setText(displayText);

            return convertView;
        }

        private String getLabel(CountryModel countryModel) {
            // Example: a country named Italy with code IT shows as Italy (IT).
            return countryModel.getName() + " (" + countryModel.getCode() + ")";
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Dropdown rows use the same layout but get a black background and centred white text.
            // That style is set only when a row is inflated.
            ViewHolder viewHolder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.tile_country_item, parent, false);
                convertView.setBackgroundColor(Color.BLACK);
                viewHolder = new ViewHolder();
                viewHolder.name = convertView.findViewById(R.id.text_view);
                viewHolder.name.setTextColor(Color.WHITE);
                viewHolder.name.setGravity(Gravity.CENTER);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            String displayText = getLabel(items.get(position));
            viewHolder.name.setText(displayText);

            return convertView;
        }

        /**
         * Caches the row's text view.
         */
        private static class ViewHolder {
            private TextView name;
        }
    }
}
