/*
 * Builds a date-range filter panel from a layout inflated with the application context. It shows a
 * start and end time in two text views and passes each button tap to a DateSelectorListener. On
 * construction it reads the range kept in CheckTimeStore. A range lying between yesterday's start
 * and today's end is moved so it ends on today's date; any other range resets the store and the
 * panel to today's full day. This class writes both store values as yyyy-MM-dd HH:mm, and does so
 * only while building the panel or on reset.
 */
package com.sysaren.app.speaker.features.shared.views

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.sysaren.app.speaker.ManagerApplication
import com.sysaren.app.speaker.R
import com.sysaren.app.speaker.storage.CheckTimeStore
import com.blankj.utilcode.util.TimeUtils
import java.text.SimpleDateFormat
import java.util.Locale

class DateSelectorView(mListener: DateSelectorListener) : View.OnClickListener {

    private val listener: DateSelectorListener
    /**
     * Set in initView, which the init block calls, so they are ready once the constructor returns.
     * setStartTime and setEndTime write straight to them.
     */
    lateinit var mStartTime: TextView
    lateinit var mEndTime: TextView
    lateinit var mDateSelectorView: View
    /**
     * Must stay above the init block: Kotlin runs property initializers and init blocks top to
     * bottom, so context and dateRangeStore are set before initView uses them.
     */
    private val context = ManagerApplication.appContext
    private val dateRangeStore = CheckTimeStore()

    companion object {
        private val TAG = DateSelectorView::class.java.simpleName
    }

    /**
     * The listener is stored before the views are built. initView also reads and may rewrite the
     * stored range, so creating this object changes CheckTimeStore.
     */
    init {
        this.listener = mListener
        initView()
    }

    private fun initView() {
        // Inflated with a null parent, so the root's XML layout params are not applied until a
        // caller attaches the view.
        mDateSelectorView =
            LayoutInflater.from(context).inflate(R.layout.bill_filtrate_third, null)
        mStartTime = mDateSelectorView.findViewById<TextView>(R.id.start_time)
        mEndTime = mDateSelectorView.findViewById<TextView>(R.id.stop_time)
        // Every id here must exist in the layout, as a null from findViewById would throw on this
        // call.
        mDateSelectorView.findViewById<View>(R.id.layout_start_time).setOnClickListener(this)
        mDateSelectorView.findViewById<View>(R.id.layout_end_time).setOnClickListener(this)
        mDateSelectorView.findViewById<View>(R.id.btn_back).setOnClickListener(this)
        mDateSelectorView.findViewById<View>(R.id.btn_cancel).setOnClickListener(this)
        mDateSelectorView.findViewById<View>(R.id.btn_confirm).setOnClickListener(this)
        mDateSelectorView.findViewById<View>(R.id.btn_reset).setOnClickListener(this)
        mDateSelectorView.findViewById<View>(R.id.btn_today).setOnClickListener(this)
        mDateSelectorView.findViewById<View>(R.id.btn_yesterday).setOnClickListener(this)
        mDateSelectorView.findViewById<View>(R.id.btn_week).setOnClickListener(this)
        mDateSelectorView.findViewById<View>(R.id.btn_month).setOnClickListener(this)

        if(dateRangeStore.getCheckStartTime(context)!=null && dateRangeStore.getCheckEndTime(context)!=null){
            // The stored HH:mm strings get seconds appended so they parse with TimeUtils' default
            // yyyy-MM-dd HH:mm:ss pattern. The end takes :59 so it covers its whole minute.
            var startTime = TimeUtils.string2Millis(dateRangeStore.getCheckStartTime(context) + ":00")
            var endTime = TimeUtils.string2Millis(dateRangeStore.getCheckEndTime(context) + ":59")

            // Midnight at the start of the date one day (86400000 ms) before now: formatted as a
            // date, then parsed back with 00:00:00.
            val yesterdayStart = TimeUtils.string2Millis(
                TimeUtils.getStringByNow(
                    -1L, SimpleDateFormat("yyyy-MM-dd",
                        Locale.getDefault()), 86400000
                ) + " 00:00:00", SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.getDefault()))
            // The last second of today's date; together with yesterdayStart it bounds the ranges
            // that are kept and shifted.
            val todayEnd = TimeUtils.string2Millis(
                TimeUtils.getNowString(
                    SimpleDateFormat("yyyy-MM-dd",
                        Locale.getDefault())
                ) + " 23:59:59",
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    Locale.getDefault()))
            // A stored range that starts after yesterday's start keeps its length but is moved to end today
            if((yesterdayStart + 1)<= startTime && endTime>startTime && endTime<todayEnd){
                // Reached only when start is at least 1 ms past yesterday's midnight, end is after
                // start and end is before todayEnd. A stored end of today 23:59 reads as 23:59:59,
                // equals todayEnd and so falls through to showToday.
                var endTimeOfDay = TimeUtils.millis2String(
                    endTime,
                    SimpleDateFormat("HH:mm:ss",
                        Locale.getDefault())
                )
                // Puts the end's time of day onto todayEnd's date.
                var shiftedEndMillis = TimeUtils.string2Millis(
                    TimeUtils.millis2String(todayEnd,
                        SimpleDateFormat("yyyy-MM-dd",
                            Locale.getDefault())
                    ) + " $endTimeOfDay"
                )
                // The new start is the new end minus the original length, so the span is kept. For
                // example, a stored 08:00 to 10:00 reads as 08:00:00 to 10:00:59. It moves to
                // todayEnd's date and is saved back as 08:00 and 10:00, since HH:mm drops seconds.
                var shiftedStartMillis = shiftedEndMillis - (endTime - startTime)
                // A range from yesterday 20:00 to yesterday 22:00 is saved as today 20:00 to today
                // 22:00; a range already ending today keeps its dates.
                dateRangeStore.setCheckStartTime(TimeUtils.millis2String(shiftedStartMillis,
                    SimpleDateFormat("yyyy-MM-dd HH:mm",
                        Locale.getDefault())
                ), context)
                dateRangeStore.setCheckEndTime(TimeUtils.millis2String(shiftedEndMillis,
                    SimpleDateFormat("yyyy-MM-dd HH:mm",
                        Locale.getDefault())
                ), context)
                // The panel shows the rewritten store values, and the return skips showToday.
                mStartTime.text = dateRangeStore.getCheckStartTime(context)
                mEndTime.text = dateRangeStore.getCheckEndTime(context)
                return
            }
        }

        // Any other case, including a missing start or end, overwrites the store with a full day,
        // 00:00 to 23:59, on the date TimeUtils.getNowString formats.
        showToday()
    }

    /**
     * Writes both ends to the store first, then shows what the store returns, so the panel and the
     * store agree. Called from initView and from reset.
     */
    private fun showToday() {
        dateRangeStore.setCheckStartTime(TimeUtils.getNowString(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()))+" 00:00", context)
        mStartTime.text=dateRangeStore.getCheckStartTime(context)
        dateRangeStore.setCheckEndTime(TimeUtils.getNowString(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()))+" 23:59", context)
        mEndTime.text=dateRangeStore.getCheckEndTime(context)
    }



    /**
     * Returns the panel built in the constructor; it has no parent until a caller adds it.
     */
    fun getDateSelectorView(): View {
        return mDateSelectorView
    }

    /**
     * Callbacks for the panel's taps. Only onConfirm and onReset carry values, which are the texts
     * shown at tap time.
     */
    interface DateSelectorListener{
        fun onConfirm(startTime: String, endTime: String)
        fun onReset(startTime: String, endTime: String)
        fun onStartTimeClick()
        fun onEndTimeClick()
        fun onDismissClick()
        fun onCancel()
        fun onTodayClick()
        fun onYesterdayClick()
        fun onWeekClick()
        fun onMonthClick()
    }

    /**
     * Dispatches by view id. Each registered tap maps to exactly one listener call, and ids not
     * registered in initView do nothing.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.layout_start_time -> {
                listener.onStartTimeClick()
            }
            R.id.layout_end_time -> {
                listener.onEndTimeClick()
            }
            R.id.btn_back -> {
                listener.onDismissClick()
            }
            R.id.btn_cancel -> {
                listener.onCancel()
            }
            R.id.btn_today -> {
                listener.onTodayClick()
            }
            R.id.btn_yesterday -> {
                listener.onYesterdayClick()
            }
            R.id.btn_week -> {
                listener.onWeekClick()
            }
            R.id.btn_month -> {
                listener.onMonthClick()
            }
            // Confirm sends the texts on screen. Values set through setStartTime and setEndTime are
            // therefore sent even though those setters never write the store. Reset first puts
            // today's full day back on the panel and into the store.
            R.id.btn_confirm -> {
                val startTime = mStartTime.text.toString()
                val endTime = mEndTime.text.toString()
                listener.onConfirm(startTime, endTime)
            }
            R.id.btn_reset -> {
                showToday()
                val startTime = mStartTime.text.toString()
                val endTime = mEndTime.text.toString()
                listener.onReset(startTime, endTime)
            }
        }
    }

    fun setEndTime(time: String){
        mEndTime.text = time
    }

    fun setStartTime(time: String){
        mStartTime.text = time
    }

}
