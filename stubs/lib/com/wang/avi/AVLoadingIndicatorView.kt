// Stand-in for the AVLoadingIndicatorView library (com.wang.avi): a plain indeterminate progress view,
// usable from layouts (Context, AttributeSet) and shown or hidden through its visibility.
package com.wang.avi

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

class AVLoadingIndicatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.progressBarStyle
) : ProgressBar(context, attrs, defStyleAttr) {
    init {
        isIndeterminate = true
    }
}
