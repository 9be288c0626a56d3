package com.torritix.myrealvideo.rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.torritix.myrealvideo.MyRealVideo;
import com.torritix.myrealvideo.R;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Singleton that builds the WebService once and keeps the user's tokens. The base URL is the
 * string resource ws_base_url. The tokens live in the "userData" preferences, where
 * VideoUploader also reads "token"; each request carries it as a bearer token when one is stored.
 */
public class RetrofitHelper {

    private static final String PREFERENCES = "userData";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_REFRESH_TOKEN = "refreshToken";

    /**
     * Same date format as the notifications parsed in WelcomeActivity and MessagingService.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSz";

    private static RetrofitHelper instance;

    private final WebService webService;

    public static synchronized RetrofitHelper getInstance() {
        if (instance == null) {
            instance = new RetrofitHelper();
        }
        return instance;
    }

    private RetrofitHelper() {
        String baseUrl = MyRealVideo.getInstance().getString(R.string.ws_base_url);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(RetrofitHelper::addToken)
                .build();

        Gson gson = new GsonBuilder()
                .setDateFormat(DATE_FORMAT)
                .create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        webService = retrofit.create(WebService.class);
    }

    public WebService getWebService() {
        return webService;
    }

    /**
     * Stores the tokens of the signed-in user. A null token removes the stored one, so the next
     * requests go without Authorization.
     */
    public void saveTokens(String accessToken, String refreshToken) {
        SharedPreferences.Editor editor = getPreferences().edit();
        if (accessToken != null) {
            editor.putString(KEY_TOKEN, accessToken);
        } else {
            editor.remove(KEY_TOKEN);
        }
        if (refreshToken != null) {
            editor.putString(KEY_REFRESH_TOKEN, refreshToken);
        } else {
            editor.remove(KEY_REFRESH_TOKEN);
        }
        editor.apply();
    }

    /**
     * Read on every request, so a token saved a moment before is sent.
     */
    private static SharedPreferences getPreferences() {
        return MyRealVideo.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static okhttp3.Response addToken(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String token = getPreferences().getString(KEY_TOKEN, "");
        if (!TextUtils.isEmpty(token)) {
            request = request.newBuilder()
                    .header("Authorization", "Bearer " + token)
                    .build();
        }
        return chain.proceed(request);
    }
}
