// Stand-in for the Android-PickerView library (com.bigkoo.pickerview): the time picker view. It inflates the
// builder's layout as its frame (the custom listener gets that view), lays one NumberPicker per chosen field
// (year, month, day, hours, minutes, seconds) into the view tagged "timepicker" or else into the frame's
// root, keeps the picked time within the start/end range, reports each change, and is shown inside the
// builder's decor view.
package com.bigkoo.pickerview.view

import android.app.Activity
import android.os.Build
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.NumberPicker
import com.bigkoo.pickerview.configure.PickerOptions
import java.util.Calendar
import java.util.Date

/**
 * Nothing here calls the builder's OnTimeSelectListener, and there is no returnData; the library
 * calls that listener when the picked time is confirmed. Only the change listener fires here.
 */
class TimePickerView internal constructor(private val options: PickerOptions) {
    private val context = options.decorView?.context ?: options.context
    private val pickers = arrayOfNulls<NumberPicker>(6)
    /** year, month (0-based), day, hour, minute, second */
    private val values = IntArray(6)
    private var keyBackCancelable = true

    val rootView: View = if (options.layoutRes != 0)
        LayoutInflater.from(context).inflate(options.layoutRes, options.decorView, false)
    else FrameLayout(context)

    init {
        options.customListener?.customLayout(rootView)
        val host = rootView.findViewWithTag<View>("timepicker") as? ViewGroup ?: rootView as ViewGroup
        val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        val textSizePx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, options.textSizeSp.toFloat(), context.resources.displayMetrics)
        row.minimumHeight = (textSizePx * options.lineSpacingMultiplier * 3).toInt()
        for (i in 0 until 6) {
            if (!options.type.getOrElse(i) { false }) continue
            val label = options.labels.getOrNull(i) ?: ""
            val picker = NumberPicker(context)
            picker.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            picker.setFormatter { v -> if (i == 0) "$v$label" else String.format("%02d%s", v, label) }
            picker.translationX = options.textXOffsets.getOrElse(i) { 0 }.toFloat()
            // Text size and centre colour reach the wheels only on API 29 and later, where
            // NumberPicker gained setTextSize and setTextColor. The library's own wheels apply
            // both on every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                picker.textSize = textSizePx
                options.textColorCenter?.let { picker.setTextColor(it) }
            }
            picker.setOnValueChangedListener { _, _, newVal ->
                values[i] = if (i == 1) newVal - 1 else newVal
                refresh()
                options.changeListener?.onTimeSelectChanged(currentDate())
            }
            pickers[i] = picker
            row.addView(picker, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        host.addView(row, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        load(options.date ?: Calendar.getInstance())
        for (picker in pickers) picker?.wrapSelectorWheel = options.cyclic

        rootView.isFocusableInTouchMode = true
        rootView.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && keyBackCancelable && isShowing) {
                dismiss()
                true
            } else false
        }
    }

    /** Shows this time. */
    fun setDate(date: Calendar?) {
        load(date ?: Calendar.getInstance())
    }

    /** Whether the back key takes the picker away. */
    fun setKeyBackCancelable(cancelable: Boolean) {
        keyBackCancelable = cancelable
    }

    /** Shows the picker in its decor view (the builder's frame, else the activity's window). */
    fun show(withAnim: Boolean) {
        if (isShowing) return
        val decor = options.decorView ?: (context as? Activity)?.window?.decorView as? ViewGroup ?: return
        decor.addView(rootView)
        if (withAnim) {
            rootView.alpha = 0f
            rootView.animate().alpha(1f).setDuration(200).start()
        }
        rootView.requestFocus()
    }

    val isShowing: Boolean
        get() = rootView.parent != null

    /**
     * This is private here, so only the back key removes the picker, and it goes without an
     * out-animation. The library's picker has a public dismiss that animates out.
     */
    private fun dismiss() {
        (rootView.parent as? ViewGroup)?.removeView(rootView)
    }

    private fun currentDate(): Date = Calendar.getInstance().apply {
        clear()
        set(values[0], values[1], values[2], values[3], values[4], values[5])
    }.time

    private fun load(cal: Calendar) {
        for (i in 0 until 6) values[i] = cal.get(FIELDS[i])
        refresh()
    }

    /** Clamps every field into the range left by the fields before it and updates the wheels. */
    private fun refresh() {
        val start = options.startDate
        val end = options.endDate
        var atStart = start != null
        var atEnd = end != null
        for (i in 0 until 6) {
            val naturalMin = when (i) { 0 -> 1900; 2 -> 1; else -> 0 }
            val naturalMax = when (i) {
                0 -> 2100
                1 -> 11
                2 -> Calendar.getInstance().apply { clear(); set(values[0], values[1], 1) }.getActualMaximum(Calendar.DAY_OF_MONTH)
                3 -> 23
                else -> 59
            }
            val min = if (atStart) maxOf(start!!.get(FIELDS[i]), naturalMin) else naturalMin
            val max = if (atEnd) minOf(end!!.get(FIELDS[i]), naturalMax) else naturalMax
            values[i] = values[i].coerceIn(min, maxOf(min, max))
            atStart = atStart && values[i] == start!!.get(FIELDS[i])
            atEnd = atEnd && values[i] == end!!.get(FIELDS[i])
            pickers[i]?.let { picker ->
                val shift = if (i == 1) 1 else 0
                val lo = min + shift
                val hi = maxOf(min, max) + shift
                if (lo > picker.maxValue) {
                    picker.maxValue = hi
                    picker.minValue = lo
                } else {
                    picker.minValue = lo
                    picker.maxValue = hi
                }
                picker.value = values[i] + shift
            }
        }
    }

    private companion object {
        val FIELDS = intArrayOf(Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND)
    }
}
