// Stand-in for the AgentWeb library (com.just.agentweb): the hook asked before a page gets a permission.
package com.just.agentweb

/** Returns true to intercept (refuse) the page's permission request, false to let it go on. */
interface PermissionInterceptor {
    fun intercept(url: String?, permissions: Array<out String>?, action: String?): Boolean
}
