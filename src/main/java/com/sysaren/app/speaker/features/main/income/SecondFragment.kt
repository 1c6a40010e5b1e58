/*
 * Hosts a web page and, after each page finishes loading, sets the toolbar back icon and posts a
 * BottomBarEvent saying whether the bottom bar should show. onViewCreated installs an inner
 * BridgeWebViewClient on the web view taken from agentWeb. newInstance packs the url, title and
 * back flag into arguments.
 */
package com.sysaren.app.speaker.features.main.income

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.sysaren.app.speaker.base.FragmentMarker
import com.sysaren.app.speaker.event.BottomBarEvent
import com.sysaren.app.speaker.features.shared.webview.WebViewFragment
import com.blankj.utilcode.util.LogUtils
import org.greenrobot.eventbus.EventBus

class SecondFragment : WebViewFragment(), FragmentMarker {
	
	override fun onViewCreated(view : View, savedInstanceState : Bundle ?) {
		super.onViewCreated(view, savedInstanceState)
		val webView : WebView = agentWeb.webCreator.get()
		// Overwrites the view's client, so every finished load goes through BottomBarWebViewClient
		// below.
		webView.webViewClient = webViewClient
	}
	
	private var webViewClient : WebViewClient = BottomBarWebViewClient()
	
	// Shows or hides the bottom bar and back icon depending on whether the page can navigate back
	private inner class BottomBarWebViewClient : BridgeWebViewClient() {
		override fun onPageFinished(view : WebView, url : String) {
			super.onPageFinished(view, url)
			val canGoBack = view.canGoBack()
			// On a root page with canGoBack false and isBack false, the icon is cleared and true
			// is posted. Any back history, or isBack true, posts false.
			if (!canGoBack && !isBack) {
				toolbar.navigationIcon = null
				EventBus.getDefault().post(BottomBarEvent(true))
			} else {
				toolbar.setNavigationIcon(2131165357)
				EventBus.getDefault().post(BottomBarEvent(false))
			}
			LogUtils.d("EVENT", "post BottomBarEvent: ${!canGoBack && !isBack}")
		}
	}
	
	override fun onDestroyView() {
		super.onDestroyView()
	}
	
	companion object {
		/**
		 * The values go in as fragment arguments, so the framework restores them if it recreates
		 * the fragment.
		 */
		fun newInstance(url : String, title : String, isBack : Boolean) : SecondFragment {
			val args = Bundle().also {
				it.putString("param_url", url)
				it.putString("param_title", title)
				it.putBoolean("param_is_back", isBack)
			}
			return SecondFragment().also { it.arguments = args }
		}
	}
}
