package com.sysaren.app.speaker.features.main.transactions

import android.view.View

/**
 * Does nothing when clicked; the end picker's layout gets this empty handler.
 */
internal object DefaultEndViewClickListener : com.bigkoo.pickerview.d.a {
    override fun a(view: View?) {
    }
}
