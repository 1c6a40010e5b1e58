// Stand-in for the Fragmentation library (me.yokeyword.fragmentation.anim): the animation
// resources a started fragment's transaction uses (0 = none).
package me.yokeyword.fragmentation.anim

open class FragmentAnimator(
    val enter: Int = 0,
    val exit: Int = 0,
    val popEnter: Int = 0,
    val popExit: Int = 0
)
