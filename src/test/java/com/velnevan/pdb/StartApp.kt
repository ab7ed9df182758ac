/*
 * Starts the app under Robolectric and prints what it shows. It prints the title, the URL the
 * WebView loaded and the page fetched from the asset loader. It shows the splash view is visible
 * until the page calls startupReady, and that it is hidden after.
 */
package com.velnevan.pdb

import android.view.View
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app under Robolectric, the host here, and prints what it shows (README: Start). */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = AppHarness()
        val url = shadowOf(app.webView).lastLoadedUrl
        val page = app.fetch(url).orEmpty()
        // The splash is the second child of the WebView's parent.
        val splash = (app.webView.parent as ViewGroup).getChildAt(1)
        fun shown(v: View) = if (v.visibility == View.VISIBLE) "shown" else "hidden"
        println("DIGI-LOFT started: ${app.activity.title}")
        println("page loaded: $url")
        // The title is the first <title> match in the fetched page, or null if there is none.
        println("asset loader serves it from the APK: ${page.length} chars, title ${Regex("<title>(.*)</title>").find(page)?.groupValues?.get(1)}")
        println("splash: ${shown(splash)}")
        app.bridge.startupReady()
        // Hiding the splash is not immediate, so the test waits for it.
        app.waitFor { splash.visibility != View.VISIBLE }
        println("page called startupReady(); splash: ${shown(splash)}")
    }
}
