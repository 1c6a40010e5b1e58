package com.sysaren.app.speaker.features.main.transactions

import android.view.View
import com.bigkoo.pickerview.d.e_2
import java.util.Date

/**
 * Does nothing; TimeRangePicker records the chosen end through its own d_2 callback.
 */
internal object DefaultEndTimeSelectListener : e_2 {
    override fun a(date: Date?, view: View?) {
    }
}
