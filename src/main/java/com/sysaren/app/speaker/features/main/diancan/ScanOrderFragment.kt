/*
 * Shows a web page for the scan-order tab on top of WebViewFragment, with its URL, title and back
 * flag passed as fragment arguments. After the base view is set up, it installs its own
 * WebViewClient and subscribes to EventBus. Each ReservedEvent then reloads the page the WebView
 * is showing, and the subscription ends in onDestroyView.
 */
package com.sysaren.app.speaker.features.main.diancan

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.sysaren.app.speaker.R
import com.sysaren.app.speaker.event.ReservedEvent
import com.sysaren.app.speaker.base.FragmentMarker
import com.sysaren.app.speaker.features.shared.webview.WebViewFragment
import com.blankj.utilcode.util.LogUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class ScanOrderFragment : WebViewFragment(), FragmentMarker {
    companion object {
        /**
         * Puts the values in the arguments Bundle so they survive fragment recreation.
         */
        fun newInstance(url: String, title: String, isBack: Boolean): ScanOrderFragment {
            val args = Bundle()
            args.putString("param_url", url)
            args.putString("param_title", title)
            args.putBoolean("param_is_back", isBack)

            val fragment = ScanOrderFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * After each page load, it sets the back icon on the toolbar and logs whether the page can go
     * back while isBack is false.
     */
    private val pageListener = object : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            LogUtils.d(WebViewFragment.logTag, "onPageFinished")
            toolbar.setNavigationIcon(R.drawable.ic_navi_back)
            LogUtils.d("EVENT", "post BottomBarEvent: ${!view.canGoBack() && !isBack}")
        }
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    @Subscribe
    fun onNewScanOrderEvent(event: ReservedEvent) {
        LogUtils.d("EVENT", "ScanOrderFragment onNewScanOrderEvent")
        // Reloads the page currently loaded, which after navigation may not be the starting URL.
        agentWeb.webCreator.get().reload()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val webview = agentWeb.webCreator.get()
        // Must follow super.onViewCreated, which is where agentWeb is ready to use.
        webview.setWebViewClient(pageListener)
        registerEventBus()
    }

    private fun registerEventBus() {
        EventBus.getDefault().register(this)
    }
}
