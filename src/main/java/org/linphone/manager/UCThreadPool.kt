/*
 * Runs submitted tasks on one shared fixed pool of 10 threads, created lazily on first use, and
 * stops that pool on shutdown.
 */
package org.linphone.manager

import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object UCThreadPool {

    private const val CORE_THREAD_SIZE = 10

    private const val SHUTDOWN_TIMEOUT = 15L

    private val threadPool: ThreadPoolExecutor by lazy {
        Executors.newFixedThreadPool(CORE_THREAD_SIZE) as ThreadPoolExecutor
    }

    fun execute(task: Runnable) {
        threadPool.execute(task)
    }

    /**
     * Stops new tasks, waits up to 15 seconds for running ones, then forces them to stop; on
     * interrupt it also restores the thread's interrupt flag.
     */
    fun shutdown() {
        threadPool.shutdown()
        try {
            if (threadPool.awaitTermination(SHUTDOWN_TIMEOUT, TimeUnit.SECONDS))
                return
            threadPool.shutdownNow()
        } catch (e: InterruptedException) {
            threadPool.shutdownNow()
            Thread.currentThread().interrupt()
        }
    }
}
