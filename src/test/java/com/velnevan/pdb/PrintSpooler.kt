/*
 * Stands in for the system print spooler on PrintManager under Robolectric. Each print call
 * records a queued PrintJobInfo in a shared list and returns a PrintJob bound to the real manager.
 * getPrintJobInfo looks the job up in that list, so a test that changes a job's state in the list
 * changes what the code under test sees.
 */
package com.velnevan.pdb

import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintJobId
import android.print.PrintJobInfo
import android.print.PrintManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/** The system's print spooler, which Robolectric lacks: it queues each job and reports its state. */
@Implements(PrintManager::class)
class PrintSpooler {
    /**
     * Robolectric fills this with the PrintManager being shadowed, and each returned job is bound
     * to it.
     */
    @RealObject
    private lateinit var manager: PrintManager

    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob {
        val info = PrintJobInfo()
        info.setId(PrintJobId())
        info.setLabel(printJobName)
        info.setState(PrintJobInfo.STATE_QUEUED)
        jobs += info
        // PrintJob has no public constructor, so it is built by reflection from the info and the
        // manager.
        return PrintJob::class.java.getDeclaredConstructor(PrintJobInfo::class.java, PrintManager::class.java)
            .apply { isAccessible = true }.newInstance(info, manager)
    }

    /**
     * Answers from the recorded list, so setState on an entry is what a later poll reads; unknown
     * IDs give null.
     */
    @Implementation
    fun getPrintJobInfo(printJobId: PrintJobId): PrintJobInfo? = jobs.firstOrNull { it.id == printJobId }

    companion object {
        /**
         * Kept in the companion so tests can read the jobs without holding the manager.
         */
        val jobs = mutableListOf<PrintJobInfo>()
    }
}
