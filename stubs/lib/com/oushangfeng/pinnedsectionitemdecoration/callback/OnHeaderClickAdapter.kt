// Stand-in for the PinnedSectionItemDecoration library (com.oushangfeng.pinnedsectionitemdecoration): the
// header click callback, with an empty default to override.
package com.oushangfeng.pinnedsectionitemdecoration.callback

import android.view.View

abstract class OnHeaderClickAdapter {
    /** The pinned header view was tapped; id is the view's id, position its adapter position. */
    open fun onHeaderClick(view: View, id: Int, position: Int) {}
}
