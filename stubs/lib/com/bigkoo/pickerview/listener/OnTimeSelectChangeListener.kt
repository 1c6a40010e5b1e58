// Stand-in for the Android-PickerView library (com.bigkoo.pickerview): called with the picked time each time
// the user turns one of the time picker's wheels.
package com.bigkoo.pickerview.listener

import java.util.Date

interface OnTimeSelectChangeListener {
    fun onTimeSelectChanged(date: Date?)
}
