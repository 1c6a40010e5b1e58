// Stand-in for the EasyPermissions library (pub.devrel.easypermissions): runtime permission requests for
// activities and support fragments. Permissions already held are not asked again; when the system says a
// rationale should be shown, the rationale is shown in a dialog before asking.
package pub.devrel.easypermissions

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat

object EasyPermissions {

    @JvmStatic
    fun hasPermissions(context: Context, vararg perms: String): Boolean =
        perms.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    @JvmStatic
    fun requestPermissions(activity: Activity, rationale: String, requestCode: Int, vararg perms: String) {
        if (hasPermissions(activity, *perms)) return
        val ask = { ActivityCompat.requestPermissions(activity, arrayOf(*perms), requestCode) }
        if (perms.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }) showRationale(activity, rationale, ask)
        else ask()
    }

    @JvmStatic
    fun requestPermissions(fragment: Fragment, rationale: String, requestCode: Int, vararg perms: String) {
        val context = fragment.requireContext()
        if (hasPermissions(context, *perms)) return
        val ask = { fragment.requestPermissions(arrayOf(*perms), requestCode) }
        if (perms.any { fragment.shouldShowRequestPermissionRationale(it) }) showRationale(context, rationale, ask)
        else ask()
    }

    private fun showRationale(context: Context, rationale: String, ask: () -> Unit) {
        AlertDialog.Builder(context)
            .setMessage(rationale)
            .setPositiveButton(android.R.string.ok) { _, _ -> ask() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
