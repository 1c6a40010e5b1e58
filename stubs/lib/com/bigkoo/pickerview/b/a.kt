// Stand-in for the Android-PickerView library (com.bigkoo.pickerview): the time picker builder. Each setter
// records one option; a() builds the picker view (com.bigkoo.pickerview.f.b) from them.
package com.bigkoo.pickerview.b

import android.content.Context
import android.view.ViewGroup
import com.bigkoo.pickerview.d.d_2
import com.bigkoo.pickerview.d.e_2
import com.bigkoo.pickerview.f.TimePickerOptions
import java.util.Calendar

class a(context: Context, selectListener: e_2?) {
    private val options = TimePickerOptions(context, selectListener)

    /** The time shown first. */
    fun a(date: Calendar?) = apply { options.date = date }

    /** The earliest and latest time that can be picked. */
    fun a(startDate: Calendar?, endDate: Calendar?) = apply {
        options.startDate = startDate
        options.endDate = endDate
    }

    /** The picker's frame layout; the listener gets the inflated view. */
    fun a(layoutRes: Int, customListener: com.bigkoo.pickerview.d.a?) = apply {
        options.layoutRes = layoutRes
        options.customListener = customListener
    }

    /** Wheel text size in sp. */
    fun a(textSizeSp: Int) = apply { options.textSizeSp = textSizeSp }

    /** Labels after year, month, day, hours, minutes, seconds. */
    fun a(year: String?, month: String?, day: String?, hours: String?, minutes: String?, seconds: String?) = apply {
        options.labels = arrayOf(year, month, day, hours, minutes, seconds)
    }

    /** Which of year, month, day, hours, minutes, seconds get a wheel. */
    fun a(type: BooleanArray) = apply { options.type = type }

    /** Row height as a multiple of the text size. */
    fun a(lineSpacingMultiplier: Float) = apply { options.lineSpacingMultiplier = lineSpacingMultiplier }

    /** Horizontal text offsets (px) of the year, month, day, hours, minutes, seconds wheels. */
    fun a(xYear: Int, xMonth: Int, xDay: Int, xHours: Int, xMinutes: Int, xSeconds: Int) = apply {
        options.textXOffsets = intArrayOf(xYear, xMonth, xDay, xHours, xMinutes, xSeconds)
    }

    /** Whether the wheels wrap around. */
    fun a(cyclic: Boolean) = apply { options.cyclic = cyclic }

    /** Colour of the wheels' text. */
    fun b(textColorCenter: Int) = apply { options.textColorCenter = textColorCenter }

    /** The frame the picker is laid into when shown. */
    fun a(decorView: ViewGroup?) = apply { options.decorView = decorView }

    /** Called with the time whenever a wheel turns. */
    fun a(changeListener: d_2?) = apply { options.changeListener = changeListener }

    fun a(): com.bigkoo.pickerview.f.b = com.bigkoo.pickerview.f.b(options)
}
