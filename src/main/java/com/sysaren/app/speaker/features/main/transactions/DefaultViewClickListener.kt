/*
 * Placeholder for the start picker's custom layout; customLayout binds nothing.
 */
package com.sysaren.app.speaker.features.main.transactions

import android.view.View
import com.bigkoo.pickerview.listener.CustomListener

internal object DefaultViewClickListener : CustomListener {
    override fun customLayout(view: View?) {
    }
}
