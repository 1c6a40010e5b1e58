// Stand-in for the Fragmentation library (me.yokeyword.fragmentation): an AppCompatActivity that
// loads root fragments, starts fragments on top of the visible one and offers the back press to
// the top fragment first.
package me.yokeyword.fragmentation

import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import me.yokeyword.fragmentation.anim.FragmentAnimator

open class SupportActivity : AppCompatActivity() {

    /** The animator fragments of this activity use for their transactions. */
    open fun onCreateFragmentAnimator(): FragmentAnimator = FragmentAnimator()

    /** Adds toFragment as a root (no back-stack entry) into the container. */
    fun loadRootFragment(containerId: Int, toFragment: ISupportFragment) {
        SupportFragmentDelegate.onMain {
            val fragment = toFragment as Fragment
            supportFragmentManager.beginTransaction()
                .add(containerId, fragment, SupportHelper.tagOf(fragment))
                .commitAllowingStateLoss()
        }
    }

    fun <T : ISupportFragment> findFragment(fragmentClass: Class<T>): T? =
        SupportHelper.findFragment(supportFragmentManager, fragmentClass)

    /** Adds toFragment on top of the visible fragment, which is hidden. */
    fun start(toFragment: ISupportFragment) {
        SupportFragmentDelegate.onMain {
            SupportHelper.getTopFragment(supportFragmentManager)?.getSupportDelegate()?.start(toFragment)
        }
    }

    /** The top fragment (and its children) get the back press first; else the activity finishes. */
    override fun onBackPressed() {
        if (!SupportHelper.dispatchBackPressed(supportFragmentManager)) {
            super.onBackPressed()
        }
    }
}
