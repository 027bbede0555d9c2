/*
 * Runs a callback once after a fixed delay on a java.util.Timer background thread, with isRunning
 * true from register until the callback starts. unregister cancels the whole Timer, so the
 * instance can't schedule again afterwards.
 */
package org.linphone.newstyle.util

import java.util.Timer
import java.util.TimerTask

class SimpleTimer(private val milliseconds: Long) {

    companion object {
        const val TIMEOUT_FIVE_SECONDS: Long = 5000
        const val TIMEOUT_TEN_SECONDS: Long = 10000
        const val TIMEOUT_FIFTEEN_SECONDS: Long = 15000
        const val TIMEOUT_THREE_SECONDS: Long = 3000
        const val TIMEOUT_ONE_SECOND: Long = 1000

        fun build(milliseconds: Long): SimpleTimer = SimpleTimer(milliseconds)
    }

    private val timer = Timer()
    private var timerTask: TimerTask? = null
    var isRunning = false
        private set

    fun register(timeout: () -> Unit) {
        isRunning = true
        timerTask = object : TimerTask() {
            override fun run() {
                // Cleared before the callback runs, so the callback sees the timer as finished.
                isRunning = false
                timeout.invoke()
            }
        }

        timer.schedule(timerTask, milliseconds)
    }

    fun unregister() {
        timer.cancel()
        timerTask?.cancel()
    }

    fun release() {
        unregister()
    }

}
