/*
 * Checks that files and links shared from other apps reach the page through
 * DigiloftImportActivity. The share helper resolves each intent through the manifest filters, runs
 * the importer and returns the activity it started, or null when it refused. A staged backup is
 * served at the URL given in the share meta and can be cleared. A deep-link snippet can be taken
 * once. Wrong file types, oversized files and staged paths outside the share cache are refused.
 */
package com.velnevan.pdb

import android.content.Intent
import android.net.Uri
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Job 10: a file or link shared from another app reaches the page through DigiloftImportActivity. */
@RunWith(RobolectricTestRunner::class)
class ShareImportTest {
    /**
     * resetFileProviderPaths runs as each test instance is built.
     */
    private val context = RuntimeEnvironment.getApplication().also { resetFileProviderPaths() }

    /** Delivers [intent] as Android would: to the activity its manifest filters name. */
    private fun share(intent: Intent): Intent? {
        // Asks the package manager which activity the manifest filters pick, so the test fails if
        // the filters stop matching.
        val target = context.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        assertEquals(DigiloftImportActivity::class.java.name, target)
        val importer = Robolectric.buildActivity(DigiloftImportActivity::class.java, intent).setup().get()
        // The importer always finishes at once; a refused share starts nothing, so this returns
        // null.
        assertTrue(importer.isFinishing)
        return shadowOf(importer).nextStartedActivity
    }

    @Test
    fun sharedBackupIsStagedAndHandedToThePage() {
        val backup = """{"pigeons":[{"pigeonId":"B 1"}],"olrRaces":[]}"""
        val main = share(Intent(Intent.ACTION_SEND).setType("application/json")
            .putExtra(Intent.EXTRA_STREAM, cacheUri(context, "loft.json", backup.toByteArray())))!!
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        val app = AppHarness(main)
        // Handing over is asynchronous, so the test waits for the page event before reading the
        // meta.
        app.waitFor { app.lastJs?.contains("pdb-android-import-snippet") == true }
        val meta = JSONObject(app.bridge.takePendingShareMeta())
        assertEquals("backup", meta.getString("kind"))
        assertTrue(meta.getBoolean("pending"))
        // The staged backup is served byte for byte at the URL the meta gives.
        assertEquals(backup, app.fetch(meta.getString("url")))
        // A backup share leaves the snippet channel empty.
        assertEquals("", app.bridge.takePendingShareSnippet())
        app.bridge.clearPendingShareFile()
        assertFalse(JSONObject(app.bridge.takePendingShareMeta()).getBoolean("pending"))
    }

    @Test
    fun deepLinkSnippetIsTakenOnce() {
        val snippet = """{"type":"pdb_pigeon_snippet_v1","pigeons":[{"pigeonId":"S 1"}]}"""
        // The snippet travels URL-encoded in the snippet query parameter.
        val main = share(Intent(Intent.ACTION_VIEW, Uri.parse("digiloft://import?snippet=" + Uri.encode(snippet))))!!
        val app = AppHarness(main)
        assertEquals("snippet", JSONObject(app.bridge.takePendingShareMeta()).getString("kind"))
        assertEquals(snippet, app.bridge.takePendingShareSnippet())
        // Taking the snippet empties it, so a second take gives "".
        assertEquals("", app.bridge.takePendingShareSnippet())
    }

    @Test
    fun aFileThatIsNeitherIsRefusedWithItsToast() {
        assertNull(share(Intent(Intent.ACTION_SEND).setType("application/octet-stream")
            .putExtra(Intent.EXTRA_STREAM, cacheUri(context, "notes.bin", "hello".toByteArray()))))
        assertEquals("Not a DIGI-LOFT backup or pigeon file.", ShadowToast.getTextOfLatestToast())
        // A refused share stages nothing in the share cache.
        assertFalse(File(context.cacheDir, "incoming-share/incoming.json").exists())
    }

    @Test
    fun anOversizedShareIsRefused() {
        // 48 × 1024 × 1024 + 10 = 50,331,658 bytes of spaces, which the importer refuses as too
        // large.
        val uri = cacheUri(context, "big.json", ByteArray(48 * 1024 * 1024 + 10) { ' '.code.toByte() })
        assertNull(share(Intent(Intent.ACTION_SEND).setType("application/json").putExtra(Intent.EXTRA_STREAM, uri)))
        assertTrue(ShadowToast.getTextOfLatestToast().contains("too large"))
    }

    @Test
    fun aStagedPathOutsideTheShareCacheIsIgnored() {
        // The path points into filesDir, outside the share cache, so it is neither staged nor
        // served.
        val outside = File(context.filesDir, "secret.json").apply { writeText("{\"pigeons\":[]}") }
        val app = AppHarness(Intent(context, MainActivity::class.java)
            .putExtra(DigiloftShareIntent.EXTRA_SNIPPET_FILE, outside.absolutePath))
        assertFalse(JSONObject(app.bridge.takePendingShareMeta()).getBoolean("pending"))
        assertEquals(null, app.fetch("https://appassets.androidplatform.net/incoming/share.json"))
    }
}
