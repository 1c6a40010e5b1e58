// Stand-in for Fragmentation's swipe-back module (me.yokeyword.fragmentation_swipeback.core): a
// drag that starts at the left edge of the fragment's view moves the view with the finger; released
// past the offset (a fraction of the view's width) it pops the fragment, else the view returns.
package me.yokeyword.fragmentation_swipeback.core

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.MotionEvent
import android.view.View

class SwipeBackFragmentDelegate(private val swipeBackFragment: ISwipeBackFragment) {

    private val fragment: Fragment get() = swipeBackFragment as Fragment

    /** Whether the edge swipe pops the fragment. */
    var swipeBackEnable = true

    private var offset = 0.3f
    private var edgeSize = 0f
    private var view: View? = null
    private var startX = 0f
    private var dragging = false

    /** The fraction of the width a released swipe must pass to pop. */
    fun setParallaxOffset(offset: Float) {
        this.offset = offset
    }

    /** The edge that starts a swipe is 20dp wide. */
    fun onCreate(savedInstanceState: Bundle?) {
        edgeSize = 20 * fragment.resources.displayMetrics.density
    }

    @SuppressLint("ClickableViewAccessibility")
    fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        this.view = view
        view.setOnTouchListener { v, event -> onTouch(v, event) }
    }

    fun onDestroyView() {
        view?.setOnTouchListener(null)
        view = null
    }

    /** A hidden fragment drops any swipe in progress. */
    fun onHiddenChanged(hidden: Boolean) {
        if (hidden) {
            dragging = false
            view?.translationX = 0f
        }
    }

    private fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragging = swipeBackEnable && event.x <= edgeSize
                startX = event.rawX
                return dragging
            }
            MotionEvent.ACTION_MOVE -> if (dragging) {
                v.translationX = Math.max(0f, event.rawX - startX)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                dragging = false
                val pop = event.actionMasked == MotionEvent.ACTION_UP && v.translationX > v.width * offset
                v.translationX = 0f
                val fm = fragment.fragmentManager
                if (pop && fm != null && fm.backStackEntryCount > 0) fm.popBackStack()
                return true
            }
        }
        return false
    }
}
