/*
 * Lays out a vertical menu: a horizontal strip of tabs above a frame that stacks the caller's
 * content view, a colored mask and a popup frame holding one popup view per tab. Appearance comes
 * from DropDownMenu styled attributes, falling back to the field defaults. Tapping a tab opens its
 * popup, showing the mask and frame on the first open. Tapping the same tab again or the mask
 * closes it, and tapping another tab swaps the visible popup. currentPosition holds the strip
 * index of the open tab's text view, or -1 when closed, and opening, closing and renaming tabs all
 * key off it.
 */
package com.sysaren.app.speaker.features.shared.views

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.sysaren.app.speaker.R

class DropDownMenu : LinearLayout {

    /**
     * Color fields are ARGB ints; each can be overridden by its styled attribute in the
     * constructor.
     */
    private var dividerColor = -0x333334

    private var textSelectedColor = -0x76f37b

    private var textUnselectedColor = -0xeeeeef

    private var maskColor = -0x77777778

    /**
     * The default is in pixels, not sp: getDimensionPixelSize returns px, and the tabs apply the
     * value with COMPLEX_UNIT_PX.
     */
    private var menuTextSize = 16

    /**
     * Popup height is this fraction of ScreenUtils.getScreenHeight(), truncated. For example, 0.5 with 1600 gives 800.
     */
    private var menuHeightPercent = 0.5f

    /**
     * Pixel height of the tab strip; the default is raw pixels, and attribute values are converted
     * by getDimensionPixelSize.
     */
    private var tabHeight = 40
    /**
     * Drawable resource ids; they stay 0 when the attribute is unset.
     */
    private var menuSelectedIcon = 0
    private var menuUnselectedIcon = 0

    /**
     * Strip child index of the open tab's text view (0, 3, 6, ...), not the tab's ordinal; -1
     * means no popup is open.
     */
    private var currentPosition = -1
    private lateinit var tabMenuView: LinearLayout
    private lateinit var containerView: FrameLayout
    /**
     * Both stay null until setupMenu creates them; onTabMenuClick and hidePopup dereference them
     * with !!.
     */
    private var maskView: View? = null
    private var popupMenuViews: FrameLayout? = null

    constructor(context: Context) : this(context, null)

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        orientation = LinearLayout.VERTICAL

        val ta = context.obtainStyledAttributes(attrs, R.styleable.DropDownMenu)

        this.dividerColor = ta.getColor(R.styleable.DropDownMenu_ddividerColor, this.dividerColor)
        this.textSelectedColor = ta.getColor(R.styleable.DropDownMenu_dtextSelectedColor, this.textSelectedColor)
        this.textUnselectedColor = ta.getColor(R.styleable.DropDownMenu_dtextUnselectedColor, this.textUnselectedColor)
        this.maskColor = ta.getColor(R.styleable.DropDownMenu_dmenuBackColor, this.maskColor)
        this.menuTextSize = ta.getDimensionPixelSize(R.styleable.DropDownMenu_dmenuTextSize, this.menuTextSize)
        this.menuSelectedIcon = ta.getResourceId(R.styleable.DropDownMenu_dmenuSelectedIcon, this.menuSelectedIcon)
        this.menuUnselectedIcon = ta.getResourceId(R.styleable.DropDownMenu_dmenuUnselectedIcon, this.menuUnselectedIcon)
        this.menuHeightPercent = ta.getFloat(R.styleable.DropDownMenu_dmenuHeightPercent, this.menuHeightPercent)
        this.tabHeight = ta.getDimensionPixelSize(R.styleable.DropDownMenu_dtabHeight, this.tabHeight)

        // Attributes are read and the TypedArray recycled before any views are built, so the strip
        // uses the styled tabHeight.
        ta.recycle()

        tabMenuView = LinearLayout(context)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.tabHeight)
        // 80 dp side margins narrow the strip; at density 3.0 each margin is 240 px.
        params.setMargins(dpToPx(80f), 0, dpToPx(80f), 0)
        tabMenuView.orientation = HORIZONTAL
        tabMenuView.gravity = Gravity.CENTER
        tabMenuView.setBackgroundColor(ContextCompat.getColor(context, R.color.menu_tab_background))
        tabMenuView.layoutParams = params
        addView(tabMenuView, 0)

        containerView = FrameLayout(context)
        containerView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        addView(containerView, 1)
    }

    /**
     * Runs after a tab's text is tapped and currentTabView points at it. The loop visits every
     * text child and maps strip index i to popup child i / 3.
     */
    private fun onTabMenuClick() {
        println(currentPosition)
        // With 3 tabs the strip holds T0 I0 D T1 I1 D T2 I2, so i takes 0, 3 and 6, matching popup
        // children 0, 1 and 2.
        for (i in 0 until tabMenuView.childCount step 3) {
            // Identity comparison picks the tapped tab. Every other tab is reset and its popup
            // child set to GONE, so at most one popup child stays visible.
            if (currentTabView === tabMenuView.getChildAt(i)) {
                // Tapping the open tab again closes the popup.
                if (currentPosition == i) {
                    hidePopup()
                } else {
                    // On the first open the frame and mask become visible with their entering
                    // animations. When another tab is already open, the frame is already up, so
                    // only the chosen child is shown.
                    if (currentPosition == -1) {
                        popupMenuViews!!.visibility = VISIBLE
                        popupMenuViews!!.animation = AnimationUtils.loadAnimation(context, R.anim.menu_top_in)

                        maskView!!.visibility = View.VISIBLE
                        maskView!!.animation = AnimationUtils.loadAnimation(context, R.anim.fade_in)

                        val currentMenuView = popupMenuViews!!.getChildAt(i / 3)
                        currentMenuView.visibility = View.VISIBLE
                    } else {
                        val currentMenuView = popupMenuViews!!.getChildAt(i / 3)
                        currentMenuView.visibility = View.VISIBLE
                    }
                    // Records the strip index and highlights its text and the icon at i + 1.
                    currentPosition = i
                    (tabMenuView.getChildAt(i) as TextView).setTextColor(textSelectedColor)
                    val currentTabIcon = tabMenuView.getChildAt(i + 1) as ImageView
                    currentTabIcon.setImageResource(menuSelectedIcon)
                }
            } else {
                (tabMenuView.getChildAt(i) as TextView).setTextColor(textUnselectedColor)
                val currentTabIcon = tabMenuView.getChildAt(i + 1) as ImageView
                currentTabIcon.setImageResource(menuUnselectedIcon)
                val currentMenuView = popupMenuViews!!.getChildAt(i / 3)
                currentMenuView.visibility = View.GONE
            }
        }
    }

    /**
     * True while a popup is open, meaning currentPosition is not -1.
     */
    val isTabSelected: Boolean
        get(){
            return currentPosition!=-1
        }

    /**
     * Expects the strip index of a text child, because setTabText and hidePopup cast that child to
     * TextView and the next one to ImageView. Nothing is redrawn here.
     */
    fun setCurrentPosition(position: Int){
        currentPosition = position
    }

    /**
     * Renames the open tab; does nothing when no tab is open.
     */
    fun setTabText(text: String){
       if(currentPosition!=-1){
           (tabMenuView.getChildAt(currentPosition) as TextView).text=text
       }
    }

    /**
     * Detaches contentView first when it is a direct child of this menu, since addView throws for
     * a view that still has a parent. Sizes are checked before any tab is built, so a mismatch
     * throws IllegalArgumentException with the strip unchanged.
     */
    fun setupMenu(tabTexts: List<String>, popupViews: List<View>, contentView: View) {
        this.removeView(contentView)

        require(tabTexts.size==popupViews.size){
            "params not match, tabTexts.size() should be equal popupViews.size()"
        }

        for (i in tabTexts.indices) {
            createTab(tabTexts, i)
        }

        // Container order matters: content at 0, mask at 1 and popup frame at 2. FrameLayout draws
        // later children on top, so the mask covers the content and the popup draws above both.
        containerView.addView(contentView, 0)

        maskView = View(this.context)
        maskView!!.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        maskView!!.setBackgroundColor(this.maskColor)
        // Tapping the dimmed area closes the open popup.
        maskView!!.setOnClickListener { hidePopup() }
        containerView.addView(maskView, 1)
        maskView!!.visibility = View.GONE

        if(containerView.getChildAt(2)!=null) containerView.removeViewAt(2)
        popupMenuViews = FrameLayout(this.context)
        val containerParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (com.blankj.utilcode.util.ScreenUtils.getScreenHeight() * this.menuHeightPercent).toInt())
        // Margins 32, 6, 32, 0 are raw pixels, not dp.
        containerParams.setMargins(32,6,32,0)
        popupMenuViews!!.layoutParams = containerParams
        popupMenuViews!!.visibility = View.GONE
        containerView.addView(popupMenuViews, 2)

        // Popup view i belongs to tab i; each is stretched to the frame's width and keeps its own
        // height.
        for (i in popupViews.indices) {
            popupViews[i].layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            popupMenuViews!!.addView(popupViews[i], i)
        }

    }

    /**
     * Holds the last tab built while setupMenu runs, then the most recently tapped tab;
     * onTabMenuClick finds the tapped tab by identity against it.
     */
    private var currentTabView: TextView? = null

    private fun createTab(tabTexts: List<String>, i: Int) {
        val tabParam = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)
        // Text and icon share one params object: wrap content, full strip height and a 13 px left
        // margin.
        tabParam.setMargins(13,0,0,0)
        tabParam.gravity = Gravity.CENTER_VERTICAL

        currentTabView = TextView(this.context)
        currentTabView!!.layoutParams = tabParam

        val currentTabIcon = ImageView(this.context)
        currentTabIcon.layoutParams = tabParam
        currentTabIcon.setImageResource(menuUnselectedIcon)
        currentTabView!!.setSingleLine()
        currentTabView!!.ellipsize = TextUtils.TruncateAt.END
        currentTabView!!.gravity = Gravity.CENTER
        currentTabView!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, menuTextSize.toFloat())
        currentTabView!!.setTextColor(textUnselectedColor)
        currentTabView!!.text = tabTexts[i]
        // Each tab's text takes the taps for that tab (text, icon and divider make 3 strip children).
        currentTabView!!.setOnClickListener { currentTabView = it as TextView; onTabMenuClick() }
        tabMenuView.addView(currentTabView)
        tabMenuView.addView(currentTabIcon)

        // A divider follows every tab but the last, so n tabs make 3n - 1 strip children.
        if (i < tabTexts.size - 1) {
            val view = View(this@DropDownMenu.context)
            // The divider is 0.5 dp wide; at density 2.0 dpToPx turns 1.0 + 0.5 into 1 px.
            view.layoutParams = LinearLayout.LayoutParams(dpToPx(0.5f), ViewGroup.LayoutParams.MATCH_PARENT)
            view.setBackgroundColor(dividerColor)
            tabMenuView.addView(view)
        }
    }

    /**
     * Closes the open popup and unhighlights its tab; it does nothing when nothing is open or the
     * strip is empty. The chosen popup child keeps its visibility and is hidden along with the
     * frame.
     */
    fun hidePopup() {
        if(currentPosition!=-1){
            if (tabMenuView.childCount < 1) {
                return
            }

            (tabMenuView.getChildAt(currentPosition) as TextView).setTextColor(textUnselectedColor)
            val currentTabIcon = tabMenuView.getChildAt(currentPosition + 1) as ImageView
            currentTabIcon.setImageResource(menuUnselectedIcon)
            popupMenuViews!!.visibility = View.GONE
            popupMenuViews!!.animation = AnimationUtils.loadAnimation(context, R.anim.menu_top_out)

            maskView!!.visibility = View.GONE
            maskView!!.animation = AnimationUtils.loadAnimation(context, R.anim.fade_out)
            currentPosition = -1
        }

    }

    /**
     * Adds 0.5 before truncating, so positive values round to the nearest pixel; 0.5 dp at density
     * 1.5 is 0.75, plus 0.5 gives 1.25, so 1 px.
     */
    private fun dpToPx(dp : Float) : Int {
        return (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            resources.displayMetrics
        ) + 0.5).toInt()
    }
}
