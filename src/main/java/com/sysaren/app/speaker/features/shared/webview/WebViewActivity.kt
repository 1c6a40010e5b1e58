/*
 * Hosts WebViewFragment pages named by PARAM_URL and PARAM_TITLE intent extras, which createIntent
 * writes. onCreate loads the first page as the root fragment in webview_activity_root. When the
 * running activity receives a new intent, onNewIntent pushes another fragment with start, so
 * earlier pages stay on the fragment stack.
 */
package com.sysaren.app.speaker.features.shared.webview

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.sysaren.app.speaker.R
import me.yokeyword.fragmentation.SupportActivity

class WebViewActivity : SupportActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        val url = intent.getStringExtra("PARAM_URL")
        val title = intent.getStringExtra("PARAM_TITLE")
        // isBack is true, so the page's toolbar always shows the back arrow and swipe-back follows
        // that flag.
        val webViewFragment = WebViewFragment.newInstance(url, title, true)
        loadRootFragment(R.id.webview_activity_root, webViewFragment)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        val newUrl = intent!!.getStringExtra("PARAM_URL")
        val newTitle = intent.getStringExtra("PARAM_TITLE")
        val webViewFragment = WebViewFragment.newInstance(newUrl, newTitle, true)
        start(webViewFragment)
    }

    companion object {
        fun createIntent(context: Context, url: String, title: String): Intent {
            return Intent(context, WebViewActivity::class.java).apply {
                putExtra("PARAM_URL", url)
                putExtra("PARAM_TITLE", title)
            }
        }
    }
}
