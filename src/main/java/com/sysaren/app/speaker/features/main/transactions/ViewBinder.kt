/*
 * Wraps a root view so that callers can set a descendant's text or visibility by id. Each call
 * looks the view up again with findViewById.
 */
package com.sysaren.app.speaker.features.main.transactions

import android.view.View
import android.widget.TextView

class ViewBinder(private val view: View) {

    fun setTextById(id: Int, value: CharSequence) {
        view.findViewById<TextView>(id).text = value
    }

    fun setVisibilityById(id: Int, visibility: Int) {
        val curView = view.findViewById<View>(id)
        curView.visibility = visibility
    }
}
