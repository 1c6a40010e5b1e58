// Stand-in for the Android-PickerView library (com.bigkoo.pickerview): the options the time picker builder
// collects for the time picker view.
package com.bigkoo.pickerview.configure

import android.content.Context
import android.view.ViewGroup
import com.bigkoo.pickerview.listener.CustomListener
import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import java.util.Calendar

class PickerOptions internal constructor(val context: Context, val selectListener: OnTimeSelectListener?) {
    var date: Calendar? = null
    var startDate: Calendar? = null
    var endDate: Calendar? = null
    /**
     * 0 here means a bare frame; the library's time options default to its own bundled time layout
     * instead.
     */
    var layoutRes: Int = 0
    var customListener: CustomListener? = null
    var textSizeSp: Int = 18
    var labels: Array<String?> = arrayOfNulls(6)
    var type: BooleanArray = booleanArrayOf(true, true, true, false, false, false)
    var lineSpacingMultiplier: Float = 1.6f
    var textXOffsets: IntArray = IntArray(6)
    var cyclic: Boolean = false
    var textColorCenter: Int? = null
    var decorView: ViewGroup? = null
    var changeListener: OnTimeSelectChangeListener? = null
}
