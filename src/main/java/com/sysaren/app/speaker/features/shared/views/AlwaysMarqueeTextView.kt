package com.sysaren.app.speaker.features.shared.views

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/**
 * A TextView whose marquee keeps running: it always reports being focused.
 */
class AlwaysMarqueeTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : TextView(context, attrs, defStyleAttr) {

    override fun isFocused(): Boolean {
        return true
    }
}
