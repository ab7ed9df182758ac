/*
 * Checks the update download as far as it can run without network access. URLs that are not https
 * or not on the allowed host are refused. A missing install permission sends the user to the
 * unknown-sources settings screen. With permission, the download starts and its failure reaches
 * the page. Opening an external URL starts a plain view intent.
 */
package com.velnevan.pdb

import android.content.Intent
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 27: the update download, as far as it runs here (its hosts are out of reach). */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = AppHarness()

    @Test
    fun updateChecksItsUrlAndPermissionThenReportsTheDownload() {
        // Plain http is refused even for the allowed host.
        assertEquals("bad-url", app.bridge.downloadAndInstallApk("http://drive.google.com/x", "a", ""))
        assertEquals("bad-url", app.bridge.downloadAndInstallApk("https://elsewhere.example/x.apk", "a", ""))
        // The URL passes, but without install permission the bridge stops and opens the settings
        // screen.
        assertEquals("need-permission", app.bridge.downloadAndInstallApk("https://drive.google.com/uc?id=1", "a", ""))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app.activity).nextStartedActivity.action)

        shadowOf(app.activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals("started", app.bridge.downloadAndInstallApk("https://drive.google.com/uc?id=1", "DIGI/LOFT", "00"))
        // The host cannot be reached here, so the page is told the download finished with false.
        app.waitFor { app.lastJs?.contains("pdbUpdateDownloadFinished(false,") == true }
    }

    @Test
    fun externalUrlOpensTheInstallerOrViewer() {
        app.bridge.openExternalUrl("https://drive.google.com/drive/folders/abc")
        val view = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://drive.google.com/drive/folders/abc", view.dataString)
    }
}
