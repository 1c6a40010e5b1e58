// Stand-in for the Android-PickerView library (com.bigkoo.pickerview): the time picker builder. Each setter
// records one option; build() makes the picker view (TimePickerView) from them.
package com.bigkoo.pickerview.builder

import android.content.Context
import android.view.ViewGroup
import com.bigkoo.pickerview.configure.PickerOptions
import com.bigkoo.pickerview.listener.CustomListener
import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import java.util.Calendar

class TimePickerBuilder(context: Context, selectListener: OnTimeSelectListener?) {
    private val options = PickerOptions(context, selectListener)

    /** The time shown first. */
    fun setDate(date: Calendar?) = apply { options.date = date }

    /** The earliest and latest time that can be picked. */
    fun setRangDate(startDate: Calendar?, endDate: Calendar?) = apply {
        options.startDate = startDate
        options.endDate = endDate
    }

    /** The picker's frame layout; the listener gets the inflated view. */
    fun setLayoutRes(layoutRes: Int, customListener: CustomListener?) = apply {
        options.layoutRes = layoutRes
        options.customListener = customListener
    }

    /** Wheel text size in sp. */
    fun setContentTextSize(textSizeSp: Int) = apply { options.textSizeSp = textSizeSp }

    /** Labels after year, month, day, hours, minutes, seconds. */
    fun setLabel(year: String?, month: String?, day: String?, hours: String?, minutes: String?, seconds: String?) = apply {
        options.labels = arrayOf(year, month, day, hours, minutes, seconds)
    }

    /** Which of year, month, day, hours, minutes, seconds get a wheel. */
    fun setType(type: BooleanArray) = apply { options.type = type }

    /** Row height as a multiple of the text size. */
    fun setLineSpacingMultiplier(lineSpacingMultiplier: Float) = apply { options.lineSpacingMultiplier = lineSpacingMultiplier }

    /** Horizontal text offsets (px) of the year, month, day, hours, minutes, seconds wheels. */
    fun setTextXOffset(xYear: Int, xMonth: Int, xDay: Int, xHours: Int, xMinutes: Int, xSeconds: Int) = apply {
        options.textXOffsets = intArrayOf(xYear, xMonth, xDay, xHours, xMinutes, xSeconds)
    }

    /** Whether the wheels wrap around. */
    fun isCyclic(cyclic: Boolean) = apply { options.cyclic = cyclic }

    /** Colour of the wheels' text. */
    fun setTextColorCenter(textColorCenter: Int) = apply { options.textColorCenter = textColorCenter }

    /** The frame the picker is laid into when shown. */
    fun setDecorView(decorView: ViewGroup?) = apply { options.decorView = decorView }

    /** Called with the time whenever a wheel turns. */
    fun setTimeSelectChangeListener(changeListener: OnTimeSelectChangeListener?) = apply { options.changeListener = changeListener }

    fun build(): TimePickerView = TimePickerView(options)
}
