/*
 * Keeps a start and an end time as "yyyy-MM-dd HH:mm" strings, shows them on two wheel pickers
 * embedded in caller-supplied frames, and turns them into a parameter map. initPickers must run
 * before setSelectedTimes, because both pickers are lateinit. Each picker's change listener
 * accepts a new value only if start stays no later than end; otherwise it resets its own wheel and
 * keeps the old string. buildTimeRangeParams reads both strings, rejects spans over 60 days, and
 * saves accepted ones through CheckTimeStore.
 */
package com.sysaren.app.speaker.features.main.transactions

import android.content.Context
import android.widget.FrameLayout
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener
import com.bigkoo.pickerview.view.TimePickerView
import com.sysaren.app.speaker.ManagerApplication
import com.sysaren.app.speaker.R
import com.sysaren.app.speaker.notification.ToastUtil
import com.sysaren.app.speaker.storage.CheckTimeStore
import com.blankj.utilcode.util.TimeUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class TimeRangePicker(startTime: String, endTime: String) {

    /**
     * Both strings use the fixed-width zero-padded "yyyy-MM-dd HH:mm" form. Plain string
     * comparison therefore matches time order, and the substring indices used below pick out the
     * year (0-4), month (5-7), day (8-10), hour (11-13) and minute (14-16).
     */
    private var startTime = ""
    private var endTime = ""

    private lateinit var startPicker: TimePickerView
    private lateinit var endPicker: TimePickerView

    /**
     * Written only when buildTimeRangeParams accepts the range.
     */
    private val timeStorage = CheckTimeStore()
    private val context: Context = ManagerApplication.appContext

    init {
        this.startTime = startTime
        this.endTime = endTime
    }

    fun initPickers(startFrameLayout: FrameLayout, endFrameLayout: FrameLayout) {
        // 根据已选时间创建独立的Calendar对象
        val startTimeCalendar = Calendar.getInstance().apply {
            // The strings must match this pattern, or the picker opens without a valid initial
            // date.
            time = TimeUtils.string2Date(startTime, SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()))
        }
        val endTimeCalendar = Calendar.getInstance().apply {
            time = TimeUtils.string2Date(endTime, SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()))
        }

        // 设置日期范围
        val startDate = Calendar.getInstance()
        // Calendar months are zero-based, so 4 is May; this sets the earliest selectable day and
        // leaves the hour and minute at the current time.
        startDate.set(2015, 4, 1)
        val endDate = Calendar.getInstance()

        TimeUtils.getNowString(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())).let {
            val year = it.substring(0, 4).toInt()
            val month = it.substring(5, 7).toInt() - 1
            val day = it.substring(8, 10).toInt()
            // Ends the range at 23:59 today so every minute of the current day stays selectable;
            // the month is reduced by one for Calendar.
            endDate.set(year, month, day, 23, 59)
        }

        // 初始化开始时间选择器
        val startBuilder = TimePickerBuilder(
            context,
            DefaultTimeSelectListener
        ).apply {
            setDate(startTimeCalendar)
            setRangDate(startDate, endDate)
            setLayoutRes(R.layout.base_pickerview_time, DefaultViewClickListener)
            setContentTextSize(15)
            setLabel("年", "月", "日", "时", "分", "秒")
            // Shows year, month, day, hour and minute and hides seconds, matching the six labels
            // above.
            setType(booleanArrayOf(true, true, true, true, true, false))
            setLineSpacingMultiplier(1.8f)
            setTextXOffset(0, 0, 0, 0, 0, 0)
            isCyclic(false)
            setTextColorCenter(-0xdb5263)
            // Draws the picker inside the given frame instead of as a dialog over the window.
            setDecorView(startFrameLayout)
            setTimeSelectChangeListener(object : OnTimeSelectChangeListener {
                override fun onTimeSelectChanged(date: Date?) {
                    val currentTime = TimeUtils.date2String(date, SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()))
                    val endTimeDateString = endTime
                    // 新的开始时间晚于结束时间时，把开始选择器恢复到原开始日期
                    if (endTimeDateString.compareTo(currentTime) < 0) {
                        val cal = Calendar.getInstance()
                        (startTime.substring(0, 4).toInt())
                            .apply {
                                val year = this
                                val month = startTime.substring(5, 7).toInt() - 1
                                val day = startTime.substring(8, 10).toInt()
                                // The wheel is reset to the stored start's day at 00:00, not to
                                // its stored minute; startTime itself is left unchanged.
                                cal.set(year, month, day, 0, 0)
                            }
                        startPicker.setDate(cal)
                        return
                    }
                    // Accepted values feed the end picker's check and buildTimeRangeParams.
                    startTime = currentTime
                }
            })
        }
        startPicker = startBuilder.build()
        // Back key cannot dismiss the embedded picker; show(false) displays it without animation.
        startPicker.setKeyBackCancelable(false)
        startPicker.show(false)

        // 初始化结束时间选择器
        val endBuilder = TimePickerBuilder(
            context,
            DefaultEndTimeSelectListener
        ).apply {
            setDate(endTimeCalendar)
            setRangDate(startDate, endDate)
            setLayoutRes(R.layout.base_pickerview_time, DefaultEndViewClickListener)
            setContentTextSize(15)
            setLabel("年", "月", "日", "时", "分", "秒")
            setType(booleanArrayOf(true, true, true, true, true, false))
            setLineSpacingMultiplier(1.8f)
            setTextXOffset(0, 0, 0, 0, 0, 0)
            isCyclic(false)
            setTextColorCenter(-0xdb5263)
            setDecorView(endFrameLayout)
            setTimeSelectChangeListener(object : OnTimeSelectChangeListener {
                override fun onTimeSelectChanged(date: Date?) {
                    val currentTime = TimeUtils.date2String(date, SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()))
                    val beginTimeDateString = startTime

                    // 新的结束时间早于开始时间时，把结束选择器恢复到原结束日期
                    if (currentTime.compareTo(beginTimeDateString) < 0) {
                        val cal = Calendar.getInstance()
                        (endTime.substring(0, 4).toInt())
                            .apply {
                                val year = this
                                val month = endTime.substring(5, 7).toInt() - 1
                                val day = endTime.substring(8, 10).toInt()
                                // The reset uses 23:59 on the stored end's day, mirroring the
                                // 00:00 used for the start.
                                cal.set(year, month, day, 23, 59)
                            }
                        endPicker.setDate(cal)
                        return
                    }
                    endTime = currentTime
                }
            })
        }
        endPicker = endBuilder.build()
        endPicker.setKeyBackCancelable(false)
        endPicker.show(false)
    }

    /**
     * Appending ":00" and ":59" counts the whole end minute. For example, 00:00 on day 0 to 23:59
     * on day 59 spans 59*86400+86399 = 5,183,999 seconds and passes the 5,184,000 limit, while
     * ending at 00:00 on day 60 gives 5,184,059 and fails.
     */
    fun buildTimeRangeParams(): Map<String, Any> {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val startDate = format.parse("$startTime:00")
        val timeStart = startDate!!.time / 1000
        val endDate = format.parse("$endTime:59")
        val timeEnd = endDate!!.time / 1000
        if ((timeEnd - timeStart) > 60 * 60 * 24 * 60) {
            // 检查不能大于60天
            ToastUtil.ErrorToaster.show("时间间隔不能大于60天")
            // Rejected ranges are returned but not saved, and isEffective tells the caller not to
            // use them.
            return mapOf(
                "isEffective" to false,
                "startTime" to startTime,
                "endTime" to endTime
            )
        }
        timeStorage.setCheckStartTime(startTime, context)
        timeStorage.setCheckEndTime(endTime, context)
        return mapOf(
            "isEffective" to true,
            "startTime" to startTime,
            "endTime" to endTime
        )
    }

    /**
     * Each string needs at least 16 characters with digits at the indices above; shorter strings
     * throw StringIndexOutOfBoundsException and non-digits throw NumberFormatException. No
     * start-before-end check is made here.
     */
    fun setSelectedTimes(startTime: String, endTime: String) {
        // 创建独立的Calendar对象并设置年月日时分
        val startCal = Calendar.getInstance()
        val endCal = Calendar.getInstance()

        startCal.set(
            startTime.substring(0, 4).toInt(),
            startTime.substring(5, 7).toInt() - 1,
            startTime.substring(8, 10).toInt(),
            startTime.substring(11, 13).toInt(),
            startTime.substring(14, 16).toInt()
        )

        endCal.set(
            endTime.substring(0, 4).toInt(),
            endTime.substring(5, 7).toInt() - 1,
            endTime.substring(8, 10).toInt(),
            endTime.substring(11, 13).toInt(),
            endTime.substring(14, 16).toInt()
        )

        startPicker.setDate(startCal)
        endPicker.setDate(endCal)
        // The shown times are the range that buildTimeRangeParams and the pickers' checks use.
        this.startTime = startTime
        this.endTime = endTime
    }
}
