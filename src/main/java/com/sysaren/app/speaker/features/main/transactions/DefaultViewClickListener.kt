package com.sysaren.app.speaker.features.main.transactions

import android.view.View

/**
 * Does nothing when clicked; the start picker's layout gets this empty handler.
 */
internal object DefaultViewClickListener : com.bigkoo.pickerview.d.a {
    override fun a(view: View?) {
    }
}
