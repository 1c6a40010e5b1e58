// Stand-in for the Fragmentation library (me.yokeyword.fragmentation): the contract a fragment
// keeps with SupportFragmentDelegate, which the app's base fragment overrides.
package me.yokeyword.fragmentation

import android.os.Bundle
import me.yokeyword.fragmentation.anim.FragmentAnimator

interface ISupportFragment {

    /** Lazy init: called once, the first time the fragment becomes visible to the user. */
    fun onLazyInitView(savedInstanceState: Bundle?)

    /** The animator used for the transactions this fragment starts. */
    fun onCreateFragmentAnimator(): FragmentAnimator

    /** The fragment's SupportFragmentDelegate. */
    fun getSupportDelegate(): SupportFragmentDelegate

    /** Whether the fragment is now visible to the user (resumed, not hidden, parent visible). */
    fun isSupportVisible(): Boolean

    /** Called when the fragment becomes visible to the user. */
    fun onSupportVisible()

    /** Called when the fragment stops being visible to the user. */
    fun onSupportInvisible()

    /** Back press offered to this fragment; true consumes it, false lets it pop (or finish). */
    fun onBackPressedSupport(): Boolean

    /** A new bundle handed to an existing fragment. */
    fun onNewBundle(args: Bundle)

    /** Called once the fragment's enter transition is over. */
    fun onEnterAnimationEnd(savedInstanceState: Bundle?)

    /** The result of a fragment started with startForResult, handed back when that one pops. */
    fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?)
}
