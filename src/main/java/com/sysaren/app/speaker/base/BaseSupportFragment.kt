/*
 * Base fragment that forwards its lifecycle and navigation calls to a Fragmentation
 * SupportFragmentDelegate, on top of an RxLifecycle-aware fragment. Lifecycle hooks call both
 * super and the delegate. Navigation helpers such as start, popTo and showHideFragment are thin
 * wrappers around the delegate. findRootFragment walks up the parent chain, and subclasses read
 * hostActivity, which becomes usable only after onAttach.
 */
package com.sysaren.app.speaker.base

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.animation.Animation
import com.sysaren.app.speaker.features.main.MainFragment
import me.yokeyword.fragmentation.ISupportFragment
import me.yokeyword.fragmentation.SupportFragmentDelegate
import me.yokeyword.fragmentation.SupportHelper
import me.yokeyword.fragmentation.anim.FragmentAnimator

open class BaseSupportFragment : com.trello.rxlifecycle2.components.support.RxFragment(), ISupportFragment {

    /**
     * Set in onAttach from the delegate; reading it before attach throws because it is lateinit.
     */
    protected lateinit var hostActivity: FragmentActivity

    /**
     * Created with this fragment as its owner; every ISupportFragment method here forwards to it.
     */
    private val delegate = SupportFragmentDelegate(this);

    override fun onLazyInitView(savedInstanceState: Bundle?) {
       delegate.onLazyInitView(savedInstanceState);
    }

    override fun onCreateFragmentAnimator(): FragmentAnimator {
        return delegate.onCreateFragmentAnimator()
    }

    override fun getSupportDelegate(): SupportFragmentDelegate {
        return delegate
    }

    /**
     --------------------------------fragmentation--------------------------------------------------------------------------------------------------------------
     */
    override fun isSupportVisible(): Boolean {
        return delegate.isSupportVisible()
    }

    override fun onSupportVisible() {
        delegate.onSupportVisible();
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        delegate.onActivityCreated(savedInstanceState);
    }

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        // The !! throws if the framework passes a null activity; hostActivity is read back from
        // the delegate once it has attached.
        delegate.onAttach(activity!!);
        hostActivity = delegate.activity;
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        delegate.onCreate(savedInstanceState);
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        return delegate.onCreateAnimation(transit, enter, nextAnim)
    }

    override fun onDestroy() {
        // The delegate is torn down before super, the reverse of the creation hooks, which call
        // super first.
        delegate.onDestroy();
        super.onDestroy()
    }

    override fun onDestroyView() {
        delegate.onDestroyView();
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        delegate.onHiddenChanged(hidden);
    }

    override fun onPause() {
        super.onPause()
        delegate.onPause();
    }

    override fun onResume() {
        super.onResume()
        delegate.onResume();
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        delegate.onSaveInstanceState(outState);
    }

    override fun onSupportInvisible() {
        delegate.onSupportInvisible();
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        delegate.setUserVisibleHint(isVisibleToUser);
    }

    override fun onBackPressedSupport(): Boolean {
        return delegate.onBackPressedSupport()
    }

    override fun onNewBundle(args: Bundle) {
        delegate.onNewBundle(args);
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        delegate.onEnterAnimationEnd(savedInstanceState);
    }

    open fun setFragmentResult(resultCode: Int, bundle: Bundle) {
        delegate.setFragmentResult(resultCode, bundle);
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        // A null result bundle is replaced by an empty one, so the delegate always receives a
        // non-null Bundle.
        delegate.onFragmentResult(requestCode, resultCode, data ?: Bundle());
    }

    fun loadMultipleRootFragments(containerId: Int, whichFragment: Int, vararg toFragments: ISupportFragment) {
        // whichFragment is the index within toFragments of the fragment that is shown; the others
        // are loaded hidden.
        delegate.loadMultipleRootFragment(containerId, whichFragment, *toFragments);
    }

    fun showHideFragment(showFragment: ISupportFragment, hideFragment: ISupportFragment) {
        delegate.showHideFragment(showFragment, hideFragment);
    }

    fun startFragment(toFragment: ISupportFragment) {
        delegate.start(toFragment);
    }

    fun startFragmentForResult(toFragment: ISupportFragment, requestCode: Int) {
        delegate.startForResult(toFragment, requestCode);
    }

    fun popToFragment(targetFragmentClass: Class<*>, includeTargetFragment: Boolean) {
        delegate.popTo(targetFragmentClass, includeTargetFragment);
    }

    fun <T : ISupportFragment> findChildFragment(fragmentClass: Class<T>): T? {
        // Searches this fragment's child fragment manager, not the activity's, and returns null
        // when no fragment of that class is found.
        return SupportHelper.findFragment(childFragmentManager, fragmentClass);
    }

    fun popToRoot() {
        delegate.popToRoot();
    }

    /**
     * 寻找根Fragment
     *
     * @param fragment fragment
     * @return root fragment
     */
    fun findRootFragment(fragment: BaseSupportFragment = this): BaseSupportFragment {
        // Recurses through parentFragment and stops at a MainFragment, at a fragment with no
        // parent, or when the parent is not a BaseSupportFragment. Example: a child C inside B
        // inside MainFragment M returns M; if B's parent were a plain Fragment, B would be
        // returned.
        if (fragment is MainFragment) {
            return fragment;
        }
        if (fragment.parentFragment == null) {
            return fragment;
        }
        if (fragment.parentFragment !is BaseSupportFragment) {
            return fragment;
        }
        val parentFragment = fragment.parentFragment as BaseSupportFragment
        return findRootFragment(parentFragment);
    }

}
