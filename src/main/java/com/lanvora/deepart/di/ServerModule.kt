/*
 * Builds the DeepArtApi Retrofit proxy and registers it in a Koin module as one shared instance.
 * getDeepArtApi builds the OkHttp client from createHttpClient, then adds RxJava2 call adaptation
 * and two body converters before creating the proxy.
 */
package com.lanvora.deepart.di

import com.lanvora.deepart.data.remote.BASE_URL
import com.lanvora.deepart.data.remote.DeepArtApi
import com.lanvora.deepart.data.remote.getNullOnEmptyConverterFactory
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.core.scope.Scope
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Each of the three timeouts is 120 seconds, applied in createHttpClient.
 */
private const val CONNECTION_TIMEOUT_SEC = 120L

private const val READ_TIMEOUT_SEC = 120L

private const val WRITE_TIMEOUT_SEC = 120L

private val serverModule = module {
    // Koin's single creates the proxy once, on first request, and reuses it after that.
    single<DeepArtApi> { getDeepArtApi(this) }
}

fun getServerModule() = serverModule

fun getDeepArtApi(scope: Scope): DeepArtApi {

    val okHttpBuilder = createHttpClient(scope)

    val retrofitBuilder = Retrofit.Builder()
        .client(okHttpBuilder.build())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(getNullOnEmptyConverterFactory())
        .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
        .baseUrl(BASE_URL)

    return retrofitBuilder.build().create(DeepArtApi::class.java)
}


private fun createHttpClient(scope: Scope): OkHttpClient.Builder {
    return OkHttpClient.Builder().apply {
        // Redirect responses are returned to the caller instead of being followed.
        followRedirects(false)
        connectTimeout(CONNECTION_TIMEOUT_SEC, TimeUnit.SECONDS)
        readTimeout(READ_TIMEOUT_SEC, TimeUnit.SECONDS)
        writeTimeout(WRITE_TIMEOUT_SEC, TimeUnit.SECONDS)
        addInterceptor(createLoggingInterceptor())
    }
}



private fun createLoggingInterceptor(): HttpLoggingInterceptor {
    return HttpLoggingInterceptor().apply {
        // NONE makes the interceptor log nothing; raise the level to see traffic.
        level = HttpLoggingInterceptor.Level.NONE
    }
}
