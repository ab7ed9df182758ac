package com.velnevan.pdb

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Jobs 8, 9, 18, 19, 20 and 28: what the page keeps in files and preferences, and what it reads back. */
@RunWith(RobolectricTestRunner::class)
class BridgeStorageTest {
    private val app by lazy { AppHarness() }
    private val ctx get() = app.activity
    private fun prefs(name: String) = ctx.getSharedPreferences(name, Context.MODE_PRIVATE)

    @Test
    fun keyValueStoreWritesFilesAndMirrorsTrialAndLayoutKeys() {
        val b = app.bridge
        assertTrue(b.writePersistent(" my key!", "v1"))
        assertEquals("v1", File(ctx.filesDir, "pdb_kv_my_key_.txt").readText())
        assertEquals("v1", b.readPersistent(" my key!"))

        assertTrue(b.writePersistent("pdb_free_trial_v1", "day 3"))
        assertTrue(b.removePersistent("pdb_free_trial_v1"))
        assertFalse(File(ctx.filesDir, "pdb_kv_pdb_free_trial_v1.txt").exists())
        assertEquals("day 3", b.readPersistent("pdb_free_trial_v1"))

        prefs("pdb_ui_layout").edit().putString("pdb_pedigree_templates_v1", "[tpl]").commit()
        assertTrue(b.writePersistent("pdb_table_cols_main", "a,b"))
        assertEquals("a,b", prefs("pdb_ui_layout").getString("pdb_table_cols_main", null))
        assertFalse(prefs("pdb_ui_layout").contains("pdb_pedigree_templates_v1"))
        assertEquals("[tpl]", prefs("pdb_pedigree_templates").getString("pdb_pedigree_templates_v1", null))
        assertEquals("[tpl]", b.readPersistent("pdb_pedigree_templates_v1"))
        assertEquals("", b.readPersistent("unknown"))
    }

    @Test
    fun sharedPigeonImportsAreReadBack() {
        assertTrue(app.bridge.writeSharedPigeonImportsJson("""[{"pigeonId":"S 1"}]"""))
        assertEquals("""[{"pigeonId":"S 1"}]""", app.bridge.readSharedPigeonImportsJson())
    }

    @Test
    fun preSyncSnapshotGoesUnderFilesDirWithASafeName() {
        val r = JSONObject(app.bridge.writePreSyncBackupJsonInternal("a/b?.json", "{\"x\":1}"))
        assertTrue(r.getBoolean("ok"))
        assertEquals("{\"x\":1}", File(ctx.filesDir, "presync-backups/a_b_.json").readText())
        assertFalse(JSONObject(app.bridge.writePreSyncBackupJsonInternal("n", null)).getBoolean("ok"))
    }

    @Test
    fun imageIsReadAsDataUrlUpTo8MiB() {
        val uri = cacheUri(ctx, "bird.png", byteArrayOf(1, 2, 3)).toString()
        val png = File(ctx.cacheDir, "bird.png")
        val expected = "data:image/png;base64," + Base64.encodeToString(byteArrayOf(1, 2, 3), Base64.NO_WRAP)
        assertEquals(expected, app.bridge.readContentUriAsDataUrl(uri))
        app.bridge.readContentUriAsDataUrlAsync(uri, "img")
        assertEquals(expected, app.callbackArg("img"))
        png.writeBytes(ByteArray(8 * 1024 * 1024 + 1))
        assertEquals("", app.bridge.readContentUriAsDataUrl(uri))
    }

    @Test
    fun crashIsLoggedNewestTenKeptAndShared() {
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        val dir = File(app.activity.filesDir, "crash-logs").apply { mkdirs() }
        repeat(12) { i -> File(dir, "crash_old_$i.log").apply { writeText("old"); setLastModified(1_000_000L * (i + 1)) } }
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        assertEquals(10, dir.listFiles()!!.size)
        assertFalse(File(dir, "crash_old_0.log").exists())
        val log = JSONObject(app.bridge.readLatestCrashLog())
        assertTrue(log.getBoolean("ok"))
        assertTrue(log.getString("preview").contains("boom"))
        assertTrue(app.bridge.shareLatestCrashLog())
        app.waitFor { true }
        val chooser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("boom"))
    }

    @Test
    fun deviceIdIsAndroidIdUnlessShortOrKnownBad() {
        val cr = app.activity.contentResolver
        Settings.Secure.putString(cr, Settings.Secure.ANDROID_ID, "0123abcd9f")
        assertEquals("and:0123abcd9f", app.bridge.getAndroidDeviceId())
        Settings.Secure.putString(cr, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        assertEquals("", app.bridge.getAndroidDeviceId())
        Settings.Secure.putString(cr, Settings.Secure.ANDROID_ID, "abc")
        assertEquals("", app.bridge.getAndroidDeviceId())
    }
}
