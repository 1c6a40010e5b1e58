// Stand-in for the PinnedSectionItemDecoration library (com.oushangfeng.pinnedsectionitemdecoration): a
// RecyclerView.ItemDecoration built by its Builder(viewType). It draws the current section's header
// (the nearest item of that view type at or above the first visible row, bound by the list's own adapter)
// pinned at the top, pushed up by the next header, and reports taps on the pinned header to the listener.
package com.oushangfeng.pinnedsectionitemdecoration

import android.graphics.Canvas
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.oushangfeng.pinnedsectionitemdecoration.callback.OnHeaderClickAdapter

/**
 * onDrawOver does all the work: it rebinds the header holder only when the data changed or the
 * section changed, and draws it shifted up by the next header. Taps are the only header events it
 * reports, always for the header as a whole, with the header root view's id.
 */
class PinnedHeaderItemDecoration private constructor(
    private val pinnedViewType: Int,
    private val listener: OnHeaderClickAdapter?
) : RecyclerView.ItemDecoration() {

    /**
     * Only the view type and the click listener can be set here; the library's Builder also offers
     * enableDivider, setDividerId, setClickIds and disableHeaderClick.
     */
    class Builder(private val viewType: Int) {
        private var listener: OnHeaderClickAdapter? = null

        /** Listener for taps on the pinned header. */
        fun setHeaderClickListener(listener: OnHeaderClickAdapter?) = apply { this.listener = listener }

        /** Builds the decoration. */
        fun create(): PinnedHeaderItemDecoration = PinnedHeaderItemDecoration(viewType, listener)
    }

    private var recyclerView: RecyclerView? = null
    private var adapter: RecyclerView.Adapter<*>? = null
    private var headerHolder: RecyclerView.ViewHolder? = null
    private var headerPosition = RecyclerView.NO_POSITION
    private var headerDirty = true
    private var headerLeft = 0
    private var headerTop = 0

    private val observer = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() { headerDirty = true }
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) { headerDirty = true }
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { headerDirty = true }
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { headerDirty = true }
        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) { headerDirty = true }
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (recyclerView !== parent) {
            recyclerView = parent
            parent.addOnItemTouchListener(HeaderTouchListener(parent))
        }
        headerPosition = RecyclerView.NO_POSITION
        val current = parent.adapter ?: return
        if (current !== adapter) {
            adapter?.unregisterAdapterDataObserver(observer)
            current.registerAdapterDataObserver(observer)
            adapter = current
            headerHolder = null
            headerDirty = true
        }
        @Suppress("UNCHECKED_CAST")
        val typed = current as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val first = parent.getChildAt(0) ?: return
        val firstPosition = parent.getChildAdapterPosition(first)
        if (firstPosition == RecyclerView.NO_POSITION || firstPosition >= typed.itemCount) return
        var position = firstPosition
        while (position >= 0 && typed.getItemViewType(position) != pinnedViewType) position--
        if (position < 0) return

        val holder = headerHolder ?: typed.createViewHolder(parent, pinnedViewType).also { headerHolder = it }
        if (headerDirty || position != lastBoundPosition) {
            typed.bindViewHolder(holder, position)
            lastBoundPosition = position
            headerDirty = false
        }
        val view = holder.itemView
        val width = parent.width - parent.paddingLeft - parent.paddingRight
        val lp = view.layoutParams
        val heightSpec = if (lp != null && lp.height > 0) View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
        else View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightSpec)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)

        // The next section's header pushes the pinned one up as it arrives.
        var offset = 0
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val childPosition = parent.getChildAdapterPosition(child)
            if (childPosition > position && childPosition < typed.itemCount &&
                typed.getItemViewType(childPosition) == pinnedViewType) {
                offset = minOf(0, child.top - parent.paddingTop - view.measuredHeight)
                break
            }
        }
        headerLeft = parent.paddingLeft
        headerTop = parent.paddingTop + offset
        headerPosition = position

        c.save()
        c.translate(headerLeft.toFloat(), headerTop.toFloat())
        c.clipRect(0, 0, view.measuredWidth, view.measuredHeight)
        view.draw(c)
        c.restore()
    }

    private var lastBoundPosition = RecyclerView.NO_POSITION

    private fun inHeader(e: MotionEvent): Boolean {
        val view = headerHolder?.itemView ?: return false
        if (headerPosition == RecyclerView.NO_POSITION) return false
        return e.x >= headerLeft && e.x < headerLeft + view.width && e.y >= headerTop && e.y < headerTop + view.height
    }

    /** A tap (down and up inside the pinned header without moving) is reported and kept from the rows below. */
    private inner class HeaderTouchListener(parent: RecyclerView) : RecyclerView.SimpleOnItemTouchListener() {
        private val touchSlop = ViewConfiguration.get(parent.context).scaledTouchSlop
        private var tracking = false
        private var downX = 0f
        private var downY = 0f

        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    tracking = inHeader(e)
                    downX = e.x
                    downY = e.y
                }
                MotionEvent.ACTION_MOVE ->
                    if (Math.abs(e.x - downX) > touchSlop || Math.abs(e.y - downY) > touchSlop) tracking = false
                MotionEvent.ACTION_UP -> if (tracking) {
                    tracking = false
                    val view = headerHolder?.itemView
                    if (view != null && inHeader(e)) {
                        listener?.onHeaderClick(view, view.id, headerPosition)
                        return true
                    }
                }
                MotionEvent.ACTION_CANCEL -> tracking = false
            }
            return false
        }
    }
}
