// Stand-in for AndroidUtilCode (com.blankj.utilcode.util): regular-expression checks.
package com.blankj.utilcode.util

import java.util.regex.Pattern

object RegexUtils {
    /** Whether the whole input matches regex; null or empty input never matches. */
    @JvmStatic
    fun isMatch(regex: String, input: CharSequence?): Boolean =
        input != null && input.isNotEmpty() && Pattern.matches(regex, input)
}
