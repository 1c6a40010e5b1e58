// Stand-in for the update checker library (ezy.boost.update): UpdateManager (the check's builder: url,
// checker IUpdateChecker, parser IUpdateParser, OnFailureListener, check), ICheckAgent (the agent a checker
// hands the response text or an error to), UpdateInfo (the parsed update info), UpdateError and UpdateUtil
// (reads a stream to text). The check runs the requester off the main thread, parses its text, and on the
// main thread prompts with the change log when the parsed version is newer than the installed one; every
// other outcome goes to the failure listener.
package ezy.boost.update

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.InputStream

/** Hands the requester's outcome back to the check. */
interface ICheckAgent {
    /** The response text. */
    fun setInfo(info: String)

    /** The request failed. */
    fun setError(error: UpdateError)
}

/** Requests the url and reports to the agent. */
interface IUpdateChecker {
    fun check(agent: ICheckAgent, url: String)
}

/** Parses the response text into update info. */
interface IUpdateParser {
    fun parse(source: String): UpdateInfo
}

/** Told when there is nothing to update or the check failed. */
interface OnFailureListener {
    fun onFailure(error: UpdateError)
}

/** An update error: its code and message. */
class UpdateError @JvmOverloads constructor(val code: Int, message: String? = null) : Throwable(message ?: "update error $code") {
    companion object {
        const val UPDATE_IGNORED = 1001
        const val UPDATE_NO_NEWER = 1002
        const val CHECK_NETWORK_IO = 2004
        const val CHECK_HTTP_STATUS = 2005
        const val CHECK_PARSE = 2006
    }
}

/** The update info; updateContent is the change log, url the download. */
class UpdateInfo {
    var hasUpdate: Boolean = false
    var isSilent: Boolean = false
    var isForce: Boolean = false
    var isAutoInstall: Boolean = false
    var isIgnorable: Boolean = false
    var versionName: String? = null
    var updateContent: String? = null
    var url: String? = null
    var md5: String? = null
    var size: Long = 0
}

/** Stream helpers. */
object UpdateUtil {
    /** Reads the whole stream as UTF-8 text. */
    @JvmStatic
    fun readString(input: InputStream): String = input.bufferedReader(Charsets.UTF_8).use { it.readText() }
}

/** The update check's builder; `UpdateManager.create(context)` makes one, `check()` runs the check. */
class UpdateManager private constructor(private val context: Context) {
    private var url: String = ""
    private var checker: IUpdateChecker? = null
    private var parser: IUpdateParser? = null
    private var failureListener: OnFailureListener? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun setUrl(url: String) = apply { this.url = url }

    fun setChecker(checker: IUpdateChecker) = apply { this.checker = checker }

    fun setParser(parser: IUpdateParser) = apply { this.parser = parser }

    fun setOnFailureListener(listener: OnFailureListener) = apply { failureListener = listener }

    /** Runs the check. */
    fun check() {
        val checker = checker ?: throw IllegalStateException("no checker set")
        val parser = parser ?: throw IllegalStateException("no parser set")
        Thread {
            var text: String? = null
            var failure: UpdateError? = null
            checker.check(object : ICheckAgent {
                override fun setInfo(info: String) { text = info }
                override fun setError(error: UpdateError) { failure = error }
            }, url)
            var info: UpdateInfo? = null
            if (failure == null) {
                try {
                    info = parser.parse(text ?: throw UpdateError(UpdateError.CHECK_PARSE, "empty response"))
                } catch (e: UpdateError) {
                    failure = e
                } catch (e: Exception) {
                    failure = UpdateError(UpdateError.CHECK_PARSE, e.message)
                }
            }
            val error = failure
            mainHandler.post { finish(info, error) }
        }.start()
    }

    private fun finish(info: UpdateInfo?, error: UpdateError?) {
        when {
            error != null -> fail(error)
            info == null || !info.hasUpdate || !isNewer(info.versionName, installedVersionName()) -> fail(UpdateError(UpdateError.UPDATE_NO_NEWER))
            info.md5 != null && info.md5 == prefs().getString(KEY_IGNORED, null) -> fail(UpdateError(UpdateError.UPDATE_IGNORED))
            else -> prompt(info)
        }
    }

    private fun fail(error: UpdateError) {
        failureListener?.onFailure(error)
    }

    private fun prompt(info: UpdateInfo) {
        if (context is Activity && (context.isFinishing || context.isDestroyed)) return
        val builder = AlertDialog.Builder(context)
            .setTitle("发现新版本 ${info.versionName ?: ""}")
            .setMessage(info.updateContent)
            .setCancelable(!info.isForce)
            .setPositiveButton("立即更新") { _, _ ->
                val download = info.url
                if (!download.isNullOrEmpty()) {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(download))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
        if (!info.isForce) builder.setNegativeButton("以后再说", null)
        if (!info.isForce && info.isIgnorable) builder.setNeutralButton("忽略该版") { _, _ ->
            prefs().edit().putString(KEY_IGNORED, info.md5).apply()
        }
        builder.show()
    }

    private fun prefs() = context.getSharedPreferences("ezy.boost.update", Context.MODE_PRIVATE)

    private fun installedVersionName(): String? = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    } catch (e: Exception) {
        null
    }

    /** Compares the numbers of two dotted versions; without numbers, any different name counts as newer. */
    private fun isNewer(remote: String?, local: String?): Boolean {
        if (remote.isNullOrEmpty() || local.isNullOrEmpty()) return true
        val r = Regex("\\d+").findAll(remote).map { it.value.toLong() }.toList()
        val l = Regex("\\d+").findAll(local).map { it.value.toLong() }.toList()
        if (r.isEmpty() || l.isEmpty()) return remote != local
        for (k in 0 until maxOf(r.size, l.size)) {
            val diff = r.getOrElse(k) { 0 }.compareTo(l.getOrElse(k) { 0 })
            if (diff != 0) return diff > 0
        }
        return false
    }

    companion object {
        private const val KEY_IGNORED = "ignored_md5"

        @JvmStatic
        fun create(context: Context): UpdateManager = UpdateManager(context)
    }
}
