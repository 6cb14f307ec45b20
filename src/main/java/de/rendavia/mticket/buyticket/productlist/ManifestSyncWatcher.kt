/*
 * Each startWatching call creates its own Timer, which runs a TimeoutTask every 100 ms after a 100
 * ms delay. On each tick the task checks the accessor and counts the ticks while the service is
 * still running. When the service stops, or after 50 counted ticks, the task calls the listener
 * once on the timer thread and cancels the timer.
 */
package de.rendavia.mticket.buyticket.productlist

import java.util.Timer
import java.util.TimerTask

/**
 * Polls the manifest sync service status and reports to the listener whether the
 * service finished in time or the maximum number of checks was reached.
 */
class ManifestSyncWatcher {

    interface GateResultListener {
        fun onManifestSyncServiceTimedOut(timedOut: Boolean)
    }

    private val timerPeriod = 100L
    private val timerDelay = 100L


    fun startWatching(manifestSyncServiceStatusAccessor: ManifestSyncServiceStatusAccessor, manifestSyncServiceGateResultListener: GateResultListener) {
        val timer: Timer = Timer()
        timer.scheduleAtFixedRate(TimeoutTask(manifestSyncServiceStatusAccessor, manifestSyncServiceGateResultListener, timer), timerDelay, timerPeriod)
    }

    class TimeoutTask(val accessor: ManifestSyncServiceStatusAccessor, val listener: GateResultListener, val timer: Timer) : TimerTask() {

        val maxCount = 50
        private var count = 0

        override fun run() {
            // The count is checked first, so at the 51st tick (about 5100 ms) a timeout is
            // reported even if the service has just stopped.
            if (!accessor.isRunning() || count >= maxCount) {
                if (count >= maxCount) {
                    listener.onManifestSyncServiceTimedOut(true)
                } else {
                    listener.onManifestSyncServiceTimedOut(false)
                }
                // Cancelling stops any further ticks, so the listener is called only once.
                timer.cancel()
            } else {
                count++
            }
        }
    }
}
