// Stand-in for the Fragmentation library (me.yokeyword.fragmentation): lookups in a
// FragmentManager.
package me.yokeyword.fragmentation

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager

object SupportHelper {

    /** The most recently added fragment of exactly this class in fm, or null. */
    fun <T : ISupportFragment> findFragment(fm: FragmentManager, fragmentClass: Class<T>): T? {
        val found = fm.fragments.lastOrNull { it != null && it.javaClass == fragmentClass }
        return fragmentClass.cast(found)
    }

    /** The topmost added, not hidden ISupportFragment of fm: the one the user sees. */
    fun getTopFragment(fm: FragmentManager): ISupportFragment? =
        fm.fragments.lastOrNull { it is ISupportFragment && it.isAdded && !it.isHidden } as ISupportFragment?

    /** A tag unique to this fragment instance; it also names the back-stack entry that added it. */
    internal fun tagOf(fragment: Fragment): String =
        fragment.tag ?: fragment.javaClass.name + "@" + Integer.toHexString(System.identityHashCode(fragment))

    /**
     * Offers the back press to fm's top fragment: its own children first, then the fragment
     * itself, then pops fm's back stack. False when nothing took it.
     */
    internal fun dispatchBackPressed(fm: FragmentManager): Boolean {
        val top = getTopFragment(fm) ?: return false
        if (dispatchBackPressed((top as Fragment).childFragmentManager)) return true
        if (top.onBackPressedSupport()) return true
        if (fm.backStackEntryCount > 0) {
            fm.popBackStack()
            return true
        }
        return false
    }
}
