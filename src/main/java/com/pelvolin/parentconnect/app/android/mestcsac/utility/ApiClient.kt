/*
 * Builds Retrofit instances for the portal at Constants.ROOT_URL. One decodes JSON with Gson, logs
 * full bodies and uses 60-second timeouts. The other returns raw strings, logs nothing and keeps
 * OkHttp's default timeouts.
 */
package com.pelvolin.parentconnect.app.android.mestcsac.utility

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class ApiClient {

    companion object {


        /**
         * This is a getter, so every access builds a new OkHttpClient and Retrofit and rereads
         * ROOT_URL, which picks up a changed rootUrl property.
         */
        val client: Retrofit
            get() {
                val interceptor = HttpLoggingInterceptor()
                // BODY logs headers plus the full request and response bodies.
                interceptor.level = HttpLoggingInterceptor.Level.BODY

                val okHttpClient = OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .addInterceptor(interceptor)
                    .build()

                return Retrofit.Builder()
                    .baseUrl(Constants.ROOT_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(okHttpClient)
                    .build()
            }

        val clientScalars: Retrofit
            get() {
                val interceptor = HttpLoggingInterceptor()
                interceptor.level = HttpLoggingInterceptor.Level.NONE

                val okHttpClient = OkHttpClient.Builder().addInterceptor(interceptor).build()

                // The scalars converter turns response bodies into String, which matches the
                // Call<String> methods in ServiceFactory.
                return Retrofit.Builder()
                    .baseUrl(Constants.ROOT_URL)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .client(okHttpClient)
                    .build()
            }
    }
}
