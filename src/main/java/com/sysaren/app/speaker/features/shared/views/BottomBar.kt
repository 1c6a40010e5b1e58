package com.sysaren.app.speaker.features.shared.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * A row of [BottomBarTab]s of equal width. A tap selects its tab and reports it to the listener
 * (selected with the previous position, then the previous one unselected); a tap on the current
 * tab is reported as reselected. The first tab added starts selected.
 */
class BottomBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    interface OnTabSelectedListener {
        fun onTabSelected(position: Int, prevPosition: Int)
        fun onTabUnselected(position: Int)
        fun onTabReselected(position: Int)
    }

    private val tabs = ArrayList<BottomBarTab>()
    private var listener: OnTabSelectedListener? = null
    private var currentPosition = 0

    init {
        orientation = HORIZONTAL
    }

    fun addTab(tab: BottomBarTab): BottomBar {
        tab.tabPosition = tabs.size
        tab.setOnClickListener { selectTab(tab.tabPosition) }
        tab.layoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
        tabs.add(tab)
        addView(tab)
        if (tab.tabPosition == currentPosition) {
            tab.isSelected = true
        }
        return this
    }

    private fun selectTab(position: Int) {
        if (position == currentPosition) {
            listener?.onTabReselected(position)
            return
        }
        val prevPosition = currentPosition
        currentPosition = position
        tabs[prevPosition].isSelected = false
        tabs[position].isSelected = true
        listener?.onTabSelected(position, prevPosition)
        listener?.onTabUnselected(prevPosition)
    }

    fun setOnTabSelectedListener(listener: OnTabSelectedListener) {
        this.listener = listener
    }

    /**
     * Selects the tab at position as a tap on it would.
     */
    fun setCurrentItem(position: Int) {
        if (position in tabs.indices) {
            selectTab(position)
        }
    }

    val currentItemPosition: Int
        get() = currentPosition

    fun getTab(index: Int): BottomBarTab? {
        return tabs.getOrNull(index)
    }
}
