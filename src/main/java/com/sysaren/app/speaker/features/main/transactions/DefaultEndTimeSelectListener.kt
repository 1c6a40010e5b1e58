package com.sysaren.app.speaker.features.main.transactions

import android.view.View
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import java.util.Date

/**
 * Does nothing; TimeRangePicker records the chosen end through its own OnTimeSelectChangeListener.
 */
internal object DefaultEndTimeSelectListener : OnTimeSelectListener {
    override fun onTimeSelect(date: Date?, view: View?) {
    }
}
