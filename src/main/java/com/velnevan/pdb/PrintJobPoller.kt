/*
 * Polls a print job once per second and destroys the activity's print WebView once the job
 * completes, fails or is cancelled, or 120 seconds pass.
 */
package com.velnevan.pdb

import android.os.Handler
import android.print.PrintJob

/** Keep WebView alive until the PrintJob finishes or times out. */
class PrintJobPoller(
    private val job: PrintJob,
    private val pollStart: Long,
    private val activity: MainActivity,
    private val pollHandler: Handler,
) : Runnable {
    override fun run() {
        val done =
            try {
                job.isCompleted || job.isFailed || job.isCancelled
            } catch (_: Exception) {
                // A status query that throws counts as not done, so polling goes on until the
                // timeout.
                false
            }
        val elapsed = System.currentTimeMillis() - pollStart
        val timedOut = elapsed > 120_000L
        if (done || timedOut) {
            activity.destroyPedigreePrintWebView()
        } else {
            // Reposts itself, so the chain stops only through the destroy branch.
            pollHandler.postDelayed(this, 1000L)
        }
    }
}
