// Stand-in for AndroidUtilCode (com.blankj.utilcode.util): phone helpers.
package com.blankj.utilcode.util

import android.content.Intent
import android.net.Uri

object PhoneUtils {
    /** Opens the dialer with phoneNumber filled in (no call is placed). */
    @JvmStatic
    fun dial(phoneNumber: String) {
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber"))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        Utils.getApp().startActivity(intent)
    }
}
