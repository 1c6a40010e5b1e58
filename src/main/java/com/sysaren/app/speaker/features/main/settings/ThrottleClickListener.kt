/*
 * Counts clicks that follow each other within CLICK_INTERVAL milliseconds and calls onSingleClick
 * when the run reaches MAX_CLICKS, else onMultiClick with the current count.
 */
package com.sysaren.app.speaker.features.main.settings

import android.view.View

/**
 * 连续点击计数
 * 在间隔时间内连续点击达到指定次数时回调 onSingleClick，未达到时回调 onMultiClick
 */
abstract class ThrottleClickListener(private val MAX_CLICKS: Int,
                                     private val CLICK_INTERVAL: Long = 666L) : View.OnClickListener {
    private var clickCount = 0 // 记录点击次数，连点判断用
    private var lastClickTime: Long = 0//上一次点击的时间，

    abstract fun onSingleClick(v: View)
    abstract fun onMultiClick(v: View, count: Int)

    override fun onClick(v: View) {
        if (MAX_CLICKS <= 1) {
            onSingleClick(v)
            return
        }

        val currentTime = System.currentTimeMillis()
        // The gap is measured from the previous click. With MAX_CLICKS 3, clicks at t, t+500 and
        // t+1000 give counts 1 and 2, then onSingleClick. A fourth quick click restarts the count
        // at 1, as does any gap of 666 ms or more.
        if (currentTime - lastClickTime < CLICK_INTERVAL) {
            ++clickCount
            if (clickCount == MAX_CLICKS) {
                onSingleClick(v)
            } else if (clickCount < MAX_CLICKS) {
                onMultiClick(v, clickCount)
            } else {
                clickCount = 1
                onMultiClick(v, clickCount)
            }
        } else {
            clickCount = 1
            onMultiClick(v, clickCount)
        }

        lastClickTime = currentTime
    }

}
