/*
 * Lazily builds one Retrofit implementation of RequestApi and keeps it for the life of the
 * process. createClient adds AuthHeaderInterceptor to an OkHttp builder and passes it through
 * RetrofitUrlManager, which sends requests carrying the "Domain-Name: BaseUrl" header to the
 * domain registered under "BaseUrl". requestApi registers that domain and builds the service on
 * its first read, then returns the cached object. getUserAgent assembles the User-Agent string
 * that the interceptor puts on each request.
 */
package com.sysaren.app.speaker.network

import android.content.Context
import com.sysaren.app.speaker.network.api.RequestApi
import com.sysaren.app.speaker.network.interceptor.AuthHeaderInterceptor
import com.sysaren.app.speaker.util.DeviceInfo
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import me.jessyan.retrofiturlmanager.RetrofitUrlManager

class NetWorkManager private constructor() {
    companion object {
        /**
         * Null until instance is first read; after that the same object is returned on every read.
         */
        private var sInstance: NetWorkManager? = null

        val instance: NetWorkManager
            get() {
                if (sInstance == null) {
                    sInstance = NetWorkManager()
                }
                return sInstance as NetWorkManager
            }

        /**
         * The property instance already compiles to a JVM method named getInstance, so this
         * function gets the JVM name instanceOf to avoid a signature clash; both return the same
         * object.
         */
        @JvmName("instanceOf")
        fun getInstance(): NetWorkManager = instance
    }

    /**
     * Both factories are created once, together with the manager, and handed to the Retrofit
     * builder.
     */
    private val callAdapterFactory = RxJava2CallAdapterFactory.create()
    private val converterFactory = GsonConverterFactory.create()
    private var _requestApi: RequestApi? = null

    /**
     * Each call builds a new OkHttpClient; requestApi calls it only once, when it first builds the
     * service.
     */
    fun createClient(): OkHttpClient {
        return RetrofitUrlManager.getInstance().with(OkHttpClient.Builder().addInterceptor(AuthHeaderInterceptor())).build()
    }

    val requestApi: RequestApi
        get() {
            if (_requestApi == null) {
                // The domain is registered before the service is built so that the "Domain-Name:
                // BaseUrl" header on each RequestApi method resolves to the same gateway as
                // baseUrl; both read the speaker.gateway system property with the same default.
                RetrofitUrlManager.getInstance().putDomain("BaseUrl", System.getProperty("speaker.gateway", "https://gateway.example/"))
                _requestApi = Retrofit.Builder()
                    .client(createClient())
                    .baseUrl(System.getProperty("speaker.gateway", "https://gateway.example/"))
                    .addCallAdapterFactory(callAdapterFactory)
                    .addConverterFactory(converterFactory)
                    .build()
                    .create(RequestApi::class.java)
            }
            return _requestApi as RequestApi
        }

    /**
     * The six values fill the six %s slots in order. For example, OS "13", brand "B", model "M",
     * version "1.0", channel "C" and network "WIFI" give "Android/13 (B M) AndroidSpeaker/1.0
     * Channel/C NetType/WIFI".
     */
    fun getUserAgent(context: Context): String {
        return String.format(
            "Android/%s (%s %s) AndroidSpeaker/%s Channel/%s NetType/%s",
            *arrayOf(
                DeviceInfo.getOsVersion(),
                DeviceInfo.getBrand(),
                DeviceInfo.getModel(),
                DeviceInfo.getVersionName(context),
                DeviceInfo.getMetaDataString(context, "CHANNEL"),
                DeviceInfo.getNetworkType(context)
            )
        )
    }
}
