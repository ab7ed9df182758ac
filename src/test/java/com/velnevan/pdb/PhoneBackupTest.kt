/*
 * Checks the shared-storage backup path under Robolectric. While all-files access is denied, both
 * writing and verifying answer needsPermission, and the folder-access request opens the system
 * settings screen. Once access is allowed, state saved to Room is written as JSON under the
 * external storage root and read back. It then writes a named backup through a callback and
 * verifies one file and the latest backup in a folder. Last, it shows that the latest-backup check
 * fails once a bare array joins the folder, and that a blank path fails too.
 */
package com.velnevan.pdb

import android.app.AppOpsManager
import android.content.Context
import android.os.Environment
import android.os.Process
import android.provider.Settings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/** Job 17: backups of the Room state in the phone's shared storage. */
@RunWith(RobolectricTestRunner::class)
class PhoneBackupTest {
    private val app = AppHarness()

    @Test
    fun backupsNeedAllFilesAccessThenAreWrittenAndVerified() {
        // Registers a primary external volume so Environment.getExternalStorageDirectory points at
        // a real directory in the test sandbox.
        ShadowEnvironment.addExternalDir("primary")
        val ops = app.activity.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // Sets the MANAGE_EXTERNAL_STORAGE app-op for this app's uid and package on the shadow
        // AppOpsManager; the test flips only this switch to move between denied and granted.
        fun allFilesAccess(mode: Int) = shadowOf(ops)
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.activity.packageName, mode)
        allFilesAccess(AppOpsManager.MODE_ERRORED)
        assertTrue(JSONObject(app.bridge.writeDigiloftPhoneBackupFromRoom("b.json")).getBoolean("needsPermission"))
        assertTrue(JSONObject(app.bridge.verifyLatestPhoneBackup("Loft")).getBoolean("needsPermission"))
        app.bridge.requestDigiloftPhoneFolderAccess()
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(app.activity).nextStartedActivity.action)

        allFilesAccess(AppOpsManager.MODE_ALLOWED)
        // The backup calls read from Room, so the state is saved there first.
        app.bridge.saveStructuredStateToRoom("""{"pigeons":[{"pigeonId":"BE 9"}]}""")

        val one = JSONObject(app.bridge.writeDigiloftPhoneBackupFromRoom("b.json"))
        assertTrue(one.getBoolean("ok"))
        val file = File(Environment.getExternalStorageDirectory(), "DIGILOFT/b.json")
        assertEquals(file.absolutePath, one.getString("path"))
        assertEquals("BE 9", JSONObject(file.readText()).getJSONArray("pigeons").getJSONObject(0).getString("pigeonId"))

        // The folder name "My/Loft" ends up as My_Loft on disk, so the slash never makes a nested
        // folder; the result arrives through the named page callback.
        app.bridge.startNamedPhoneBackupFromRoom("My/Loft", "n.json", "onBackup")
        val named = JSONObject(app.callbackArg("onBackup"))
        assertTrue(named.getBoolean("ok"))
        assertTrue(File(Environment.getExternalStorageDirectory(), "My_Loft/n.json").isFile)
        assertTrue(JSONObject(app.bridge.verifyPhoneBackupFile(named.getString("path"))).getBoolean("ok"))
        assertEquals("n.json", JSONObject(app.bridge.verifyLatestPhoneBackup("My/Loft")).getString("fileName"))

        // A bare array is not a backup object, so once this file is in the folder the
        // latest-backup check reports failure.
        File(Environment.getExternalStorageDirectory(), "My_Loft/z.json").writeText("[]")
        assertFalse(JSONObject(app.bridge.verifyLatestPhoneBackup("My/Loft")).getBoolean("ok"))
        assertFalse(JSONObject(app.bridge.verifyPhoneBackupFile(" ")).getBoolean("ok"))
    }
}
