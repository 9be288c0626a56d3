package com.torritix.myrealvideo.rest;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.torritix.myrealvideo.rest.models.ErrorsModel;
import com.torritix.myrealvideo.rest.models.MessageModel;
import com.torritix.myrealvideo.util.Utils;

import io.reactivex.observers.DisposableObserver;

import okhttp3.ResponseBody;

import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Observer for web service calls: each value goes to onSuccess, any error to onErrors as an
 * ErrorsModel. A Response with a non-2xx code is a value, not an error, so it reaches onSuccess
 * and the caller tests it.
 */
public abstract class CallbackWrapper<T> extends DisposableObserver<T> {

    private static final Gson GSON = new Gson();

    public abstract void onSuccess(T t);

    /**
     * Called instead of onError. The default only logs the message.
     */
    public void onErrors(ErrorsModel errors) {
        MessageModel message = errors != null ? errors.getMessageModel() : null;
        Utils.warning("Web service error: " + (message != null ? message.getMessage() : null));
    }

    @Override
    public void onNext(T t) {
        onSuccess(t);
    }

    @Override
    public void onError(Throwable e) {
        onErrors(toErrors(e));
    }

    @Override
    public void onComplete() {
    }

    /**
     * The message comes from the error body of an HttpException ({"message": "..."}, or its plain
     * text), else from the throwable itself.
     */
    private static ErrorsModel toErrors(Throwable throwable) {
        String message = null;
        if (throwable instanceof HttpException) {
            Response<?> response = ((HttpException) throwable).response();
            ResponseBody errorBody = response != null ? response.errorBody() : null;
            if (errorBody != null) {
                try {
                    String text = errorBody.string();
                    try {
                        MessageModel model = GSON.fromJson(text, MessageModel.class);
                        message = model != null ? model.getMessage() : null;
                    } catch (RuntimeException notJson) {
                        message = text;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (TextUtils.isEmpty(message)) {
            message = throwable.getMessage();
        }
        return new ErrorsModel(new MessageModel(message));
    }
}
