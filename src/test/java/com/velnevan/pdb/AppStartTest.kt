package com.velnevan.pdb

import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherStartLoadsThePageFromTheApkAndStartupReadyHidesTheSplash() {
        val app = AppHarness()
        val url = "https://appassets.androidplatform.net/assets/www/app.html?v=18.287"
        assertEquals(url, shadowOf(app.webView).lastLoadedUrl)
        assertTrue(app.fetch(url)!!.contains("androidBridge"))
        val splash = (app.webView.parent as ViewGroup).getChildAt(1)
        assertEquals(View.VISIBLE, splash.visibility)
        app.bridge.startupReady()
        app.waitFor { splash.visibility == View.GONE }
    }
}
