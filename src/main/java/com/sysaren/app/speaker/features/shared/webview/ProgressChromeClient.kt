/*
 * A Chrome client whose progress callback does nothing; every other callback keeps WebChromeClient
 * behaviour.
 */
package com.sysaren.app.speaker.features.shared.webview

import android.webkit.WebChromeClient
import android.webkit.WebView

class ProgressChromeClient : WebChromeClient() {
    override fun onProgressChanged(view: WebView, progress: Int) {
    }
}
