/*
 * Runs lambdas, wrapped in ActionRunnable, on one shared fixed thread pool owned by the single
 * instance.
 */
package com.sysaren.app.speaker.util

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class TaskExecutor private constructor() {
    companion object {
        val instance = TaskExecutor()
    }

    /**
     * Twenty threads per core: 8 cores give 160, and extra tasks queue.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 20)

    fun execute(action: () -> Unit) {
        executor.execute(ActionRunnable(action))
    }
}
