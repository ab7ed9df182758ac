/*
 * Drives the bridge's photo-folder calls against a directory that stands in for the folder the
 * user picked. It lists image files and checks the pigeon ID, slot letter and photo key taken from
 * each name or subfolder. It writes whole files and chunked files, and shows that unsafe
 * characters and backslashes are turned into safe paths. It also deletes a file and lists the
 * folder through a callback. A last test writes the auto backup JSON into the same tree.
 */
package com.velnevan.pdb

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Jobs 15 and 16: the photo folder and the auto backup folder the user picked. */
@RunWith(RobolectricTestRunner::class)
class PhotoFolderTest {
    private val app = AppHarness()
    /**
     * Lives under the app's files directory, so every test starts from a folder the test alone
     * fills.
     */
    private val dir = File(app.activity.filesDir, "picked")
    /**
     * Each bridge call gets the uri string of this FolderTree, never the plain path.
     */
    private val tree = FolderTree(dir)
    private val t = tree.uri.toString()

    /**
     * Creates any subfolder first and writes the relative path as the file's content.
     */
    private fun put(path: String) = File(dir, path).apply { parentFile!!.mkdirs(); writeText(path) }

    private fun entries(): Map<String, JSONObject> {
        val arr = JSONArray(app.bridge.listPhotoFolderTreeEntries(t))
        // Keyed by file name alone, so files with the same name in two subfolders would collapse
        // into one entry.
        return (0 until arr.length()).map { arr.getJSONObject(it) }.associateBy { it.getString("name") }
    }

    /**
     * The triple of pigeon ID, slot letter and photo key that each assertion compares.
     */
    private fun key(e: JSONObject) = listOf(e.getString("pigeonId"), e.getString("photoKind"), e.getString("photoKey"))

    @Test
    fun photosAreListedFoundWrittenAndDeleted() {
        // notes.txt is not an image, so the listing leaves it out (see the expected key set
        // below).
        put("BE-21-123.jpg"); put("BE-21-123_P.png"); put("EYE/BE-21-123_E.png"); put("WING/BE-21-123 W.webp"); put("notes.txt")
        val e = entries()
        assertEquals(setOf("BE-21-123.jpg", "BE-21-123_P.png", "BE-21-123_E.png", "BE-21-123 W.webp"), e.keys)
        // No suffix gives an empty slot letter and the main key "photo"; "_E" gives "photo2" and "
        // W" gives "photo3", so an underscore or a space can separate the slot letter.
        assertEquals(listOf("BE-21-123", "", "photo"), key(e.getValue("BE-21-123.jpg")))
        assertEquals(listOf("BE-21-123", "E", "photo2"), key(e.getValue("BE-21-123_E.png")))
        assertEquals(listOf("BE-21-123", "W", "photo3"), key(e.getValue("BE-21-123 W.webp")))
        // The lower-case ID still finds the upper-case file, so lookup ignores case.
        assertTrue(app.bridge.resolvePigeonPhotoInTree(t, "be-21-123").endsWith("BE-21-123.jpg"))

        val b64 = Base64.encodeToString(byteArrayOf(9, 8, 7), Base64.NO_WRAP)
        // The backslash works as a path separator, so the bytes land in EYE/NL 7_E.jpg.
        assertTrue(app.bridge.writePhotoFolderTreeFile(t, "EYE\\NL 7_E.jpg", b64))
        assertEquals(listOf("NL 7", "E", "photo2"), key(entries().getValue("NL 7_E.jpg")))
        assertTrue(File(dir, "EYE/NL 7_E.jpg").readBytes().contentEquals(byteArrayOf(9, 8, 7)))
        // "<" and ">" become underscores, giving NL_8_.png.
        assertTrue(app.bridge.writePhotoFolderTreeFile(t, "NL<8>.png", b64))
        assertTrue(File(dir, "NL_8_.png").isFile)
        // OTHER is not a slot folder, so the write is refused.
        assertFalse(app.bridge.writePhotoFolderTreeFile(t, "OTHER/x.jpg", b64))

        // A chunked write runs begin, then one append per chunk, then finish; the file holds 1
        // then 2 only after finish.
        assertTrue(app.bridge.beginPhotoFolderTreeFileWrite(t, "WING/NL 8_W.webp"))
        assertTrue(app.bridge.appendPhotoFolderTreeFileBase64(t, "WING/NL 8_W.webp", Base64.encodeToString(byteArrayOf(1), 0)))
        assertTrue(app.bridge.appendPhotoFolderTreeFileBase64(t, "WING/NL 8_W.webp", Base64.encodeToString(byteArrayOf(2), 0)))
        assertTrue(app.bridge.finishPhotoFolderTreeFileWrite(t, "WING/NL 8_W.webp"))
        assertTrue(File(dir, "WING/NL 8_W.webp").readBytes().contentEquals(byteArrayOf(1, 2)))
        // The session ended with the first finish, so a second finish has nothing to complete.
        assertFalse(app.bridge.finishPhotoFolderTreeFileWrite(t, "WING/NL 8_W.webp"))
        app.bridge.beginPhotoFolderTreeFileWrite(t, "x.jpg")
        // Cancel drops the session, so the finish that follows fails.
        app.bridge.cancelPhotoFolderTreeFileWrite(t, "x.jpg")
        assertFalse(app.bridge.finishPhotoFolderTreeFileWrite(t, "x.jpg"))

        assertTrue(app.bridge.deletePhotoFolderTreeFile(t, "EYE/NL 7_E.jpg"))
        assertFalse(File(dir, "EYE/NL 7_E.jpg").exists())

        app.bridge.listPhotoFolderTreeEntriesAsync(t, "onList")
        // Six files: the four starting images plus NL_8_.png and NL 8_W.webp; the deleted eye
        // photo and the cancelled x.jpg are not among them.
        assertEquals(6, JSONArray(app.callbackArg("onList")).length())
    }

    @Test
    fun photoStemsNameThePigeonAndTheSlot() {
        // Each name tests one stem rule: parentheses, a slot letter joined to digits, a name
        // ending in a letter, a copy suffix, a slot given by folder, and a hyphen separator.
        put("(BE 5)_P.jpg"); put("1234567E.jpg"); put("JOE.jpg"); put("NL 9 (2).jpg"); put("EYE/NL 10.jpg"); put("GB 3A-W.png")
        val e = entries()
        assertEquals(listOf("BE 5", "P", "photo"), key(e.getValue("(BE 5)_P.jpg")))
        // "1234567E" splits into ID and eye slot because the E follows digits, while "JOE" stays
        // whole with no slot.
        assertEquals(listOf("1234567", "E", "photo2"), key(e.getValue("1234567E.jpg")))
        assertEquals(listOf("JOE", "", "photo"), key(e.getValue("JOE.jpg")))
        // The " (2)" copy suffix is dropped from the ID.
        assertEquals(listOf("NL 9", "", "photo"), key(e.getValue("NL 9 (2).jpg")))
        // No letter in the name, but the EYE folder alone selects "photo2".
        assertEquals(listOf("NL 10", "", "photo2"), key(e.getValue("NL 10.jpg")))
        assertEquals(listOf("GB 3A", "W", "photo3"), key(e.getValue("GB 3A-W.png")))
        // "_P" maps to the main photo key, so it answers the lookup for BE 5.
        assertTrue(app.bridge.resolvePigeonPhotoInTree(t, "BE 5").endsWith("_P.jpg"))
    }

    @Test
    fun autoBackupIsWrittenIntoTheFolder() {
        // An existing auto.json is put there first to show the write replaces its contents rather
        // than adding to them.
        put("auto.json")
        assertTrue(app.bridge.writeAutoBackupJsonToTree(t, "auto.json", "{\"pigeons\":[]}"))
        assertEquals("{\"pigeons\":[]}", File(dir, "auto.json").readText())
    }
}
