/*
 * Keeps the signed-in account state in a tray AppPreferences store, and exposes each entry as a
 * property or setter that reads or writes the store on every access, with no cache in memory. User
 * and Auth objects are stored as Gson JSON and decoded again on each read. setAuth also writes the
 * secret key from the auth to a file in the app's files directory through writeStringToFile. clear
 * removes the login-related keys and records the time, but the first-open flag, current merchant,
 * print number and AES key survive it.
 */
package com.sysaren.app.speaker.network

import android.text.TextUtils
import android.util.Log
import com.sysaren.app.speaker.ManagerApplication
import com.sysaren.app.speaker.bean.Auth
import com.sysaren.app.speaker.bean.User
import com.blankj.utilcode.util.FileIOUtils
import com.google.gson.Gson
import java.io.File
import java.util.UUID

class UserAccount private constructor() {
    companion object {
        private val TAG: String = UserAccount::class.java.simpleName
        private var sInstance: UserAccount? = null

        val instance: UserAccount
            get() {
                if (sInstance == null) {
                    sInstance = UserAccount()
                }
                return sInstance as UserAccount
            }

        @JvmName("instanceOf")
        fun getInstance(): UserAccount = instance
    }

    /**
     * The single backing store for every property below; values written here are read back by
     * later calls to the getters.
     */
    private val preferences = net.grandcentrix.tray.AppPreferences(ManagerApplication.appContext)

    private fun loadUser(): User? {
        // The "" default makes a missing key and a stored empty string behave alike: both return
        // null instead of being parsed.
        val userJson: String? = preferences.getString("key_user_info", "")
        return if (!TextUtils.isEmpty(userJson)) Gson().fromJson(userJson, User::class.java) else null
    }

    /**
     * Stores epoch milliseconds under key_current_time; in this class only clear calls it.
     */
    private fun saveCurrentTime() {
        preferences.put("key_current_time", System.currentTimeMillis())
    }

    /**
     * After this, identifier returns "" until generateIdentifier runs again, accessToken returns
     * "", and user returns null.
     */
    fun clear() {
        preferences.remove("key_user_info")
        preferences.remove("key_auth")
        preferences.remove("key_identifier")
        preferences.remove("key_voice_open")
        preferences.remove("key_hw_push_device_id")
        preferences.remove("key_print_switch")
        preferences.remove("key_last_position")
        preferences.remove("key_last_id")
        saveCurrentTime()
    }

    /**
     * Reads true until markFirstOpenDone has stored false.
     */
    val isFirstOpen: Boolean get() {
        return preferences.getBoolean("key_first_open", true)
    }

    fun markFirstOpenDone() {
        preferences.put("key_first_open", false)
    }

    val identifier: String
        get() = preferences.getString("key_identifier", "") as String

    /**
     * Each call replaces any stored identifier with a new random UUID behind the fixed
     * "mqtt_android_" prefix, so the stored value is that prefix plus a 36-character UUID string.
     */
    fun generateIdentifier() {
        val uuid = UUID.randomUUID().toString()
        preferences.put("key_identifier", "mqtt_android_$uuid")
    }

    private val privateKeyPath: String = "private_key.key"

    // Writes the secret key contained in the auth JSON to the private key file.
    private fun storePrivateKey(authJson: String) {
        if (!TextUtils.isEmpty(authJson)) {
            val auth = Gson().fromJson(authJson, Auth::class.java)
            writeStringToFile(privateKeyPath, auth.secretKey)
        }
    }

    /**
     * Returns "" when no auth is stored and the decoded accessToken otherwise, so before setAuth
     * runs AuthHeaderInterceptor sends "Bearer " with nothing after it.
     */
    val accessToken: String?
        get() {
            val authJson = preferences.getString("key_auth", "")
            return if (!TextUtils.isEmpty(authJson)) {
                val auth = Gson().fromJson(authJson, Auth::class.java)
                auth.accessToken
            } else ""
        }

    var currentMerchant: String?
        get() = preferences.getString("key_current_merchant", "")
        set(currentMerchant) {
            preferences.put("key_current_merchant", currentMerchant)
        }

    /**
     * The setter prepends a fixed prefix, so the getter returns the prefixed string rather than
     * the token that was passed in; it reads "" when nothing is stored.
     */
    var hwPushDeviceId: String
        get() = preferences.getString("key_hw_push_device_id", "") as String
        set(token) {
            preferences.put("key_hw_push_device_id", "huawei_android_$token")
        }

    /**
     * Reads "1" when nothing has been stored.
     */
    var printNumber: String?
        get() = preferences.getString("key_print_number", "1")
        set(value) {
            preferences.put("key_print_number", value)
        }

    var lastId: String?
        get() = preferences.getString("key_last_id", "")
        set(value) {
            preferences.put("key_last_id", value)
        }

    var isVoiceOpen: Boolean
        get() = preferences.getBoolean("key_voice_open", true)
        set(voiceOpen) {
            preferences.put("key_voice_open", voiceOpen)
        }

    /**
     * Stores the key under key_aes; clear leaves this entry in place.
     */
    fun setAesKey(aesKey: String) {
        preferences.put("key_aes", aesKey)
    }

    var printSwitch: Boolean
        get() = preferences.getBoolean("key_print_switch", false)
        set(printSwitch) {
            preferences.put("key_print_switch", printSwitch)
        }

    /**
     * Reads the same stored flag as printSwitch, which defaults to false.
     */
    val isPrintSwitch: Boolean
        get() = printSwitch

    /**
     * Reads -1 when nothing has been stored; clear removes the entry, so it returns to -1.
     */
    var lastPosition: Int
        get() = preferences.getInt("key_last_position", -1)
        set(position) {
            preferences.put("key_last_position", position)
        }

    /**
     * Decoded from the stored JSON on every read, so each read returns a new object.
     */
    val user: User?
        get() = loadUser()

    fun setUser(user: User) {
        val userJson = Gson().toJson(user)
        preferences.put("key_user_info", userJson)
    }

    /**
     * The JSON is stored first, and the same string is then decoded again by storePrivateKey to
     * write the secret key file.
     */
    fun setAuth(auth: Auth) {
        val authJson = Gson().toJson(auth)
        preferences.put("key_auth", authJson)
        storePrivateKey(authJson)
    }

    /**
     * Writes the given key text to the named file, as the private key is written.
     */
    fun init(fileName: String, key: String) {
        writeStringToFile(fileName, key)
    }

    /**
     * The file name is resolved under the app's files directory; for example, "private_key.key"
     * becomes "<filesDir>/private_key.key".
     */
    fun writeStringToFile(fileName: String, data: String?) {
        Log.i(TAG, "writeFileFromString: $fileName")
        val file =
            File("${ManagerApplication.appContext.filesDir}/${fileName}")
        FileIOUtils.writeFileFromString(file, data)
    }
}
