// Stand-in for the AgentWeb library (com.just.agentweb): the builder chain the app calls, over a real
// android.webkit.WebView laid into the given parent with a progress indicator, extra HTTP headers, the app's
// WebViewClient/WebChromeClient (wrapped to drive the indicator, the main-frame error view, unknown-scheme
// interception and the permission interceptor), JS objects and JS calls, back navigation and destroy.
package com.just.agentweb

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Looper
import android.os.Message
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import org.json.JSONObject

class AgentWeb private constructor(private val builder: Builder) {

    enum class SecurityType { DEFAULT_CHECK, strict }

    private val context: Context = builder.activity
    private val webView: WebView = WebView(context)
    private val frame: FrameLayout = FrameLayout(context)
    private val indicator: ProgressBar? =
        if (builder.indicatorHeightDp > 0) ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal) else null
    private var errorView: View? = null
    private var mainFrameError = false

    val webCreator = WebCreator(webView)
    val agentWebSettings = AgentWebSettings(webView.settings)
    val jsInterfaceHolder = JsInterfaceHolder()
    val jsEntraceAccess = JsEntraceAccess()
    val webLifeCycle = WebLifeCycle()
    val urlLoader = UrlLoader()

    init {
        frame.addView(webView, FrameLayout.LayoutParams(-1, -1))
        indicator?.let {
            it.max = 100
            it.visibility = View.GONE
            if (builder.indicatorColor != -1) it.progressTintList = ColorStateList.valueOf(builder.indicatorColor)
            val height = (builder.indicatorHeightDp * context.resources.displayMetrics.density + 0.5f).toInt()
            frame.addView(it, FrameLayout.LayoutParams(-1, height))
        }
        val parent = builder.parent ?: throw IllegalStateException("setAgentWebParent was not called")
        parent.addView(frame, builder.layoutParams ?: ViewGroup.LayoutParams(-1, -1))
        webView.webViewClient = MiddleWebViewClient(builder.webViewClient)
        webView.webChromeClient = MiddleWebChromeClient(builder.webChromeClient)
    }

    /** Goes back in the page history if it can; true when it did. */
    fun back(): Boolean {
        if (webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return false
    }

    private fun showErrorView() {
        if (builder.errorLayout == 0) return
        val view = errorView ?: LayoutInflater.from(context).inflate(builder.errorLayout, frame, false).also { v ->
            errorView = v
            frame.addView(v, FrameLayout.LayoutParams(-1, -1))
            val clickView = if (builder.errorClickViewId == -1) v else v.findViewById(builder.errorClickViewId) ?: v
            clickView.setOnClickListener {
                hideErrorView()
                webView.reload()
            }
        }
        view.visibility = View.VISIBLE
        view.bringToFront()
    }

    private fun hideErrorView() {
        errorView?.visibility = View.GONE
    }

    class Builder internal constructor(internal val activity: Activity) {
        internal var parent: ViewGroup? = null
        internal var layoutParams: ViewGroup.LayoutParams? = null
        internal var indicatorColor = -1
        internal var indicatorHeightDp = 0
        internal val headers = LinkedHashMap<String, String>()
        internal var webViewClient: WebViewClient? = null
        internal var webChromeClient: WebChromeClient? = null
        internal var permissionInterceptor: PermissionInterceptor? = null
        internal var securityType = SecurityType.DEFAULT_CHECK
        internal var errorLayout = 0
        internal var errorClickViewId = -1
        internal var interceptUnknownScheme = false

        fun setAgentWebParent(parent: ViewGroup, layoutParams: ViewGroup.LayoutParams) = apply {
            this.parent = parent
            this.layoutParams = layoutParams
        }

        fun setIndicatorColorWithHeight(color: Int, heightDp: Int) = apply {
            indicatorColor = color
            indicatorHeightDp = heightDp
        }

        /** Header sent with every page loaded through the url loader (go, loadUrl). */
        fun additionalHttpHeader(name: String, value: String) = apply { headers[name] = value }

        fun setWebViewClient(client: WebViewClient?) = apply { webViewClient = client }

        fun setWebChromeClient(client: WebChromeClient?) = apply { webChromeClient = client }

        fun setPermissionInterceptor(interceptor: PermissionInterceptor?) = apply { permissionInterceptor = interceptor }

        fun setSecurityType(type: SecurityType) = apply { securityType = type }

        /** Layout shown over the page when the main frame fails; a click on clickViewId (-1: the whole view) reloads. */
        fun setMainFrameErrorView(layoutRes: Int, clickViewId: Int) = apply {
            errorLayout = layoutRes
            errorClickViewId = clickViewId
        }

        /** Links with a scheme other than the web ones are not followed. */
        fun interceptUnkownScheme() = apply { interceptUnknownScheme = true }

        fun createAgentWeb() = PreAgentWeb(AgentWeb(this))
    }

    class PreAgentWeb internal constructor(private val agentWeb: AgentWeb) {
        private var isReady = false

        @SuppressLint("SetJavaScriptEnabled")
        fun ready(): PreAgentWeb {
            if (!isReady) {
                agentWeb.agentWebSettings.webSettings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    useWideViewPort = true
                    loadWithOverviewMode = true
                    // Only these five settings are made, with LOAD_DEFAULT even offline. The
                    // library's default settings set more, among them an extended user agent, and
                    // switch to LOAD_CACHE_ELSE_NETWORK when there is no network.
                    cacheMode = WebSettings.LOAD_DEFAULT
                }
                isReady = true
            }
            return this
        }

        fun go(url: String?): AgentWeb {
            ready()
            if (!url.isNullOrEmpty()) agentWeb.urlLoader.loadUrl(url)
            return agentWeb
        }
    }

    class WebCreator internal constructor(private val webView: WebView) {
        fun get(): WebView = webView
    }

    class AgentWebSettings internal constructor(val webSettings: WebSettings)

    inner class UrlLoader internal constructor() {
        fun loadUrl(url: String) {
            if (builder.headers.isEmpty()) webView.loadUrl(url) else webView.loadUrl(url, HashMap(builder.headers))
        }
    }

    inner class JsInterfaceHolder internal constructor() {
        @SuppressLint("JavascriptInterface", "AddJavascriptInterface")
        fun addJavaObject(name: String, obj: Any?): JsInterfaceHolder {
            if (obj == null) return this
            if (builder.securityType == SecurityType.strict &&
                obj.javaClass.methods.none { it.isAnnotationPresent(JavascriptInterface::class.java) }) {
                Log.w(TAG, "$name has no @JavascriptInterface method; not added in strict mode")
                return this
            }
            webView.addJavascriptInterface(obj, name)
            return this
        }
    }

    inner class JsEntraceAccess internal constructor() {
        fun callJs(js: String) = callJs(js, null)

        fun callJs(js: String, callback: ValueCallback<String>?) {
            if (Looper.myLooper() == Looper.getMainLooper()) webView.evaluateJavascript(js, callback)
            else webView.post { webView.evaluateJavascript(js, callback) }
        }

        /** Calls the page function `method` with the params as JS string literals. */
        fun quickCallJs(method: String, vararg params: String?) {
            // Each non-null param becomes a quoted, escaped JS string, even a JSON text. The
            // library passes a param that parses as JSON without quotes, and wraps other params in
            // quotes without escaping them.
            callJs(params.joinToString(",", "$method(", ")") { if (it == null) "null" else JSONObject.quote(it) })
        }
    }

    inner class WebLifeCycle internal constructor() {
        fun onDestroy() {
            webView.stopLoading()
            (frame.parent as? ViewGroup)?.removeView(frame)
            frame.removeAllViews()
            webView.removeAllViews()
            webView.destroy()
        }
    }

    private inner class MiddleWebViewClient(private val delegate: WebViewClient?) : WebViewClient() {
        private fun isUnknownScheme(url: String?): Boolean {
            val scheme = Uri.parse(url ?: return false).scheme?.lowercase() ?: return false
            return scheme !in setOf("http", "https", "about", "javascript", "file", "data", "blob")
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            if (delegate?.shouldOverrideUrlLoading(view, request) == true) return true
            // When set, this only refuses the load. Tel, mailto, intent and other app links are
            // not opened in another app here, which the library's default client does before it
            // reaches its unknown-scheme check.
            return builder.interceptUnknownScheme && isUnknownScheme(request?.url?.toString())
        }

        @Suppress("DEPRECATION", "OverridingDeprecatedMember")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (delegate?.shouldOverrideUrlLoading(view, url) == true) return true
            return builder.interceptUnknownScheme && isUnknownScheme(url)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            mainFrameError = false
            if (delegate != null) delegate.onPageStarted(view, url, favicon) else super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            if (!mainFrameError) hideErrorView()
            if (delegate != null) delegate.onPageFinished(view, url) else super.onPageFinished(view, url)
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            if (request?.isForMainFrame == true) {
                mainFrameError = true
                showErrorView()
            }
            if (delegate != null) delegate.onReceivedError(view, request, error) else super.onReceivedError(view, request, error)
        }

        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
            if (delegate != null) delegate.onReceivedHttpError(view, request, errorResponse)
            else super.onReceivedHttpError(view, request, errorResponse)
        }

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            if (delegate != null) delegate.onReceivedSslError(view, handler, error) else super.onReceivedSslError(view, handler, error)
        }

        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? =
            if (delegate != null) delegate.shouldInterceptRequest(view, request) else super.shouldInterceptRequest(view, request)

        override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
            if (delegate != null) delegate.doUpdateVisitedHistory(view, url, isReload)
            else super.doUpdateVisitedHistory(view, url, isReload)
        }
    }

    private inner class MiddleWebChromeClient(private val delegate: WebChromeClient?) : WebChromeClient() {
        private fun holds(permission: String) =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            indicator?.let {
                it.progress = newProgress
                it.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }
            if (delegate != null) delegate.onProgressChanged(view, newProgress) else super.onProgressChanged(view, newProgress)
        }

        override fun onReceivedTitle(view: WebView?, title: String?) {
            if (delegate != null) delegate.onReceivedTitle(view, title) else super.onReceivedTitle(view, title)
        }

        override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean =
            delegate?.onJsAlert(view, url, message, result) ?: super.onJsAlert(view, url, message, result)

        override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean =
            delegate?.onJsConfirm(view, url, message, result) ?: super.onJsConfirm(view, url, message, result)

        override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult?): Boolean =
            delegate?.onJsPrompt(view, url, message, defaultValue, result) ?: super.onJsPrompt(view, url, message, defaultValue, result)

        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean =
            delegate?.onConsoleMessage(consoleMessage) ?: super.onConsoleMessage(consoleMessage)

        override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean =
            delegate?.onCreateWindow(view, isDialog, isUserGesture, resultMsg) ?: super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)

        override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean =
            delegate?.onShowFileChooser(webView, filePathCallback, fileChooserParams)
                ?: super.onShowFileChooser(webView, filePathCallback, fileChooserParams)

        override fun onPermissionRequest(request: PermissionRequest) {
            val wanted = request.resources.associateWith {
                when (it) {
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
                    else -> null
                }
            }
            val permissions = wanted.values.filterNotNull().toTypedArray()
            if (builder.permissionInterceptor?.intercept(request.origin?.toString(), permissions, "onPermissionRequest") == true) {
                request.deny()
                return
            }
            val granted = wanted.filter { (_, permission) -> permission != null && holds(permission) }.keys
            if (granted.isEmpty()) request.deny() else request.grant(granted.toTypedArray())
        }

        override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
            val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            val intercepted = builder.permissionInterceptor?.intercept(origin, permissions, "Location") == true
            // Location is allowed when either location permission is already held, and the user is
            // never asked. The library asks for any missing permission before it answers, allows
            // location only when none is denied, and gives the interceptor the page url rather
            // than the origin.
            callback?.invoke(origin, !intercepted && permissions.any { holds(it) }, false)
        }
    }

    companion object {
        private const val TAG = "AgentWeb"

        @JvmStatic
        fun with(fragment: Fragment): Builder = Builder(fragment.requireActivity())
    }
}
