package com.sysaren.app.speaker.features.login

import com.umeng.analytics.MobclickAgent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.sysaren.app.speaker.R
import me.yokeyword.fragmentation.SupportActivity

class LoginActivity : SupportActivity() {
    companion object Navigator {
        fun start(context: Context) {
            val intent = Intent(context, LoginActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreateFragmentAnimator(): me.yokeyword.fragmentation.anim.FragmentAnimator {
        return me.yokeyword.fragmentation.anim.DefaultHorizontalAnimator()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        // The root is loaded only when no LoginFragment is already in the fragment manager, as
        // after recreation from saved state; otherwise a second root would stack on top.
        if (null == findFragment(LoginFragment::class.java)) {
            loadRootFragment(R.id.fl_container, LoginFragment.Factory.newInstance())
        }
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onResume() {
        // Paired with onPause so page tracking sees each visible period of this activity.
        super.onResume()
        MobclickAgent.onResume(this)
    }

}
