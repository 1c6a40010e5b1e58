// Stand-in for the Android-PickerView library (com.bigkoo.pickerview): the options the time picker builder
// collects for the time picker view.
package com.bigkoo.pickerview.f

import android.content.Context
import android.view.ViewGroup
import com.bigkoo.pickerview.d.d_2
import com.bigkoo.pickerview.d.e_2
import java.util.Calendar

class TimePickerOptions internal constructor(val context: Context, val selectListener: e_2?) {
    var date: Calendar? = null
    var startDate: Calendar? = null
    var endDate: Calendar? = null
    var layoutRes: Int = 0
    var customListener: com.bigkoo.pickerview.d.a? = null
    var textSizeSp: Int = 18
    var labels: Array<String?> = arrayOfNulls(6)
    var type: BooleanArray = booleanArrayOf(true, true, true, false, false, false)
    var lineSpacingMultiplier: Float = 1.6f
    var textXOffsets: IntArray = IntArray(6)
    var cyclic: Boolean = false
    var textColorCenter: Int? = null
    var decorView: ViewGroup? = null
    var changeListener: d_2? = null
}
