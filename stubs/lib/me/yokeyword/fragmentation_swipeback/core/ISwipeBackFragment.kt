// Stand-in for Fragmentation's swipe-back module (me.yokeyword.fragmentation_swipeback.core): marks
// a support fragment that a swipe from the left edge pops (see SwipeBackFragmentDelegate).
package me.yokeyword.fragmentation_swipeback.core

interface ISwipeBackFragment
