// Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.chad.library.adapter.base): a RecyclerView
// adapter over a data list with an optional header row and footer row (holding the views added to
// them), a load-more row at the end, item clicks, and expandable items (expand inserts an item's
// sub-items after it, collapse removes them). Adapter positions count the header row; data
// indexes do not.
package com.chad.library.adapter.base

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.entity.IExpandable
import java.util.Collections
import java.util.IdentityHashMap

abstract class BaseQuickAdapter<T, K : BaseViewHolder>(private val layoutResId: Int, data: List<T>?) :
    RecyclerView.Adapter<K>() {

    constructor(data: List<T>?) : this(0, data)

    fun interface OnItemClickListener {
        /** position is the data index of the clicked row. */
        fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int)
    }

    fun interface RequestLoadMoreListener {
        fun onLoadMoreRequested()
    }

    /**
     * The constructor copies the list it is given. The library keeps the caller's list itself, so
     * here later changes to the caller's list never reach the adapter.
     */
    var data: MutableList<T> = if (data == null) ArrayList() else ArrayList(data)
        private set

    protected lateinit var mContext: Context

    private var headerLayout: LinearLayout? = null
    private var footerLayout: LinearLayout? = null
    private var onItemClickListener: OnItemClickListener? = null

    private var loadMoreListener: RequestLoadMoreListener? = null
    private var recyclerView: RecyclerView? = null
    private var nextLoadEnable = false
    private var loadMoreEndGone = false
    private var loadMoreStatus = STATUS_DEFAULT

    protected abstract fun convert(helper: K, item: T)

    // ---- positions and view types ----

    fun getHeaderLayoutCount(): Int = if ((headerLayout?.childCount ?: 0) > 0) 1 else 0

    fun getFooterLayoutCount(): Int = if ((footerLayout?.childCount ?: 0) > 0) 1 else 0

    /**
     * There is no setEnableLoadMore switch here, unlike the library. The row shows whenever a
     * listener is set, data is non-empty and the end has not been marked gone.
     */
    private fun getLoadMoreViewCount(): Int =
        if (loadMoreListener == null || data.isEmpty() || (!nextLoadEnable && loadMoreEndGone)) 0 else 1

    private fun loadMorePosition(): Int = getHeaderLayoutCount() + data.size + getFooterLayoutCount()

    /**
     * There is no empty-view row here, unlike the library, which can add one through setEmptyView.
     */
    override fun getItemCount(): Int =
        getHeaderLayoutCount() + data.size + getFooterLayoutCount() + getLoadMoreViewCount()

    override fun getItemViewType(position: Int): Int {
        val index = position - getHeaderLayoutCount()
        return when {
            index < 0 -> HEADER_VIEW
            index < data.size -> getDefItemViewType(index)
            index - data.size < getFooterLayoutCount() -> FOOTER_VIEW
            else -> LOADING_VIEW
        }
    }

    /** The view type of the data row at index. */
    protected open fun getDefItemViewType(position: Int): Int = 0

    /** The item at data index position, or null. */
    fun getItem(position: Int): T? = data.getOrNull(position)

    // ---- holders ----

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): K {
        mContext = parent.context
        return when (viewType) {
            HEADER_VIEW -> createBaseViewHolder(detach(headerLayout!!))
            FOOTER_VIEW -> createBaseViewHolder(detach(footerLayout!!))
            LOADING_VIEW -> createLoadMoreHolder()
            else -> onCreateDefViewHolder(parent, viewType).also { holder ->
                holder.itemView.setOnClickListener { v ->
                    val position = holder.adapterPosition
                    if (position != RecyclerView.NO_POSITION) {
                        onItemClickListener?.onItemClick(this, v, position - getHeaderLayoutCount())
                    }
                }
            }
        }
    }

    protected open fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): K =
        createBaseViewHolder(inflate(layoutResId, parent))

    protected fun inflate(layoutResId: Int, parent: ViewGroup): View =
        LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)

    @Suppress("UNCHECKED_CAST")
    protected fun createBaseViewHolder(view: View): K = BaseViewHolder(view) as K

    override fun onBindViewHolder(holder: K, position: Int) {
        when (holder.itemViewType) {
            HEADER_VIEW, FOOTER_VIEW -> {
            }
            LOADING_VIEW -> bindLoadMore(holder)
            else -> convert(holder, data[position - getHeaderLayoutCount()])
        }
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    // ---- header and footer ----

    fun addHeaderView(header: View) {
        val layout = headerLayout ?: newRowLayout(header.context).also { headerLayout = it }
        layout.addView(header)
        if (layout.childCount == 1) notifyItemInserted(0)
    }

    fun addFooterView(footer: View) {
        val layout = footerLayout ?: newRowLayout(footer.context).also { footerLayout = it }
        layout.addView(footer)
        if (layout.childCount == 1) notifyItemInserted(getHeaderLayoutCount() + data.size)
    }

    private fun newRowLayout(context: Context): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun detach(view: View): View {
        (view.parent as ViewGroup?)?.removeView(view)
        return view
    }

    // ---- data ----

    fun setNewData(newData: List<T>?) {
        // This copies newData too, where the library adopts the passed list as its data. A caller
        // that keeps editing its own list must call setNewData again here.
        data = if (newData == null) ArrayList() else ArrayList(newData)
        if (loadMoreListener != null) {
            nextLoadEnable = true
            loadMoreEndGone = false
            loadMoreStatus = STATUS_DEFAULT
        }
        notifyDataSetChanged()
    }

    fun addData(item: T) {
        data.add(item)
        notifyInserted(data.size - 1, 1)
    }

    fun addData(position: Int, item: T) {
        data.add(position, item)
        notifyInserted(position, 1)
    }

    fun addData(newData: Collection<T>) {
        data.addAll(newData)
        notifyInserted(data.size - newData.size, newData.size)
    }

    fun addData(position: Int, newData: Collection<T>) {
        data.addAll(position, newData)
        notifyInserted(position, newData.size)
    }

    /** Replaces the item at data index. */
    fun setData(index: Int, item: T) {
        data[index] = item
        notifyItemChanged(index + getHeaderLayoutCount())
    }

    private fun notifyInserted(index: Int, count: Int) {
        // the first data also brings the load-more row
        if (data.size == count) notifyDataSetChanged()
        else notifyItemRangeInserted(index + getHeaderLayoutCount(), count)
    }

    // ---- expandable items ----

    /** Inserts the sub-items of the expandable item at adapter position after it; returns how many. */
    fun expand(position: Int, animate: Boolean = true, shouldNotify: Boolean = true): Int {
        val index = position - getHeaderLayoutCount()
        val item = data.getOrNull(index) as? IExpandable<*> ?: return 0
        if (item.isExpanded) return 0
        item.isExpanded = true
        val count = insertSubItems(index, item)
        if (shouldNotify) {
            if (animate) {
                notifyItemChanged(position)
                notifyItemRangeInserted(position + 1, count)
            } else {
                notifyDataSetChanged()
            }
        }
        return count
    }

    /** Removes the shown sub-items of the expandable item at adapter position; returns how many. */
    fun collapse(position: Int, animate: Boolean = true, shouldNotify: Boolean = true): Int {
        val index = position - getHeaderLayoutCount()
        val item = data.getOrNull(index) as? IExpandable<*> ?: return 0
        if (!item.isExpanded) return 0
        val subtree = Collections.newSetFromMap(IdentityHashMap<Any?, Boolean>())
        collectSubItems(item, subtree)
        var count = 0
        while (index + 1 < data.size && subtree.contains(data[index + 1])) {
            data.removeAt(index + 1)
            count++
        }
        item.isExpanded = false
        if (shouldNotify) {
            if (animate) {
                notifyItemChanged(position)
                notifyItemRangeRemoved(position + 1, count)
            } else {
                notifyDataSetChanged()
            }
        }
        return count
    }

    /** Expands every collapsed expandable item of the list. */
    fun expandAll() {
        for (index in data.size - 1 downTo 0) {
            val item = data[index]
            if (item is IExpandable<*> && !item.isExpanded) {
                item.isExpanded = true
                insertSubItems(index, item)
            }
        }
        notifyDataSetChanged()
    }

    /**
     * The data index of the item's parent: the nearest expandable item above it with a lower
     * level (a level-0 expandable item is its own parent); -1 when there is none.
     */
    fun getParentPosition(item: T): Int {
        // Finds the item by identity, where the library's lookup goes through indexOf and so
        // through equals. An equal but distinct object gives -1 here.
        val index = data.indexOfFirst { it === item }
        if (index < 0) return -1
        val level = if (item is IExpandable<*>) item.getLevel() else Int.MAX_VALUE
        if (level == 0) return index
        for (i in index - 1 downTo 0) {
            val above = data[i]
            if (above is IExpandable<*> && above.getLevel() < level) return i
        }
        return -1
    }

    @Suppress("UNCHECKED_CAST")
    private fun insertSubItems(index: Int, item: IExpandable<*>): Int {
        var at = index + 1
        for (sub in item.subItems) {
            data.add(at, sub as T)
            at++
            if (sub is IExpandable<*> && sub.isExpanded) at += insertSubItems(at - 1, sub)
        }
        return at - index - 1
    }

    private fun collectSubItems(item: IExpandable<*>, into: MutableSet<Any?>) {
        for (sub in item.subItems) {
            into.add(sub)
            if (sub is IExpandable<*>) collectSubItems(sub, into)
        }
    }

    // ---- load more ----

    /** The listener fires when the load-more row at the end of the list is bound (scrolled to). */
    fun setOnLoadMoreListener(listener: RequestLoadMoreListener, recyclerView: RecyclerView) {
        loadMoreListener = listener
        this.recyclerView = recyclerView
        nextLoadEnable = true
        loadMoreEndGone = false
        loadMoreStatus = STATUS_DEFAULT
    }

    /** The page asked for has arrived; the next one may load. */
    fun loadMoreComplete() {
        loadMoreStatus = STATUS_DEFAULT
        if (getLoadMoreViewCount() == 1) notifyItemChanged(loadMorePosition())
    }

    /** No more pages: the row says so, or with gone disappears. */
    fun loadMoreEnd(gone: Boolean = false) {
        val shown = getLoadMoreViewCount() == 1
        val position = loadMorePosition()
        nextLoadEnable = false
        loadMoreEndGone = gone
        loadMoreStatus = STATUS_END
        if (shown) {
            if (gone) notifyItemRemoved(position) else notifyItemChanged(position)
        }
    }

    /** Loading failed: the row offers a retry on tap. */
    fun loadMoreFail() {
        loadMoreStatus = STATUS_FAIL
        if (getLoadMoreViewCount() == 1) notifyItemChanged(loadMorePosition())
    }

    /**
     * The load-more row is a plain TextView with fixed texts built in code. The library's row
     * comes from a LoadMoreView layout that setLoadMoreView can replace; this stub has no such
     * setter.
     */
    private fun createLoadMoreHolder(): K {
        val density = mContext.resources.displayMetrics.density
        val row = TextView(mContext).apply {
            gravity = Gravity.CENTER
            minHeight = (40 * density).toInt()
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        row.setOnClickListener {
            if (loadMoreStatus == STATUS_FAIL) {
                loadMoreStatus = STATUS_DEFAULT
                notifyItemChanged(loadMorePosition())
            }
        }
        return createBaseViewHolder(row)
    }

    private fun bindLoadMore(holder: K) {
        if (loadMoreStatus == STATUS_DEFAULT && nextLoadEnable) {
            loadMoreStatus = STATUS_LOADING
            val listener = loadMoreListener
            recyclerView?.post { listener?.onLoadMoreRequested() }
        }
        (holder.itemView as TextView).text = when (loadMoreStatus) {
            STATUS_LOADING -> "正在加载..."
            STATUS_FAIL -> "加载失败，请点我重试"
            STATUS_END -> "没有更多数据了"
            else -> ""
        }
    }

    companion object {
        const val HEADER_VIEW = 0x00000111
        const val LOADING_VIEW = 0x00000222
        const val FOOTER_VIEW = 0x00000333

        private const val STATUS_DEFAULT = 1
        private const val STATUS_LOADING = 2
        private const val STATUS_FAIL = 3
        private const val STATUS_END = 4
    }
}
