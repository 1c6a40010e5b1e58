// Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.chad.library.adapter.base.entity): an item
// whose sub-items the adapter inserts after it when expanded and removes when collapsed.
package com.chad.library.adapter.base.entity

interface IExpandable<T> {
    var isExpanded: Boolean
    val subItems: MutableList<T>

    /** Depth of the item: an item's parent is the nearest item above it with a lower level. */
    fun getLevel(): Int
}
