package com.sysaren.app.speaker.base

import android.os.Bundle
import android.support.v7.widget.Toolbar
import butterknife.Unbinder
import com.sysaren.app.speaker.R
import com.sysaren.app.speaker.util.ActivityNavigator

open class ToolbarFragment: SwipeBackFragment() {
    open var unbinder: Unbinder? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Half of the allowed 0.0 to 1.0 range of setSwipeBackOffset.
        setSwipeBackOffset(0.5f)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after super.onDestroyView; does nothing when no unbinder was set.
        unbinder?.unbind()
    }

    /**
     * Read on every onBackPressedSupport() call, so it can be switched at any time.
     */
    var swipeEnabled = true

    override fun onBackPressedSupport(): Boolean {
        // with swipe disabled the navigator handles the back press
        return if (swipeEnabled)
            super.onBackPressedSupport()
        else {
            ActivityNavigator.handleBackPress(hostActivity)
            true
        }
    }

    protected fun setupToolbar(toolbar: Toolbar) {
        // bind back pressed to toolbar back icon
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white)
        // The icon goes through the same onBackPressed path as the hardware back key.
        toolbar.setNavigationOnClickListener { hostActivity.onBackPressed() }
    }

    companion object
}
