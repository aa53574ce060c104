/*
 * Declares the app's HTTP endpoints for Retrofit, which generates the implementation. Each suspend
 * call sends or fetches a Gson JsonObject and returns a Response, so callers check the status and
 * body themselves. Paths are relative to the Retrofit base URL.
 */
package com.soltalia.food.data

import com.google.gson.JsonObject
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface KkdApi {
    @POST("api/v1/app/auth/login")
    suspend fun login(@Body body: JsonObject): Response<JsonObject>

    @POST("api/v1/app/auth/register")
    suspend fun register(@Body body: JsonObject): Response<JsonObject>

    @GET("api/v1/app/auth/me")
    suspend fun me(): Response<JsonObject>

    /**
     * With the default empty body, logout() can be called with no arguments and still posts {}.
     */
    @POST("api/v1/app/auth/logout")
    suspend fun logout(@Body body: JsonObject = JsonObject()): Response<JsonObject>

    @GET("api/v1/app/account/profile")
    suspend fun profile(): Response<JsonObject>

    @POST("api/v1/app/account/profile")
    suspend fun saveProfile(@Body body: JsonObject): Response<JsonObject>

    @GET("api/v1/app/discovery")
    suspend fun discovery(): Response<JsonObject>

    /**
     * merchantId becomes the merchant_id query parameter, so menu("42") requests
     * api/v1/app/menu?merchant_id=42.
     */
    @GET("api/v1/app/menu")
    suspend fun menu(@Query("merchant_id") merchantId: String): Response<JsonObject>

    @POST("api/v1/app/orders")
    suspend fun createOrder(@Body body: JsonObject): Response<JsonObject>

    @GET("api/v1/app/account/orders")
    suspend fun orders(): Response<JsonObject>

    @GET("api/v1/app/account/wallet")
    suspend fun wallet(): Response<JsonObject>

    @GET("api/v1/app/support/conversations")
    suspend fun conversations(): Response<JsonObject>

    @POST("api/v1/app/support/conversations")
    suspend fun createConversation(@Body body: JsonObject): Response<JsonObject>

    /**
     * The conversation number replaces {no} in the path.
     */
    @GET("api/v1/app/support/conversations/{no}/messages")
    suspend fun messages(@Path("no") no: String): Response<JsonObject>

    @POST("api/v1/app/support/conversations/{no}/messages")
    suspend fun sendMessage(@Path("no") no: String, @Body body: JsonObject): Response<JsonObject>
}
