/*
 * Saves and reads one flag, whether the agreement has been read, in the private "login"
 * preferences file; reading before any save gives false.
 */
package com.sysaren.app.speaker.storage

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

class AgreementStore {

    @SuppressLint("CommitPrefEdits")
    fun setReadAgreement(isRead: Boolean, context: Context): Boolean {
        val edit = getPrefs(context).edit()
        edit.putBoolean("is_read_agreement", isRead)
        // commit blocks until the change is written and returns whether it succeeded.
        return edit.commit()
    }

    fun getReadAgreement(context: Context): Boolean? {
        return getPrefs(context).getBoolean("is_read_agreement", false)
    }

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences("login", Context.MODE_PRIVATE)
    }
}
