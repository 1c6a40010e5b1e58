// Stand-in for Tray (net.grandcentrix.tray), the app's preference store, kept in the private
// SharedPreferences file "tray_preferences": put(key, value) stores, getString/getBoolean/getInt(key, default)
// read, remove(key) removes. Each write is committed before it returns.
package net.grandcentrix.tray

import android.content.Context
import android.content.SharedPreferences

class AppPreferences(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    companion object {
        const val FILE_NAME = "tray_preferences"
    }

    fun put(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()

    fun put(key: String, value: Boolean): Boolean = prefs.edit().putBoolean(key, value).commit()

    fun put(key: String, value: Int): Boolean = prefs.edit().putInt(key, value).commit()

    fun put(key: String, value: Long): Boolean = prefs.edit().putLong(key, value).commit()

    fun getString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun getInt(key: String, defaultValue: Int): Int = prefs.getInt(key, defaultValue)

    /** Removes key; true when the removal was committed. */
    fun remove(key: String): Boolean = prefs.edit().remove(key).commit()
}
