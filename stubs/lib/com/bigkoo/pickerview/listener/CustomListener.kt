// Stand-in for the Android-PickerView library (com.bigkoo.pickerview): the listener handed the picker's
// inflated custom layout (layout res passed with it to the builder), so the app can wire its views.
package com.bigkoo.pickerview.listener

import android.view.View

interface CustomListener {
    fun customLayout(view: View?)
}
