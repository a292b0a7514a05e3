package com.lanvora.deepart.data.remote

import com.lanvora.deepart.data.remote.request.StylizeMediaRequest
import com.lanvora.deepart.data.remote.response.StylesResponse
import io.reactivex.Observable
import io.reactivex.Single
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * The leading slash makes every endpoint resolve from the host root, ignoring any path in the base
 * URL.
 */
const val PREFIX = "/api"

/**
 * The style server's address: the system property deepart.server.url where it is set (a run on
 * this machine points it at the server there), else the server's own address.
 */
val BASE_URL: String
    get() = System.getProperty("deepart.server.url") ?: "https://api.example/"

interface DeepArtApi {

    @GET("$PREFIX/effects")
    fun getStyles(): Single<StylesResponse>

    @Multipart
    @POST("$PREFIX/media")
    fun uploadMedia(
            @Part body: MultipartBody.Part
    ): Single<Response<Any>>

    @POST("$PREFIX/operations")
    fun stylize(
            @Body body: StylizeMediaRequest
    ): Observable<Response<Unit>>

    /**
     * Retrofit URL-encodes taskId into the path segment.
     */
    @GET("$PREFIX/operations/{id}")
    fun checkReady(@Path("id") taskId: String): Single<Response<Unit>>

    @Streaming
    @GET
    fun downloadFile(@Url fileUrl: String): Observable<ResponseBody>
}
