/*
 * Declares the Retrofit endpoints of one REST service covering plans, subscriptions, invoices,
 * purchases, favorites, users, media and reminders. Retrofit turns each method into a Call that
 * the caller runs with enqueue or execute. Every method returns the raw ResponseBody, so callers
 * parse any JSON themselves. Most methods send the auth token as the mint_token header; getPlans,
 * getPlanDetails, getUrl and uploadMedia send none. No path starts with a slash, so each one is
 * resolved under the path of the base URL given to the Retrofit builder.
 */
package com.garderia.invitekaro.service;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Apis behind mint to handle reminders, purchases and invoices
 */
public interface MintApiService {

    @GET("plans")
    Call<ResponseBody> getPlans();

    /**
     * The subscriptionId argument fills the {planId} path segment, which Retrofit URL-encodes.
     */
    @GET("plans/{planId}")
    Call<ResponseBody> getPlanDetails(@Path("planId") String subscriptionId);

    @POST("subscriptions")
    Call<ResponseBody> createSubscription(@Header("mint_token") String authToken, @Body RequestBody body);

    /**
     * @param userId Notation - Query
     */
    @GET("subscriptions")
    Call<ResponseBody> getSubscriptions(@Header("mint_token") String authToken, @Query("userId") String userId);

    /**
     * @param userId Notation - Query
     * @param subUid Notation - Path
     */
    @GET("subscriptions/{subUid}")
    Call<ResponseBody> getSubscription(@Header("mint_token") String authToken, @Path("subUid") String subUid,
                                 @Query("userId") String userId);

    @POST("invoices/")
    Call<ResponseBody> createInvoice(@Header("mint_token") String authToken, @Body RequestBody body);

    /**
     * Sends no body: the user, both order values and the status all go in the query string, with
     * orderNo under mintCode and orderId under mintIid.
     */
    @PUT("invoices")
    Call<ResponseBody> updateInvoice(@Header("mint_token") String authToken, @Query("userId") String userId,
                               @Query("mintCode") String orderNo, @Query("mintIid") String orderId,
                               @Query("status") String status);

    @Multipart
    @POST("purchase/")
    Call<ResponseBody> uploadPurchase(@Header("mint_token") String authToken, @Part("tags") RequestBody tags,
                                @Part MultipartBody.Part thumbPath);

    @Multipart
    @PUT("purchase/")
    Call<ResponseBody> updatePurchase(@Header("mint_token") String authToken, @Part MultipartBody.Part body);

    /**
     * The mintCart flag goes out as a named form part here, whereas deleteFavorite passes the same
     * flag in the query string.
     */
    @Multipart
    @POST("favorites/")
    Call<ResponseBody> uploadFavourite(@Header("mint_token") String authToken, @Part("mintCart") Boolean mintCart,
                                @Part MultipartBody.Part thumbPath);

    /**
     * @param userId   Notation - Query
     * @param mintUid  Notation - Query
     * @param mintFid  Notation - Query
     * @param mintCart Notation - Query
     */
    @DELETE("favorites")
    Call<ResponseBody> deleteFavorite(@Header("mint_token") String authToken, @Query("mintUid") String mintUid,
                                @Query("mintFid") String mintFid, @Query("userId") String userId,
                                @Query("mintCart") boolean mintCart);

    @PUT("users/{userId}/contacts")
    Call<ResponseBody> updateUserContacts(@Header("mint_token") String authToken,
                                    @Path("userId") String userId, @Body RequestBody body);

    @POST("users/")
    Call<ResponseBody> createUser(@Header("mint_token") String authToken, @Body RequestBody userData);

    @GET("users/{userId}")
    Call<ResponseBody> getUser(@Header("mint_token") String authToken, @Path("userId") String firebaseUid);

    @GET
    Call<ResponseBody> getUrl(@Url String url);

    @Multipart
    @POST("media")
    Call<ResponseBody> uploadMedia(@Part MultipartBody.Part attachment);

    /**
     * Takes a JSON object built by the caller; ReminderSyncCallback and APITest both send userId,
     * mintUid, mintPid, eventDate, contacts and preference keys.
     */
    @POST("reminders")
    Call<ResponseBody> createReminder(@Header("mint_token") String authToken, @Body RequestBody body);

    @GET("reminders/{userId}")
    Call<ResponseBody> getReminders(@Header("mint_token") String authToken, @Path("userId") String userId);

    @GET("reminders/{userId}/{reminderId}")
    Call<ResponseBody> getReminder(@Header("mint_token") String authToken, @Path("userId") String userId,
                             @Path("reminderId") String reminderId);

    /**
     * APITest sends a bare JSON array of contact objects as this body, not an object wrapping it.
     */
    @PUT("reminders/{userId}/{reminderId}/contacts")
    Call<ResponseBody> updateReminderContacts(@Header("mint_token") String authToken,
                                        @Path("userId") String userId, @Path("reminderId") String reminderId,
                                        @Body RequestBody body);


    /**
     * APITest sends an object with message and schedule keys; ReminderSyncCallback sends whatever
     * reminder.toPreferenceJson() builds.
     */
    @PUT("reminders/{userId}/{reminderId}/preference")
    Call<ResponseBody> updateReminderPreference(@Header("mint_token") String authToken,
                                          @Path("userId") String userId, @Path("reminderId") String reminderId,
                                          @Body RequestBody body);
}
