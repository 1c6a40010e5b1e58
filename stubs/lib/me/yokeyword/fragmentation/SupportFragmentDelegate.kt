// Stand-in for the Fragmentation library (me.yokeyword.fragmentation): the delegate a support
// fragment forwards its lifecycle to. It runs the fragment transactions (root loads, show/hide,
// start, start-for-result, pop-to, pop-to-root) on the main thread with commitAllowingStateLoss,
// tracks the fragment's visibility to the user and hands a started fragment's result back to the
// fragment that started it when the started one pops.
package me.yokeyword.fragmentation

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import android.view.animation.Animation
import me.yokeyword.fragmentation.anim.FragmentAnimator

class SupportFragmentDelegate(private val support: ISupportFragment) {

    private val fragment: Fragment get() = support as Fragment

    /** The host, set in onAttach. */
    lateinit var activity: FragmentActivity

    private var savedState: Bundle? = null
    private var supportVisible = false
    private var lazyInitDone = false
    private var resultCode = Activity.RESULT_CANCELED
    private var resultData: Bundle? = null

    // ---- lifecycle, forwarded by the fragment ----

    fun onAttach(activity: Activity) {
        this.activity = activity as FragmentActivity
    }

    fun onCreate(savedInstanceState: Bundle?) {
        savedState = savedInstanceState
    }

    /** Transactions here play no enter animation, so the enter is over now. */
    fun onActivityCreated(savedInstanceState: Bundle?) {
        support.onEnterAnimationEnd(savedInstanceState)
    }

    /** Null lets the fragment manager play the transaction's own animation. */
    fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? = null

    fun onResume() {
        dispatchVisible(shouldBeVisible(true))
    }

    fun onPause() {
        dispatchVisible(false)
    }

    fun onHiddenChanged(hidden: Boolean) {
        dispatchVisible(shouldBeVisible(fragment.isResumed))
    }

    fun setUserVisibleHint(isVisibleToUser: Boolean) {
        if (fragment.isResumed) dispatchVisible(shouldBeVisible(true))
    }

    /** Hidden state and arguments (which hold a result request) are kept by the fragment manager. */
    fun onSaveInstanceState(outState: Bundle) {
    }

    /** A new view gets a new lazy init. */
    fun onDestroyView() {
        lazyInitDone = false
    }

    /** A fragment started for result that is being popped hands its result back. */
    fun onDestroy() {
        val args = fragment.arguments ?: return
        if (!fragment.isRemoving || !args.containsKey(KEY_REQUEST_CODE)) return
        val requester = fragment.fragmentManager?.findFragmentByTag(args.getString(KEY_REQUESTER)) as ISupportFragment?
            ?: return
        val requestCode = args.getInt(KEY_REQUEST_CODE)
        val code = resultCode
        val data = resultData
        Handler(Looper.getMainLooper()).post { requester.onFragmentResult(requestCode, code, data) }
    }

    // ---- ISupportFragment defaults ----

    fun isSupportVisible(): Boolean = supportVisible

    /** Default back press: not consumed. */
    fun onBackPressedSupport(): Boolean = false

    /** Default enter-animation-end: nothing. */
    fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
    }

    /** Default lazy init: nothing. */
    fun onLazyInitView(savedInstanceState: Bundle?) {
    }

    /** Default new bundle: nothing. */
    fun onNewBundle(args: Bundle) {
    }

    /** Default on-invisible: nothing. */
    fun onSupportInvisible() {
    }

    /** Default on-visible: nothing. */
    fun onSupportVisible() {
    }

    /** Default fragment result: nothing. */
    fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle) {
    }

    /** The animator of the host SupportActivity, or none. */
    fun onCreateFragmentAnimator(): FragmentAnimator =
        (fragment.activity as? SupportActivity)?.onCreateFragmentAnimator() ?: FragmentAnimator()

    // ---- results ----

    /** Kept until this fragment pops. */
    fun setFragmentResult(resultCode: Int, bundle: Bundle) {
        this.resultCode = resultCode
        this.resultData = bundle
    }

    // ---- transactions ----

    /** Loads the roots into this fragment's children: shows the one at whichFragment, hides the rest. */
    fun loadMultipleRootFragment(containerId: Int, whichFragment: Int, vararg toFragments: ISupportFragment) {
        onMain {
            val transaction = fragment.childFragmentManager.beginTransaction()
            toFragments.forEachIndexed { index, to ->
                val f = to as Fragment
                transaction.add(containerId, f, SupportHelper.tagOf(f))
                if (index != whichFragment) transaction.hide(f)
            }
            transaction.commitAllowingStateLoss()
        }
    }

    fun showHideFragment(showFragment: ISupportFragment, hideFragment: ISupportFragment) {
        onMain {
            val show = showFragment as Fragment
            val fm = show.fragmentManager ?: return@onMain
            val transaction = fm.beginTransaction().show(show)
            if (hideFragment !== showFragment) transaction.hide(hideFragment as Fragment)
            transaction.commitAllowingStateLoss()
        }
    }

    /** Adds toFragment on top, in this fragment's container, and hides this fragment. */
    fun start(toFragment: ISupportFragment) {
        onMain {
            val fm = fragment.fragmentManager ?: return@onMain
            val to = toFragment as Fragment
            val tag = SupportHelper.tagOf(to)
            val animator = support.onCreateFragmentAnimator()
            fm.beginTransaction()
                .setCustomAnimations(animator.enter, animator.exit, animator.popEnter, animator.popExit)
                .add(fragment.id, to, tag)
                .hide(fragment)
                .addToBackStack(tag)
                .commitAllowingStateLoss()
        }
    }

    /** As start; the result comes back to this fragment's onFragmentResult. */
    fun startForResult(toFragment: ISupportFragment, requestCode: Int) {
        val to = toFragment as Fragment
        val args = to.arguments ?: Bundle().also { to.arguments = it }
        args.putInt(KEY_REQUEST_CODE, requestCode)
        args.putString(KEY_REQUESTER, SupportHelper.tagOf(fragment))
        start(toFragment)
    }

    /** Pops everything above the last fragment of that class; with inclusive, that one too. */
    fun popTo(targetFragmentClass: Class<*>, includeTargetFragment: Boolean) {
        onMain {
            val fm = fragment.fragmentManager ?: return@onMain
            val target = fm.fragments.lastOrNull { it != null && it.javaClass == targetFragmentClass } ?: return@onMain
            val entry = target.tag
            val started = (0 until fm.backStackEntryCount).any { fm.getBackStackEntryAt(it).name == entry }
            if (started) {
                fm.popBackStack(entry, if (includeTargetFragment) FragmentManager.POP_BACK_STACK_INCLUSIVE else 0)
            } else {
                // a root: everything started above it goes
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                if (includeTargetFragment) fm.beginTransaction().remove(target).commitAllowingStateLoss()
            }
        }
    }

    /** Pops every started fragment of this fragment's manager. */
    fun popToRoot() {
        onMain {
            fragment.fragmentManager?.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    // ---- visibility ----

    private fun shouldBeVisible(resumed: Boolean): Boolean {
        val parent = fragment.parentFragment
        return resumed && !fragment.isHidden && fragment.userVisibleHint &&
            (parent !is ISupportFragment || parent.isSupportVisible())
    }

    private fun dispatchVisible(visible: Boolean) {
        if (visible == supportVisible) return
        supportVisible = visible
        if (visible) {
            if (!lazyInitDone) {
                lazyInitDone = true
                support.onLazyInitView(savedState)
            }
            support.onSupportVisible()
        } else {
            support.onSupportInvisible()
        }
        if (fragment.isAdded) {
            for (child in fragment.childFragmentManager.fragments) {
                if (child is ISupportFragment) child.getSupportDelegate().dispatchVisible(child.getSupportDelegate().shouldBeVisible(child.isResumed))
            }
        }
    }

    companion object {
        private const val KEY_REQUEST_CODE = "fragmentation_arg_request_code"
        private const val KEY_REQUESTER = "fragmentation_arg_requester"

        /** Runs action now on the main thread, else posts it there. */
        internal fun onMain(action: () -> Unit) {
            if (Looper.myLooper() == Looper.getMainLooper()) action() else Handler(Looper.getMainLooper()).post(action)
        }
    }
}
