// Stand-in for the Fragmentation library (me.yokeyword.fragmentation.anim): the horizontal
// animator. It names no animation resources, so its transactions run unanimated: a view
// animation only ends when drawn, and a host that never draws would keep popped views on screen.
package me.yokeyword.fragmentation.anim

class DefaultHorizontalAnimator : FragmentAnimator()
