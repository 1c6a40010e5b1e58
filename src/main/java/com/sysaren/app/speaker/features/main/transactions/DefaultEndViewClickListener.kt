/*
 * Placeholder for the end picker's custom layout; customLayout binds no views or listeners.
 */
package com.sysaren.app.speaker.features.main.transactions

import android.view.View
import com.bigkoo.pickerview.listener.CustomListener

internal object DefaultEndViewClickListener : CustomListener {
    override fun customLayout(view: View?) {
    }
}
