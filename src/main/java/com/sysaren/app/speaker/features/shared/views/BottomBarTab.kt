/*
 * Builds one tab of BottomBar in code: a vertical column of icon and title that fills the frame,
 * with a red rounded badge laid over its top centre. BottomBar sets tabPosition when it adds the
 * tab and toggles isSelected. The tab answers by swapping in the highlighted drawable and the
 * selected title colour. The badge's text and visibility change only through setUnreadCount, and
 * unreadCount reads back the clamped value.
 */
package com.sysaren.app.speaker.features.shared.views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * One tab of [BottomBar]: an icon (swapped for its highlighted form while selected), a title and
 * an unread badge that shows while the count is above zero.
 */
class BottomBarTab(
    context: Context,
    private val icon: Int,
    private val highlightIcon: Int,
    title: String
) : FrameLayout(context) {

    /**
     * Created once in init and reused by setSelected and setUnreadCount.
     */
    private val iconView: ImageView
    private val titleView: TextView
    private val badgeView: TextView
    private var count = 0

    /** Position in the bar, set by [BottomBar.addTab]. */
    var tabPosition = -1

    init {
        val density = resources.displayMetrics.density
        // Converts dp to pixels, rounding to the nearest pixel: at density 1.5, dp(24) is 24 × 1.5
        // + 0.5 = 36.5, truncated to 36 px; at density 2 it gives 48.
        fun dp(value: Int) = (value * density + 0.5f).toInt()

        val content = LinearLayout(context)
        content.orientation = LinearLayout.VERTICAL
        content.gravity = Gravity.CENTER

        iconView = ImageView(context)
        iconView.setImageDrawable(ContextCompat.getDrawable(context, icon))
        content.addView(iconView, LinearLayout.LayoutParams(dp(24), dp(24)))

        titleView = TextView(context)
        titleView.text = title
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        titleView.setTextColor(UNSELECTED_COLOR)
        val titleParams = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        titleParams.topMargin = dp(2)
        content.addView(titleView, titleParams)

        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))

        badgeView = TextView(context)
        badgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
        badgeView.setTextColor(Color.WHITE)
        badgeView.gravity = Gravity.CENTER
        badgeView.minWidth = dp(16)
        badgeView.setPadding(dp(4), 0, dp(4), 0)
        badgeView.background = GradientDrawable().apply {
            setColor(Color.RED)
            cornerRadius = dp(8).toFloat()
        }
        badgeView.visibility = View.GONE
        // A FrameLayout child with CENTER_HORIZONTAL is shifted by its left margin. So the badge
        // sits 22dp right of centre, beside the centred 24dp icon, and 2dp below the top.
        val badgeParams = LayoutParams(LayoutParams.WRAP_CONTENT, dp(16), Gravity.TOP or Gravity.CENTER_HORIZONTAL)
        badgeParams.topMargin = dp(2)
        badgeParams.leftMargin = dp(22)
        addView(badgeView, badgeParams)

        isClickable = true
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        // The drawable is loaded again on every change, so both icon ids must stay valid drawable
        // resources.
        iconView.setImageDrawable(ContextCompat.getDrawable(context, if (selected) highlightIcon else icon))
        titleView.setTextColor(if (selected) SELECTED_COLOR else UNSELECTED_COLOR)
    }

    val unreadCount: Int
        get() = count

    /**
     * Shows the count on the badge ("99+" above 99); zero or less hides it.
     */
    fun setUnreadCount(count: Int) {
        // Clamps before storing, so the count is never negative. For example, -3 is kept as 0 and
        // hides the badge, 7 shows "7", and 150 shows "99+" while unreadCount still returns 150.
        this.count = if (count < 0) 0 else count
        if (this.count == 0) {
            badgeView.text = ""
            badgeView.visibility = View.GONE
        } else {
            badgeView.text = if (this.count > 99) "99+" else this.count.toString()
            badgeView.visibility = View.VISIBLE
        }
    }

    companion object {
        private val SELECTED_COLOR = Color.parseColor("#2B7CF6")
        private val UNSELECTED_COLOR = Color.parseColor("#999999")
    }
}
