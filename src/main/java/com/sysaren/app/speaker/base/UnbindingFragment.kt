/*
 * Base fragment that keeps an optional view unbinder and calls its unbind after the base view
 * teardown. It always consumes back presses by passing them to the activity navigator.
 */
package com.sysaren.app.speaker.base

import butterknife.Unbinder
import com.sysaren.app.speaker.util.ActivityNavigator

open class UnbindingFragment : BaseSupportFragment() {
    private var unbinder: Unbinder? = null

    fun setUnbinder(unbinder: Unbinder?) {
        this.unbinder = unbinder
    }

    override fun onDestroyView() {
        super.onDestroyView()
        unbindViews()
    }

    protected fun unbindViews() {
        unbinder?.unbind()
    }

    override fun onBackPressedSupport(): Boolean {
        ActivityNavigator.handleBackPress(hostActivity)
        return true
    }
}
