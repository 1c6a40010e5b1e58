// Stand-in for the update checker library (ezy.boost.update), under the names the app calls:
// q (the checker's builder: url, requester g_2, parser i_2, failure listener l_2, check), d_2 (the agent a
// requester hands the response text or an error to), p (the parsed update info), o (an update error) and
// r (reads a stream to text). The check runs the requester off the main thread, parses its text, and on the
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
interface d_2 {
    /** The response text. */
    fun a(info: String)

    /** The request failed. */
    fun a(error: o)
}

/** Requests the url and reports to the agent. */
interface g_2 {
    fun a(agent: d_2, url: String)
}

/** Parses the response text into update info. */
interface i_2 {
    fun a(source: String): p
}

/** Told when there is nothing to update or the check failed. */
interface l_2 {
    fun a(error: o)
}

/** An update error: its code and message. */
class o @JvmOverloads constructor(val code: Int, message: String? = null) : Throwable(message ?: "update error $code") {
    companion object {
        const val UPDATE_IGNORED = 1001
        const val UPDATE_NO_NEWER = 1002
        const val CHECK_NETWORK_IO = 2004
        const val CHECK_HTTP_STATUS = 2005
        const val CHECK_PARSE = 2006
    }
}

/** The update info: a has update, b silent, c forced, d auto install, e ignorable, f version name,
 *  g change log, h download url, i md5, j size. */
class p {
    var a: Boolean = false
    var b: Boolean = false
    var c: Boolean = false
    var d: Boolean = false
    var e: Boolean = false
    var f: String? = null
    var g: String? = null
    var h: String? = null
    var i: String? = null
    var j: Long = 0
}

/** Stream helpers. */
object r {
    /** Reads the whole stream as UTF-8 text. */
    @JvmStatic
    fun a(input: InputStream): String = input.bufferedReader(Charsets.UTF_8).use { it.readText() }
}

/** The update check's builder; `q.a(context)` makes one, `a()` runs the check. */
class q private constructor(private val context: Context) {
    private var url: String = ""
    private var requester: g_2? = null
    private var parser: i_2? = null
    private var failureListener: l_2? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun a(url: String) = apply { this.url = url }

    fun a(requester: g_2) = apply { this.requester = requester }

    fun a(parser: i_2) = apply { this.parser = parser }

    fun a(listener: l_2) = apply { failureListener = listener }

    /** Runs the check. */
    fun a() {
        val requester = requester ?: throw IllegalStateException("no requester set")
        val parser = parser ?: throw IllegalStateException("no parser set")
        Thread {
            var text: String? = null
            var failure: o? = null
            requester.a(object : d_2 {
                override fun a(info: String) { text = info }
                override fun a(error: o) { failure = error }
            }, url)
            var info: p? = null
            if (failure == null) {
                try {
                    info = parser.a(text ?: throw o(o.CHECK_PARSE, "empty response"))
                } catch (e: o) {
                    failure = e
                } catch (e: Exception) {
                    failure = o(o.CHECK_PARSE, e.message)
                }
            }
            val error = failure
            mainHandler.post { finish(info, error) }
        }.start()
    }

    private fun finish(info: p?, error: o?) {
        when {
            error != null -> fail(error)
            info == null || !info.a || !isNewer(info.f, installedVersionName()) -> fail(o(o.UPDATE_NO_NEWER))
            info.i != null && info.i == prefs().getString(KEY_IGNORED, null) -> fail(o(o.UPDATE_IGNORED))
            else -> prompt(info)
        }
    }

    private fun fail(error: o) {
        failureListener?.a(error)
    }

    private fun prompt(info: p) {
        if (context is Activity && (context.isFinishing || context.isDestroyed)) return
        val builder = AlertDialog.Builder(context)
            .setTitle("发现新版本 ${info.f ?: ""}")
            .setMessage(info.g)
            .setCancelable(!info.c)
            .setPositiveButton("立即更新") { _, _ ->
                val download = info.h
                if (!download.isNullOrEmpty()) {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(download))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
        if (!info.c) builder.setNegativeButton("以后再说", null)
        if (!info.c && info.e) builder.setNeutralButton("忽略该版") { _, _ ->
            prefs().edit().putString(KEY_IGNORED, info.i).apply()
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
        fun a(context: Context): q = q(context)
    }
}
