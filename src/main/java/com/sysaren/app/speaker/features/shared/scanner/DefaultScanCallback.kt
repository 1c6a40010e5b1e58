/*
 * Accepts every scanned text and does nothing with it; ScannerFragment falls back to it when no
 * callback is given.
 */
package com.sysaren.app.speaker.features.shared.scanner

import com.sysaren.app.speaker.base.BaseSupportFragment

class DefaultScanCallback : ScanCallback {
    override fun verifyResult(fragment: BaseSupportFragment, text: String): Boolean {
        return true
    }

    override fun onScanResult(fragment: BaseSupportFragment, text: String) {
    }
}
