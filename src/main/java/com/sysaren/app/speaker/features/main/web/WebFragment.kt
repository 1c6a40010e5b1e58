/*
 * Shows a web page and, after each load, sets the toolbar back arrow and posts a BottomBarEvent.
 * The event asks for the bottom bar only on a root page where isBack is false. The anonymous
 * client is built with the fragment and then attached in onViewCreated to agentWeb's web view.
 * newInstance supplies the url, title and back flag as arguments.
 */
package com.sysaren.app.speaker.features.main.web

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.sysaren.app.speaker.R
import com.sysaren.app.speaker.base.FragmentMarker
import com.sysaren.app.speaker.event.BottomBarEvent
import com.sysaren.app.speaker.features.shared.webview.WebViewFragment
import com.blankj.utilcode.util.LogUtils
import org.greenrobot.eventbus.EventBus

class WebFragment : WebViewFragment(), FragmentMarker {
    companion object Companion {
        fun newInstance(url: String, title: String, isBack: Boolean): WebFragment {
            val args = Bundle()
            args.putString("param_url", url)
            args.putString("param_title", title)
            args.putBoolean("param_is_back", isBack)
            val fragment = WebFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Extends plain WebViewClient, so once it replaces the view's client, only this onPageFinished
     * logic and the framework defaults apply.
     */
    private val webViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            val canGoBack = view.canGoBack()
            if (!canGoBack && !isBack) {
                toolbar.setNavigationIcon(null)
                EventBus.getDefault().post(BottomBarEvent(true))
            } else {
                toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
                EventBus.getDefault().post(BottomBarEvent(false))
            }
            // The logged value equals the posted flag: when canGoBack || isBack is false, it logs
            // true.
            LogUtils.a("EVENT", "post BottomBarEvent: " + if (canGoBack || isBack) false else true)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val webView = agentWeb.webCreator.get()
        webView.webViewClient = webViewClient
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
