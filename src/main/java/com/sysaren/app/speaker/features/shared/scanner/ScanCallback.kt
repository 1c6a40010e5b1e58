/*
 * Lets callers first accept or reject scanned text, then receive only the accepted text.
 */
package com.sysaren.app.speaker.features.shared.scanner

import com.sysaren.app.speaker.base.BaseSupportFragment

interface ScanCallback {
    fun verifyResult(fragment: BaseSupportFragment, text: String): Boolean
    fun onScanResult(fragment: BaseSupportFragment, text: String)
}
