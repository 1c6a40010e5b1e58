/*
 * Adapts a Kotlin lambda to Runnable so Java executors can run it.
 */
package com.sysaren.app.speaker.util

internal class ActionRunnable(private val action: () -> Unit) : Runnable {
    override fun run() {
        action()
    }
}
