/*
 * Shows a web page in a fragment with a toolbar, using AgentWeb to build and drive the WebView.
 * newInstance stores the URL, title and back flag as arguments, and onAttach copies them into
 * fields. onCreateView then binds the toolbar, and onViewCreated builds AgentWeb and loads the
 * page. When the starting URL is on the gateway domain, the first load carries a bearer token
 * header and a JavaScript object backed by WebViewMessageHandler is added. BridgeWebViewClient
 * updates the back arrow after each load and injects bridge.js on gateway pages, and the back key
 * first walks the WebView history.
 */
package com.sysaren.app.speaker.features.shared.webview

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import com.just.agentweb.AgentWeb
import com.just.agentweb.PermissionInterceptor
import com.sysaren.app.speaker.R
import com.sysaren.app.speaker.network.UserAccount
import com.sysaren.app.speaker.base.ToolbarFragment
import com.blankj.utilcode.util.LogUtils
import java.net.URL

open class WebViewFragment : ToolbarFragment() {
    companion object factory {
        private val TAG: String = WebViewFragment::class.java.simpleName

        /**
         * onAttach reads back these keys, and that is the only place url, title and isBack are
         * set.
         */
        fun newInstance(url: String, title: String, isBack: Boolean): WebViewFragment {
            val args = Bundle().apply {
                putString("param_url", url)
                putString("param_title", title)
                putBoolean("param_is_back", isBack)
            }

            return WebViewFragment().apply { arguments = args }
        }

        val logTag: String
            get() {
                return TAG
            }
    }

    protected lateinit var toolbar: Toolbar
    private var titleView: TextView? = null

    private var url: String? = null
    private var title: String? = null
    var isBack: Boolean = false
        private set

    protected lateinit var agentWeb: AgentWeb

    private var messageHandler: WebViewMessageHandler? = null

    private var chromeClient: WebChromeClient = ProgressChromeClient()
    private var webViewClient: WebViewClient = BridgeWebViewClient()
    private var permissionInterceptor: PermissionInterceptor = DenyPermissionInterceptor.instance

    /**
     * Returns an empty string for a null or empty url; isGatewayDomain("") is false because the
     * parsed URI has no host.
     */
    fun getUrl(): String {
        return if (!TextUtils.isEmpty(url)) url as String else ""
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        arguments?.let {
            url = it.getString("param_url")
            title = it.getString("param_title")
            isBack = it.getBoolean("param_is_back")
            // Swipe-back is enabled exactly when the fragment was opened with isBack true.
            isSwipeBackEnable = isBack
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_webview, container, false)
        bindViews(view)
        return view
    }

    /**
     * agentWeb is lateinit and assigned in onViewCreated; its WebView is destroyed before the view
     * hierarchy goes.
     */
    override fun onDestroyView() {
        agentWeb.webLifeCycle.onDestroy()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        messageHandler?.onResume()
    }

    fun reload() {
        agentWeb.webCreator.get().let { webView -> webView.reload() }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Attaches the WebView to the root LinearLayout and adds the Authorization header only for
        // a gateway starting URL. It also wires in the three client fields and loads getUrl().
        agentWeb = AgentWeb.with(this)
            .setAgentWebParent(view as LinearLayout, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
            .setIndicatorColorWithHeight(ContextCompat.getColor(hostActivity, R.color.primary), 3)
            .apply {
                if (this@WebViewFragment.isGatewayDomain(this@WebViewFragment.getUrl())) {
                    additionalHttpHeader("Authorization", "Bearer " + UserAccount.getInstance().accessToken)
                }
            }
            .setWebViewClient(webViewClient)
            .setWebChromeClient(chromeClient)
            .setPermissionInterceptor(permissionInterceptor)
            .setSecurityType(AgentWeb.SecurityType.strict)
            .setMainFrameErrorView(R.layout.layout_error_mainframe, -1)
            .interceptUnkownScheme()
            .createAgentWeb()
            .ready()
            .go(getUrl())

        // Appends to the default user agent instead of replacing it, so pages see the WebView's
        // own string followed by the app and bridge markers.
        agentWeb.agentWebSettings.webSettings.let { webSettings ->
            webSettings.userAgentString = webSettings.userAgentString + " DemoBusinessApp/2.6.2 DemoJSBridge/1.0.0"
        }

        // With no URL, messageHandler stays null and onResume skips it.
        if (TextUtils.isEmpty(url)) {
            return
        }

        // Whether pages get the LehuiWebViewMessageHandler object is decided once, from the
        // starting URL.
        if (isGatewayDomain(url!!)) {
            messageHandler = WebViewMessageHandler(this, agentWeb)
            agentWeb.jsInterfaceHolder.addJavaObject("LehuiWebViewMessageHandler", messageHandler)
        }
    }

    /**
     * The toolbar is bound and set up only when url is non-empty, and the title text is replaced
     * only when a title was passed.
     */
    private fun bindViews(view: View) {
        if (TextUtils.isEmpty(url)) {
            return
        }

        toolbar = view.findViewById(R.id.toolbar)
        titleView = view.findViewById(R.id.title)

        if (!TextUtils.isEmpty(title)) {
            titleView!!.text = title
        }

        setupToolbar(toolbar)
    }

    /**
     * Keeps the last two dot-separated host labels. For example, gateway.company.example has three
     * labels and gives company.example; a host with fewer than two labels returns the whole input
     * URL.
     */
    private fun extractRootDomain(url: String): String {
        val domains = URL(url).host.split(Regex("\\."))
        return if (domains.size < 2) url else domains.slice(domains.size - 2 until domains.size).joinToString(".")
    }

    internal fun isGatewayDomain(url: String): Boolean {
        val uri = Uri.parse(url)
        val host = uri.host ?: return false
        if (!"https".equals(uri.scheme, ignoreCase = true)) {
            return false
        }
        val rootDomain = extractRootDomain("https://gateway.company.example/")
        return host.equals(rootDomain, ignoreCase = true) || host.endsWith(".$rootDomain", ignoreCase = true)
    }

    /**
     * An inner class, because it reads the fragment's isBack, toolbar and agentWeb.
     */
    open inner class BridgeWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)

            val canGoBack = view.canGoBack()
            // True only when the WebView has no history and isBack is false, as on a first page
            // opened without isBack. In that case the arrow is removed; otherwise it is shown.
            val noBackStop = !canGoBack && !isBack

            if (!noBackStop) {
                toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
            }
            else {
                toolbar.navigationIcon = null
            }

            LogUtils.d(logTag, "no post BottomBarEvent: $noBackStop")

            Log.i(logTag, "$url onPageFinished $canGoBack")
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)

            Log.i(logTag, "$url onPageStarted ${view.canGoBack()}")

            // Inject the JavaScript bridge stub into pages of the gateway domain
            if (isGatewayDomain(url)) {
                // bridge.js is read from the app assets at every gateway page start and handed to
                // AgentWeb to run in the page.
                val bridgeJs = try {
                    view.context.assets.open("bridge.js").bufferedReader().use { it.readText() }
                } catch (e: Exception) {
                    Log.e(logTag, "failed to open javascript bridge stub: ${e.message}")
                }

                agentWeb.jsEntraceAccess.callJs("$bridgeJs")
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
            super.shouldInterceptRequest(view, request)

        /**
         * Forwards the request's URL to the string overload, so both overloads behave the same.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
            shouldOverrideUrlLoading(view, request.url.toString())

        /**
         * Returning false lets the WebView load every link itself, with only a log line here.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            Log.i(logTag, "$url shouldOverrideUrlLoading")

            return false
        }
    }

    /**
     * Goes back in the page history first; the fragment's default back handling runs only when
     * AgentWeb has nothing to go back to.
     */
    override fun onBackPressedSupport(): Boolean {
        if (agentWeb.back()) {
            return true
        } else {
            return super.onBackPressedSupport()
        }
    }
}
