package com.torritix.myrealvideo.rest;

import com.torritix.myrealvideo.rest.models.AccessRequest;
import com.torritix.myrealvideo.rest.models.AuthModel;
import com.torritix.myrealvideo.rest.models.ContractModel;
import com.torritix.myrealvideo.rest.models.CountryModel;
import com.torritix.myrealvideo.rest.models.CreateUserRequest;
import com.torritix.myrealvideo.rest.models.CreateVideoRequest;
import com.torritix.myrealvideo.rest.models.MissingPartsModel;
import com.torritix.myrealvideo.rest.models.PageModel;
import com.torritix.myrealvideo.rest.models.SavePushTokenRequest;
import com.torritix.myrealvideo.rest.models.UpdateVideoRequest;
import com.torritix.myrealvideo.rest.models.UrlModel;
import com.torritix.myrealvideo.rest.models.UserModel;
import com.torritix.myrealvideo.util.NotificationManager;

import io.reactivex.Observable;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The app's web service. Paths are relative to the base URL of RetrofitHelper. Every call that
 * needs a user is sent with the stored bearer token. A non-2xx reply still arrives as a Response
 * (body null, errorBody set): callers test it themselves.
 */
public interface WebService {

    // ---- accounts ----

    /**
     * Signs in with e-mail and password. Replies with the access and refresh tokens.
     */
    @POST("auth/login")
    Observable<Response<AuthModel>> login(@Body AccessRequest request);

    /**
     * Creates an account and signs it in. Replies with its tokens; an e-mail already used is
     * refused.
     */
    @POST("users")
    Observable<Response<AuthModel>> createUser(@Body CreateUserRequest request);

    /**
     * The user the bearer token belongs to.
     */
    @GET("users/me")
    Observable<Response<UserModel>> getMe();

    /**
     * Stores the profile picture, sent as the "userimage" form part.
     */
    @Multipart
    @POST("users/me/image")
    Observable<Response<ResponseBody>> updateMyImage(@Part MultipartBody.Part image);

    /**
     * Subscribes the user to the newsletter. Replies with the user.
     */
    @POST("users/me/newsletter")
    Observable<Response<UserModel>> acceptMyNewsletter();

    /**
     * Stores the device's push token for the user.
     */
    @POST("users/me/push-tokens")
    Observable<Response<ResponseBody>> savePushToken(@Body SavePushTokenRequest request);

    // ---- contracts ----

    /**
     * The contracts in force (TERMS_AND_CONDITIONS, PRIVACY).
     */
    @GET("contracts")
    Observable<Response<PageModel<ContractModel>>> getContracts();

    /**
     * The contracts the user has accepted.
     */
    @GET("users/me/contracts")
    Observable<Response<PageModel<ContractModel>>> getMyContracts();

    /**
     * Records that the user accepts the contract. Replies with the contract.
     */
    @POST("contracts/{id}/accept")
    Observable<Response<ContractModel>> acceptContract(@Path("id") String contractId);

    // ---- countries and notifications ----

    /**
     * The countries a user can choose; all = true lists every one.
     */
    @GET("countries")
    Observable<Response<PageModel<CountryModel>>> getCountries(@Query("all") boolean all);

    /**
     * The user's notifications, one page of them (page numbers start at 0).
     */
    @GET("notifications")
    Observable<Response<PageModel<NotificationManager.Notification>>> getNotifications(@Query("page") int page,
                                                                                        @Query("size") int size);

    // ---- videos ----

    /**
     * The user's videos as {"records": [video, ...]}, read by hand (VideoActivity.Video(String));
     * all = true includes the personal ones.
     */
    @GET("videos")
    Observable<Response<ResponseBody>> getVideoList(@Query("userId") long userId, @Query("all") boolean all);

    /**
     * Creates a video. Replies with the video record, whose "id" is read by hand.
     */
    @POST("videos")
    Observable<Response<ResponseBody>> createVideo(@Body CreateVideoRequest request);

    /**
     * Changes title, start, end, personal flag and tags of a video.
     */
    @PUT("videos/{id}")
    Observable<Response<ResponseBody>> updateVideo(@Path("id") long videoId, @Body UpdateVideoRequest request);

    @DELETE("videos/{id}")
    Observable<Response<ResponseBody>> deleteVideo(@Path("id") long videoId);

    /**
     * The part numbers (from 1) the service still lacks and the bytes it holds.
     */
    @GET("videos/{id}/missing-parts")
    Observable<Response<MissingPartsModel>> getVideoMissingParts(@Path("id") long videoId);

    /**
     * The form URL and fields to post one part of the video file to.
     */
    @GET("videos/{id}/parts/{partNo}/upload-url")
    Observable<Response<UrlModel>> getUploadVideoPartUrl(@Path("id") long videoId, @Path("partNo") int partNo);

    /**
     * The GPS CSV of an uploaded video, as plain text.
     */
    @GET("videos/{id}/data")
    Observable<Response<ResponseBody>> getVideoData(@Path("id") long videoId);

    /**
     * Stores the GPS CSV of a video, sent as the "data" form part.
     */
    @Multipart
    @POST("videos/{id}/data")
    Observable<Response<ResponseBody>> uploadVideoCsv(@Path("id") long videoId, @Part MultipartBody.Part data);

    /**
     * Stores the still frame (JPEG) of a video, sent as the "data" form part.
     */
    @Multipart
    @POST("videos/{id}/frame")
    Observable<Response<ResponseBody>> uploadVideoFrame(@Path("id") long videoId, @Part MultipartBody.Part data);
}
