/*
 * Stores a start time and an end time as strings under separate keys in the private "check_bill"
 * preferences file, without parsing or checking their format. Each getter returns null until its
 * value has been saved.
 */
package com.sysaren.app.speaker.storage

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

class CheckTimeStore {

    @SuppressLint("CommitPrefEdits")
    fun setCheckStartTime(startTime: String, context: Context): Boolean {
        val edit = getPrefs(context).edit()
        edit.putString("check_start_time", startTime)
        // commit writes synchronously and reports whether the change was saved, and the setter
        // passes that result on.
        return edit.commit()
    }

    fun getCheckStartTime(context: Context): String? {
        return getPrefs(context).getString("check_start_time", null)
    }

    @SuppressLint("CommitPrefEdits")
    fun setCheckEndTime(endTime: String, context: Context): Boolean {
        val edit = getPrefs(context).edit()
        edit.putString("check_end_time", endTime)
        return edit.commit()
    }

    fun getCheckEndTime(context: Context): String? {
        return getPrefs(context).getString("check_end_time", null)
    }

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences("check_bill", Context.MODE_PRIVATE);
    }
}
