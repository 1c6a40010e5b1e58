// Stand-in for the Fragmentation library (me.yokeyword.fragmentation): the contract a fragment
// keeps with SupportFragmentDelegate, under the names the app's base fragment overrides.
package me.yokeyword.fragmentation

import android.os.Bundle
import me.yokeyword.fragmentation.anim.FragmentAnimator

interface ISupportFragment {

    /** Lazy init: called once, the first time the fragment becomes visible to the user. */
    fun a(bundle: Bundle?)

    /** The animator used for the transactions this fragment starts. */
    fun b(): FragmentAnimator

    /** The fragment's SupportFragmentDelegate. */
    fun c(): SupportFragmentDelegate

    /** Whether the fragment is now visible to the user (resumed, not hidden, parent visible). */
    fun e(): Boolean

    /** Called when the fragment becomes visible to the user. */
    fun g()

    /** Called when the fragment stops being visible to the user. */
    fun r()

    /** Back press offered to this fragment; true consumes it, false lets it pop (or finish). */
    fun a(): Boolean

    /** A new bundle handed to an existing fragment. */
    fun b(args: Bundle)

    /** Called once the fragment's enter transition is over. */
    fun c(bundle: Bundle?)

    /** The result of a fragment started with startForResult, handed back when that one pops. */
    fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?)
}
