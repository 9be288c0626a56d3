/*
 * Keeps the launcher badge count and registers the device's push token with the backend, and also
 * models an incoming notification that can be passed between components as a Parcelable.
 * savePushToken sends the token through the web service on an IO thread and handles the reply on
 * the main thread. A rejected or failed call stores the token under "pushToken" in the "userData"
 * preferences, a successful one removes it, and trySendToken resends whatever is stored.
 * Notification keeps its extra data as key/value Parameter pairs, and its typed getters and
 * getMessage look those pairs up by key to build user-facing text.
 */
package com.torritix.myrealvideo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.torritix.myrealvideo.MyRealVideo;
import com.torritix.myrealvideo.R;
import com.torritix.myrealvideo.rest.CallbackWrapper;
import com.torritix.myrealvideo.rest.RetrofitHelper;
import com.torritix.myrealvideo.rest.WebService;
import com.torritix.myrealvideo.rest.models.ErrorsModel;
import com.torritix.myrealvideo.rest.models.MessageModel;
import com.torritix.myrealvideo.rest.models.SavePushTokenRequest;
import com.google.gson.annotations.SerializedName;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Response;

/**
 * A single-constant enum, so every caller of INSTANCE or getInstance shares one object and its
 * disposable container.
 */
public enum NotificationManager {
    INSTANCE;

    /**
     * Collects the upload subscriptions created by savePushToken.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();

    public static NotificationManager getInstance() {
        return INSTANCE;
    }

    /**
     * Positive counts are shown on the launcher icon, and zero or negative counts clear the badge.
     * For example, 3 shows 3 and 0 removes it.
     */
    public void showBadges(int badges, Context context) {
        if (badges > 0) {
            ShortcutBadger.applyCount(context, badges);
        } else {
            ShortcutBadger.removeCount(context);
        }
    }

    /**
     * The request carries the token, the default locale's language code and the package name, plus
     * the vendor field only when Constants.App.USE_HMS is set. The callbacks run on the main
     * thread, so the preference writes below happen there. A successful save clears any stored
     * token, while an HTTP error or a transport error stores this token for trySendToken to
     * resend.
     */
    public void savePushToken(final String token, final Context context) {
        SavePushTokenRequest saveTokenRequest = new SavePushTokenRequest();
        saveTokenRequest.setToken(token);
        if (Constants.App.USE_HMS) {
            saveTokenRequest.setVendor("huawei");
        }
        saveTokenRequest.setLang(Locale.getDefault().getLanguage());
        saveTokenRequest.setBundleId(context.getPackageName());

        WebService webService = RetrofitHelper.getInstance().getWebService();
        disposable.add(webService.savePushToken(saveTokenRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new CallbackWrapper<Response<ResponseBody>>() {
                    @Override
                    public void onSuccess(Response<ResponseBody> responseBodyResponse) {
                        // A non-2xx status still arrives in onSuccess, so the status is checked
                        // here. A 400 reply, for example, takes the else branch.
                        if (responseBodyResponse.isSuccessful()) {
                            onSaveTokenSuccess(context);
                        } else {
                            ResponseBody errorBody = responseBodyResponse.errorBody();
                            String message = "";
                            if (errorBody != null) {
                                try {
                                    // The error body is expected to be JSON with a "message"
                                    // field. If it is not JSON or lacks that field, the exception
                                    // is printed and the warning carries an empty message, but the
                                    // token is still stored.
                                    JSONObject jsonObject = new JSONObject(errorBody.string());
                                    message = jsonObject.getString("message");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            Utils.warning("Unable to save push token: " + message);
                            onSaveTokenFailure(token, context);
                        }
                    }

                    @Override
                    public void onErrors(ErrorsModel errors) {
                        // The wrapper's default handling runs before the token is stored for a
                        // retry.
                        super.onErrors(errors);
                        String message = "";
                        // Either the errors object or its message model may be null, and both
                        // cases log an empty message.
                        if (errors != null) {
                            MessageModel error = errors.getMessageModel();
                            if (error != null) {
                                message = error.getMessage();
                            }
                        }
                        Utils.warning("Unable to save push token: " + message);
                        onSaveTokenFailure(token, context);
                    }
                }));
    }

    /**
     * Resends a token left behind by a failed save, while an empty or absent value means nothing
     * is pending. If this attempt also fails, the token is stored again, so it stays pending until
     * a save succeeds.
     */
    public void trySendToken(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("userData", Context.MODE_PRIVATE);
        String pushToken = sharedPreferences.getString("pushToken", "");
        if (!TextUtils.isEmpty(pushToken)) {
            savePushToken(pushToken, context);
        }
    }

    /**
     * Removing the key ends the retry cycle, because trySendToken skips an empty value. apply()
     * updates memory at once and writes to disk in the background.
     */
    private void onSaveTokenSuccess(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("userData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("pushToken");
        editor.apply();
    }

    /**
     * Overwrites any earlier pending token, so only the most recent failed token is retried.
     */
    private void onSaveTokenFailure(String token, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("userData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("pushToken", token);
        editor.apply();
    }

    public void displayNotification(Notification notification) {
    }

    /**
     * The fields are written to and read from a Parcel in one fixed order, which both methods
     * below must keep in step.
     */
    public static class Notification implements Parcelable {

        public static final int APP_MYRV = 0;

        /**
         * These are the type values getMessage turns into text; any other type yields an empty
         * message.
         */
        private static final int TYPE_VIDEO_RATE = 0;
        private static final int TYPE_VIDEO_DOWNLOAD = 1;

        public static final Parcelable.Creator<Notification> CREATOR = new Parcelable.Creator<Notification>() {
            @Override
            public Notification createFromParcel(Parcel source) {
                return new Notification(source);
            }

            @Override
            public Notification[] newArray(int size) {
                return new Notification[size];
            }
        };

        /**
         * Gson fills this from the "_id" JSON field. With no setter, other code sets it only
         * through unparcelling.
         */
        @SerializedName("_id")
        private String id;
        private long userId;
        private int appType;
        private Date insertDate;
        private int type;
        private List<Parameter> parameters;

        /**
         * Starts with an empty list so the parameter getters can iterate without a null check.
         */
        public Notification() {
            this.parameters = new ArrayList<>();
        }

        /**
         * Reads in the exact order writeToParcel writes: id, userId, appType, date millis, type,
         * then the parameter bundle. A date written as 0 comes back as the epoch, not as null.
         */
        private Notification(Parcel in) {
            id = in.readString();
            userId = in.readLong();
            appType = in.readInt();
            insertDate = new Date(in.readLong());
            type = in.readInt();
            this.parameters = new ArrayList<>();
            // Each bundle key becomes one Parameter, with its value read back as a string.
            Bundle bundle = in.readBundle(getClass().getClassLoader());
            for (String key : bundle.keySet()) {
                Parameter parameter = new Parameter();
                parameter.setKey(key);
                parameter.setValue(bundle.getString(key));
                parameters.add(parameter);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeLong(userId);
            dest.writeInt(appType);
            // A long cannot hold null, so a missing date is written as 0.
            dest.writeLong(insertDate != null ? insertDate.getTime() : 0);
            dest.writeInt(type);

            // Parameters travel as a Bundle keyed by name, so when two parameters share a key only
            // the last one survives the round trip.
            Bundle bundle = new Bundle();
            for (Parameter parameter : parameters) {
                bundle.putString(parameter.getKey(), parameter.getValue());
            }
            dest.writeBundle(bundle);
        }

        public String getId() {
            return id;
        }

        public long getUserId() {
            return userId;
        }

        public void setUserId(long userId) {
            this.userId = userId;
        }

        public int getAppType() {
            return appType;
        }

        public void setAppType(int appType) {
            this.appType = appType;
        }

        public Date getInsertDate() {
            return insertDate;
        }

        public void setInsertDate(Date insertDate) {
            this.insertDate = insertDate;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public List<Parameter> getParameters() {
            return parameters;
        }

        public void setParameters(List<Parameter> parameters) {
            this.parameters = parameters;
        }

        /**
         * Only the first "videoId" parameter is used. For example, "42" gives 42, while "abc" or a
         * null value prints the error and returns 0 without checking later duplicates. A missing
         * key also gives 0.
         */
        public long getVideoId() {
            for (Parameter parameter : parameters) {
                if (!"videoId".equals(parameter.getKey())) {
                    continue;
                }
                String value = parameter.getValue();
                try {
                    return Long.parseLong(value);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            }
            return 0;
        }

        /**
         * Returns the first matching value as is, which may be null. A missing key gives an empty
         * string.
         */
        public String getVideoTitle() {
            for (Parameter parameter : parameters) {
                if ("videoTitle".equals(parameter.getKey())) {
                    return parameter.getValue();
                }
            }
            return "";
        }

        public String getVideoFrame() {
            for (Parameter parameter : parameters) {
                if ("videoFrameUrl".equals(parameter.getKey())) {
                    return parameter.getValue();
                }
            }
            return "";
        }

        /**
         * Follows the same first-match rule as getVideoId: a vote of "4" gives 4, and an
         * unparsable value or a missing key gives 0.
         */
        private int getRate() {
            for (Parameter parameter : parameters) {
                if (!"vote".equals(parameter.getKey())) {
                    continue;
                }
                String value = parameter.getValue();
                try {
                    return Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            }
            return 0;
        }

        /**
         * Applies the same parsing rule to the "totalDownloads" parameter.
         */
        private int getTotalDownloads() {
            for (Parameter parameter : parameters) {
                if (!"totalDownloads".equals(parameter.getKey())) {
                    continue;
                }
                String value = parameter.getValue();
                try {
                    return Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            }
            return 0;
        }

        /**
         * Formats a localized string through the application context, so no Activity is needed.
         * For example, type 1 with totalDownloads "12" passes 12 to the download string, and an
         * unknown type returns an empty string.
         */
        public String getMessage() {
            Context context = MyRealVideo.getInstance().getApplicationContext();
            String message = "";
            switch (type) {
                case TYPE_VIDEO_RATE: {
                    int rate = getRate();
                    message = context.getString(R.string.notification_video_rate, rate);
                    break;
                }
                case TYPE_VIDEO_DOWNLOAD: {
                    int totalDownloads = getTotalDownloads();
                    message = context.getString(R.string.notification_video_download, totalDownloads);
                    break;
                }
            }
            return message;
        }

        /**
         * A plain key/value pair; either part may be null, and the getters above match on the key.
         */
        public static class Parameter {

            private String key;
            private String value;

            public String getKey() {
                return key;
            }

            public void setKey(String key) {
                this.key = key;
            }

            public String getValue() {
                return value;
            }

            public void setValue(String value) {
                this.value = value;
            }
        }
    }
}
