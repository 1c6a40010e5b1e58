// Stand-in for the PinnedSectionItemDecoration library (com.oushangfeng.pinnedsectionitemdecoration): the
// header click callback, with an empty default to override.
package com.oushangfeng.pinnedsectionitemdecoration.b

import android.view.View

abstract class a {
    /** The pinned header view was tapped; headerPosition and layoutPosition are its adapter position. */
    open fun c(header: View, headerPosition: Int, layoutPosition: Int) {}
}
