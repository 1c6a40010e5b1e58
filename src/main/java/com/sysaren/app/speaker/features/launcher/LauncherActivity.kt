/*
 * Shows a splash layout for one second, then opens either the login or the main screen from the
 * stored account state and finishes itself. The Handler is shared by the lifecycle methods:
 * onCreate posts the delayed routing callback and onDestroy clears it. onPause and onResume report
 * to the analytics agent.
 */
package com.sysaren.app.speaker.features.launcher

import com.umeng.analytics.MobclickAgent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import com.sysaren.app.speaker.R
import com.sysaren.app.speaker.features.login.LoginActivity
import com.sysaren.app.speaker.features.main.MainActivity
import com.sysaren.app.speaker.network.UserAccount
import me.yokeyword.fragmentation.SupportActivity

class LauncherActivity : SupportActivity() {

    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When this activity is not the first in its task, it closes at once, with no layout and
        // no routing.
        if (!isTaskRoot) {
            finish()
            return
        }
        setContentView(R.layout.activity_launcher)

        // Routing after 1000 ms: an empty token opens login; a token with null or empty user data
        // also opens login; only a token plus non-empty data opens main.
        handler.postDelayed({
            if (TextUtils.isEmpty(UserAccount.getInstance().accessToken)) {
                LoginActivity.start(this@LauncherActivity)
            } else {
                val user = UserAccount.getInstance().user
                val data = user?.data
                if (data != null && data.isNotEmpty()) {
                    MainActivity.start(this@LauncherActivity)
                } else {
                    LoginActivity.start(this@LauncherActivity)
                }
            }
            // Finishing after starting the next screen takes the splash off the back stack.
            finish()
        }, 1000)


    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onDestroy() {
        // A user who left the splash within the delay is not sent on to login or main.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

}
