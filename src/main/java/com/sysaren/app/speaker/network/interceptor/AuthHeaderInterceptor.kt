/*
 * Adds Authorization and User-Agent headers to each request passing through an OkHttp chain;
 * NetWorkManager.createClient installs it on the API client.
 */
package com.sysaren.app.speaker.network.interceptor

import com.sysaren.app.speaker.ManagerApplication
import com.sysaren.app.speaker.network.NetWorkManager
import com.sysaren.app.speaker.network.UserAccount
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class AuthHeaderInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val newBuilder: Request.Builder = chain.request().newBuilder()
        // header() replaces any existing value, and the token is read again on every request, so a
        // new setAuth takes effect without rebuilding the client.
        newBuilder.header("Authorization", "Bearer " + UserAccount.instance.accessToken)
        newBuilder.header("User-Agent", NetWorkManager.instance.getUserAgent(ManagerApplication.appContext))
        return chain.proceed(newBuilder.build())
    }
}
