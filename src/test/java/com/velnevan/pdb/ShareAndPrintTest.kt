/*
 * Covers sharing and printing through the bridge. Share calls end in a system chooser, and the
 * helper unwraps the intent inside it to check the shared file, text and subject. A dialog check
 * shows the generations prompt answers its callback. A print test loads HTML into a print WebView
 * and finishes the page. It then reads the queued job from PrintSpooler and moves that job to
 * completed so the view can be released. The last test shows PDF sharing loading the first page
 * chunk.
 */
package com.velnevan.pdb

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.print.PrintJobInfo
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Jobs 21 and 22: sharing to WhatsApp or any app, and pedigrees printed or shared as PDF. */
@RunWith(RobolectricTestRunner::class)
class ShareAndPrintTest {
    private val app = AppHarness()

    /**
     * Lets 300 ms of posted main-thread work run before reading the started activity, then unwraps
     * the intent inside the chooser.
     */
    private fun chosen(): Intent {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val chooser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun snippetFileAndTextGoToTheShareChooser() {
        // "My/Birds.JSON" becomes My_Birds.json: the slash turns into an underscore and the
        // extension is lower-cased. The file goes into the cache and is shared through the
        // FileProvider cache path.
        assertTrue(app.bridge.sharePigeonSnippetFileToWhatsApp("Birds", "{\"pigeons\":[]}", "My/Birds.JSON"))
        val file = chosen()
        @Suppress("DEPRECATION")
        val stream = file.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.velnevan.pdb.fileprovider/cache/My_Birds.json", stream.toString())
        assertEquals("{\"pigeons\":[]}", File(app.activity.cacheDir, "My_Birds.json").readText())

        // A blank title falls back to the subject "DIGI-LOFT pigeon".
        assertTrue(app.bridge.shareTextToWhatsApp(" ", "BE 1 - Blue"))
        val text = chosen()
        assertEquals("BE 1 - Blue", text.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("DIGI-LOFT pigeon", text.getStringExtra(Intent.EXTRA_SUBJECT))
        // A null title on a text snippet falls back to "DIGI-LOFT snippet".
        assertTrue(app.bridge.shareTextSnippet(null, "x"))
        assertEquals("DIGI-LOFT snippet", chosen().getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun generationsDialogAnswersTheCallback() {
        app.bridge.promptShareAncestorGenerations("onGen")
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // Pressing the positive button without changing anything answers "2".
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        assertEquals("2", app.callbackArg("onGen"))
    }

    /**
     * The print WebView is taken to be the last child added to the content view.
     */
    private fun printWebView() = app.activity.findViewById<ViewGroup>(android.R.id.content).let { it.getChildAt(it.childCount - 1) as WebView }

    @Test
    @Config(shadows = [PrintSpooler::class])
    fun pedigreeDocumentIsPrintedAndThePrintViewReleasedWhenTheJobEnds() {
        assertTrue(app.bridge.exportPedigreePdfDocument("Loft A/1.pdf", "<html><body>Pedigree</body></html>"))
        val print = printWebView()
        assertEquals("<html><body>Pedigree</body></html>", shadowOf(print).lastLoadDataWithBaseURL.data)
        // Print starts only after the page reports finished, and after a short delay, hence the
        // 400 ms idle.
        shadowOf(print).webViewClient.onPageFinished(print, "about:blank")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        val job = PrintSpooler.jobs.single()
        // The label is "DIGI-LOFT — " plus the name without ".pdf", with the slash turned into an
        // underscore.
        assertEquals("DIGI-LOFT — Loft A_1", job.label)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // While the job is still queued, the print view is kept alive even 3 s later.
        assertFalse(shadowOf(print).wasDestroyCalled())
        // Completing the job in the spooler list is what the next status poll sees, and the view
        // is then destroyed.
        job.setState(PrintJobInfo.STATE_COMPLETED)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(shadowOf(print).wasDestroyCalled())
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        // Printing the current page uses the same label rule, giving "DIGI-LOFT — Page".
        assertTrue(app.bridge.exportPedigreePdf("Page.pdf"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("DIGI-LOFT — Page", PrintSpooler.jobs.last().label)
    }

    /** Robolectric has no native PdfDocument, so this stops where the first page would be drawn. */
    @Test
    fun pedigreeToShareIsSplitIntoPagesAndLoadedInTurn() {
        // The HTML is split at each PDB_PAGE marker; the first chunk loaded is the text before the
        // first marker.
        assertTrue(app.bridge.shareHtmlPdf("Ped", "<p>one</p><!--PDB_PAGE--> <!--PDB_PAGE--><p>two</p>"))
        val view = printWebView()
        shadowOf(view).webViewClient.onPageFinished(view, "about:blank")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals("<p>one</p>", shadowOf(view).lastLoadDataWithBaseURL.data)
    }
}
