/*
 * Declares an empty marker interface; types implementing it gain no members.
 */
package com.sysaren.app.speaker.base

interface FragmentMarker {
}
