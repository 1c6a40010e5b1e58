/*
 * Draws separators between RecyclerView items in a linear layout and reserves space for them.
 * getItemOffsets gives every item except adapter position 0 a top gap of dividerSize pixels, and
 * onDraw chooses a drawing routine by orientation. Each separator uses the theme's listDivider
 * drawable when one exists. If the four-argument constructor was used, a solid rectangle in the
 * given color is also drawn over it.
 */
package com.sysaren.app.speaker.features.shared.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * RecycleView分割线
 */
class ListDividerDecoration : RecyclerView.ItemDecoration {

    companion object {
        /**
         * 系统属性
         */
        private val ATTRS = intArrayOf(android.R.attr.listDivider)
    }

    private var divider: Drawable? = null
    private val orientation: Int
    /**
     * Thickness in pixels of both the reserved gap and each drawn bar; it stays 2 unless the
     * second constructor sets it.
     */
    private var dividerSize: Int = 2
    private var dividerPaint:Paint? = null

    /**
     * Any orientation other than VERTICAL or HORIZONTAL throws before the theme is read.
     */
    constructor(context: Context, orientation: Int) {
        this.orientation = orientation
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw IllegalArgumentException("请输入正确的参数！")
        } else {
            //获取系统自带的属性
            val attr = context.obtainStyledAttributes(ListDividerDecoration.ATTRS)
            // May be null if the theme has no list divider, in which case only dividerPaint draws
            // anything.
            divider = attr.getDrawable(0)
            attr.recycle()
        }
    }


    /**
     * Delegates to the first constructor first, so the theme drawable is still loaded and both it
     * and the colored rectangle get drawn.
     */
    constructor(context: Context, orientation: Int, dividerSize:Int, color:Int) : this(context, orientation) {
        this.dividerSize = dividerSize
        this.dividerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        this.dividerPaint?.color = color
        this.dividerPaint?.style = Paint.Style.FILL

    }


    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        // The first item gets no offset, so there is no gap above the list.
        if (parent.getChildAdapterPosition(view) != 0) {
            outRect.top = dividerSize
        }
    }


    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)
        //绘制
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent)
        } else {
            drawHorizontal(c, parent)
        }
    }

    /**
     * 绘制水平方向的
     */
    private fun drawHorizontal(c: Canvas, parent: RecyclerView) {
        val left = parent.paddingLeft
        val right = parent.measuredWidth - parent.paddingRight

        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams

            // The bar starts below the child's bottom margin. For example, child bottom 100,
            // margin 0 and size 2 give a bar from 100 to 102, which fills the gap reserved above
            // the next item.
            val top = child.bottom + params.bottomMargin
            val bottom = top + dividerSize
            if (divider != null) {
                // The bounds ignore the drawable's intrinsic size, so its height is stretched or
                // squeezed to dividerSize.
                divider!!.setBounds(left, top, right, bottom)
                divider!!.draw(c)
            }
            if (dividerPaint != null) {
                c.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), dividerPaint!!)
            }
        }
    }

    /**
     * 绘制垂直方向的
     */
    private fun drawVertical(c: Canvas, parent: RecyclerView) {
        val top = parent.paddingTop
        val bottom = parent.measuredHeight - parent.paddingBottom
        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams
            // Bars sit just right of each child and span the parent's padded height.
            val left = child.right + params.rightMargin
            val right = left + dividerSize
            if (divider != null) {
                divider!!.setBounds(left, top, right, bottom)
                divider!!.draw(c)
            }
            if (dividerPaint != null) {
                c.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), dividerPaint!!)
            }

        }
    }
}
