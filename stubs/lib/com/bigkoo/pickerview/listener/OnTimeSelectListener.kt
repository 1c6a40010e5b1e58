// Stand-in for the Android-PickerView library (com.bigkoo.pickerview): the time-select listener the time
// picker builder is created with (the picked time and the picker's view).
package com.bigkoo.pickerview.listener

import android.view.View
import java.util.Date

interface OnTimeSelectListener {
    fun onTimeSelect(date: Date?, view: View?)
}
