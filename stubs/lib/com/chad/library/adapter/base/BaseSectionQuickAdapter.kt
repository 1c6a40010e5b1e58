// Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.chad.library.adapter.base): an adapter whose
// header rows (SectionEntity.isHeader) use the section-head layout and convertHead, the others the
// item layout and convert.
package com.chad.library.adapter.base

import android.view.ViewGroup
import com.chad.library.adapter.base.entity.SectionEntity

abstract class BaseSectionQuickAdapter<T : SectionEntity<*>, K : BaseViewHolder>(
    layoutResId: Int,
    private val sectionHeadResId: Int,
    data: List<T>?
) : BaseQuickAdapter<T, K>(layoutResId, data) {

    protected abstract fun convertHead(helper: K, item: T)

    override fun getDefItemViewType(position: Int): Int =
        if (data[position].isHeader) SECTION_HEADER_VIEW else super.getDefItemViewType(position)

    override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): K =
        if (viewType == SECTION_HEADER_VIEW) createBaseViewHolder(inflate(sectionHeadResId, parent))
        else super.onCreateDefViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: K, position: Int) {
        // Header rows are not set to span the full width of a staggered grid here, unlike the
        // library, which does so before convertHead.
        if (holder.itemViewType == SECTION_HEADER_VIEW) convertHead(holder, data[position - getHeaderLayoutCount()])
        else super.onBindViewHolder(holder, position)
    }

    companion object {
        const val SECTION_HEADER_VIEW = 0x00000444
    }
}
