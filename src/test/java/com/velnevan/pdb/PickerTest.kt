/*
 * Shows how the system pickers the page opens are answered under Robolectric and what reaches the
 * page afterwards. A picked share file comes back as its text, and a cancel gives an empty string.
 * A picked comment-search file is named and served at a fixed asset URL. A backup is written into
 * the document the create picker returns. A folder pick sends the page a JS event naming its
 * target.
 */
package com.velnevan.pdb

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Jobs 11 to 14: the system pickers the page opens, answered as the system would. */
@RunWith(RobolectricTestRunner::class)
class PickerTest {
    private val app = AppHarness()

    @Test
    fun pickedShareFileGivesItsSnippetAndCancelGivesEmpty() {
        val snippet = """{"type":"pdb_pigeon_snippet_v1","pigeons":[{"pigeonId":"P 1"}]}"""
        app.bridge.pickDigiloftShareFile("onPick")
        // answerPicker hands back the intent the bridge launched and answers it; cacheUri exposes
        // a cached file as a content uri.
        val picker = app.answerPicker(Activity.RESULT_OK, Intent().setData(app.cacheUri("p.json", snippet)))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertEquals(snippet, app.callbackArg("onPick"))
        app.bridge.pickDigiloftShareFile("onPick2")
        // A cancelled pick still calls back, with an empty string.
        app.answerPicker(Activity.RESULT_CANCELED, null)
        assertEquals("", app.callbackArg("onPick2"))
    }

    @Test
    fun commentSearchFileIsNamedAndServed() {
        val uri = app.cacheUri("comments.pdf", "%PDF-1.4 body")
        app.bridge.pickCommentSearchFile("onFile", "pdf")
        // The "pdf" kind makes the picker ask for application/pdf.
        assertEquals("application/pdf", app.answerPicker(Activity.RESULT_OK, Intent().setData(uri)).type)
        val payload = JSONObject(app.callbackArg("onFile"))
        assertEquals(uri.toString(), payload.getString("uri"))
        assertEquals("comments.pdf", payload.getString("name"))
        // The bytes of the picked file are served at this asset-loader URL.
        assertEquals("%PDF-1.4 body", app.fetch("https://appassets.androidplatform.net/incoming/comment-search"))
        assertTrue(app.bridge.stageCommentSearchUri(uri.toString()))
        // Only the uri the picker returned can be staged; any other uri gives false.
        assertFalse(app.bridge.stageCommentSearchUri("content://elsewhere/file.xlsx"))
    }

    @Test
    fun backupIsWrittenToTheCreatedDocument() {
        val target = app.cacheUri("export.json", "")
        app.bridge.exportLatestBackupJson("mine.json", "{\"pigeons\":[]}")
        // The export waits for the create-document picker and writes the JSON into the uri it
        // returns; the name passed in becomes the picker's suggested title.
        val create = app.answerPicker(Activity.RESULT_OK, Intent().setData(target))
        assertEquals("mine.json", create.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals("{\"pigeons\":[]}", File(app.activity.cacheDir, "export.json").readText())
        assertEquals("Backup exported.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pickedFolderIsSentToThePageWithItsTarget() {
        // "music" is not a folder target, so no pick starts.
        assertFalse(app.bridge.beginPersistableFolderPick("music"))
        // The target is trimmed and lower-cased, which is why the JS below carries target "photo".
        assertTrue(app.bridge.beginPersistableFolderPick(" Photo "))
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3APigeons")
        app.answerPicker(Activity.RESULT_OK, Intent().setData(tree))
        // The chosen tree reaches the page only as JS naming the event, the target and the quoted
        // uri.
        val js = app.lastJs!!
        assertTrue(js.contains("pdb-android-tree-folder"))
        assertTrue(js.contains("target:\"photo\""))
        assertTrue(js.contains(JSONObject.quote(tree.toString())))
    }
}
