// Stand-in for AndroidUtilCode (com.blankj.utilcode.util): time conversions and formatting in the device's time zone.
package com.blankj.utilcode.util

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object TimeUtils {
    private const val DAY_MILLIS = 86400000L

    private fun defaultFormat(): DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    @JvmStatic
    fun millis2String(millis: Long, format: DateFormat = defaultFormat()): String = format.format(Date(millis))

    /** -1 when the text does not parse. */
    @JvmStatic
    fun string2Millis(time: String, format: DateFormat = defaultFormat()): Long =
        try {
            format.parse(time)?.time ?: -1L
        } catch (e: ParseException) {
            -1L
        }

    /** null when the text does not parse. */
    @JvmStatic
    fun string2Date(time: String, format: DateFormat): Date? =
        try {
            format.parse(time)
        } catch (e: ParseException) {
            null
        }

    @JvmStatic
    fun date2String(date: Date?, format: DateFormat): String = format.format(date)

    @JvmStatic
    fun date2Millis(date: Date): Long = date.time

    @JvmStatic
    fun getNowDate(): Date = Date()

    @JvmStatic
    fun getNowString(format: DateFormat): String = millis2String(System.currentTimeMillis(), format)

    /** The time timeSpan units of unit milliseconds away from now (negative: in the past), formatted. */
    @JvmStatic
    fun getStringByNow(timeSpan: Long, format: DateFormat, unit: Int): String =
        millis2String(System.currentTimeMillis() + timeSpan * unit, format)

    /** How many whole units of unit milliseconds have passed since millis (negative for a future time). */
    @JvmStatic
    fun getTimeSpanByNow(millis: Long, unit: Int): Long = (System.currentTimeMillis() - millis) / unit

    /** Calendar.DAY_OF_WEEK of millis: 1 is Sunday, 7 is Saturday. */
    @JvmStatic
    fun getWeekIndex(millis: Long): Int {
        val cal = Calendar.getInstance()
        cal.timeInMillis = millis
        return cal.get(Calendar.DAY_OF_WEEK)
    }

    @JvmStatic
    fun isToday(time: String, format: DateFormat): Boolean {
        val millis = string2Millis(time, format)
        if (millis == -1L) return false
        val cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        val todayStart = cal.timeInMillis
        return millis >= todayStart && millis < todayStart + DAY_MILLIS
    }
}
