/*
 * Builds one shared Retrofit with 25-second timeouts, optional request logging, fixed identifying
 * headers, RxJava2 call adapters, and Gson and scalar converters. getInstance creates it on first
 * use, and createService turns a Retrofit service interface into a working implementation. The
 * base URL and the "showLog" choice are read only during that first construction.
 */
package app.api

import app.util.PreferenceStore
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.io.IOException
import java.util.concurrent.TimeUnit

class RetrofitClient private constructor() {
    private val retrofit: Retrofit

    init {
        val httpClientBuilder = OkHttpClient.Builder()
        httpClientBuilder.connectTimeout(25, TimeUnit.SECONDS)
            .writeTimeout(25, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
        if (PreferenceStore.getBooleanOrDefault("showLog", false)) {
            httpClientBuilder.addInterceptor(LoggingInterceptor())
        }
        // As a network interceptor it runs for each request actually sent on the network,
        // follow-ups included.
        httpClientBuilder.addNetworkInterceptor(HeaderInterceptor())
        retrofit = Retrofit.Builder()
            .client(httpClientBuilder.build())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .addConverterFactory(ScalarsConverterFactory.create())
            .baseUrl(ApiUrls.baseUrl)
            .build()
    }

    fun <T> createService(service: Class<T>): T {
        return retrofit.create(service)
    }

    inner class HeaderInterceptor : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val builder = chain.request().newBuilder()
            builder.addHeader("HEADER-PARAMS", "")
            builder.addHeader("User-Agent", "vendor.example")
            builder.addHeader("CLIENT-TYPE", "AND_BUSINESS")
            val mRequest = builder.build()
            return chain.proceed(mRequest)
        }
    }

    companion object {
        private var instance: RetrofitClient? = null
        /**
         * The second check inside the lock makes two racing threads build only one instance.
         */
        fun getInstance(): RetrofitClient {
            if (instance == null) {
                synchronized(RetrofitClient::class.java) {
                    if (instance == null) {
                        instance = RetrofitClient()
                    }
                }
            }
            return instance!!
        }
    }
}
