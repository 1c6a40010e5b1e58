// Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.chad.library.adapter.base.entity): an
// expandable item holding its sub-items.
package com.chad.library.adapter.base.entity

abstract class AbstractExpandableItem<T> : IExpandable<T> {

    override var isExpanded = false

    // Created on first use, also for instances made by Gson, which skips initialisers.
    private var mSubItems: MutableList<T>? = null

    override val subItems: MutableList<T>
        get() = mSubItems ?: ArrayList<T>().also { mSubItems = it }

    fun getSubItem(position: Int): T = subItems[position]

    fun addSubItem(subItem: T) {
        subItems.add(subItem)
    }

    fun addSubItem(position: Int, subItem: T) {
        subItems.add(position, subItem)
    }

    fun removeSubItem(position: Int): T = subItems.removeAt(position)
}
