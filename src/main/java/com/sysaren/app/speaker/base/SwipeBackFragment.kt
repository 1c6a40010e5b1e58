/*
 * Adds swipe-to-go-back to BaseSupportFragment by forwarding creation, view and visibility
 * callbacks to a SwipeBackFragmentDelegate, which holds the swipe state toggled through
 * isSwipeBackEnable.
 */
package com.sysaren.app.speaker.base

import android.os.Bundle
import android.support.annotation.FloatRange
import android.view.View
import me.yokeyword.fragmentation_swipeback.core.ISwipeBackFragment
import me.yokeyword.fragmentation_swipeback.core.SwipeBackFragmentDelegate

open class SwipeBackFragment : BaseSupportFragment(), ISwipeBackFragment{

    private val swipeDelegate: SwipeBackFragmentDelegate
            = SwipeBackFragmentDelegate(this)

    /** Whether a swipe from the left edge pops this fragment. */
    var isSwipeBackEnable: Boolean
        get() = swipeDelegate.swipeBackEnable
        set(enable) { swipeDelegate.swipeBackEnable = enable }

    /**
     * offset must lie between 0 and 1 and is handed to the delegate as the parallax offset of the
     * swipe.
     */
    open fun setSwipeBackOffset(@FloatRange(from = 0.0, to = 1.0) offset: Float) {
        swipeDelegate.setParallaxOffset(offset)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        swipeDelegate.onCreate(savedInstanceState)
    }

    override fun onDestroyView() {
        // Swipe state is released before the base teardown runs, mirroring onCreate, where it
        // starts after super.
        swipeDelegate.onDestroyView()
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        swipeDelegate.onHiddenChanged(hidden)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        swipeDelegate.onViewCreated(view, savedInstanceState)
    }
}
