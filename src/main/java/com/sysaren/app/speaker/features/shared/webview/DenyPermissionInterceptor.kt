/*
 * Gives AgentWeb one shared permission interceptor whose intercept returns true for every URL,
 * permission list and action, nulls included.
 */
package com.sysaren.app.speaker.features.shared.webview

import com.just.agentweb.PermissionInterceptor

class DenyPermissionInterceptor private constructor(): PermissionInterceptor {
    companion object {
        val instance = DenyPermissionInterceptor()
    }

    override fun intercept(url: String?, permissions: Array<out String>?, action: String?) = true
}
