package com.sysaren.app.speaker.network.interceptor

import com.sysaren.app.speaker.ManagerApplication
import com.sysaren.app.speaker.network.NetWorkManager
import com.sysaren.app.speaker.network.UserAccount
import j.d0
import j.f0
import j.x
import java.io.IOException

class AuthHeaderInterceptor : x {
    @Throws(IOException::class)
    override fun intercept(chain: x.a): f0 {
        // The outgoing request is copied so headers can be added without changing the original.
        val newBuilder: d0.a = chain.S().g()
        // The token is read for every request, so a new auth takes effect without rebuilding the
        // client; with no auth stored the value is "Bearer " alone.
        newBuilder.a("Authorization", "Bearer " + UserAccount.instance.accessToken2)
        // Recomputed per request, so NetType reflects the current network.
        newBuilder.a("User-Agent", NetWorkManager.instance.getUserAgent(ManagerApplication.appContext))
        val request: d0 = newBuilder.a()
        return chain.a(request)
    }
}
