package com.velnevan.pdb

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** MainActivity started as Android starts it, with the bridge taken from its WebView as the page reaches it. */
class AppHarness(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) {
    val controller: ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity get() = controller.get()
    val webView: WebView =
        (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as WebView
    val bridge = shadowOf(webView).getJavascriptInterface("androidBridge") as MainActivity.AndroidBridge

    /** The last script the native side evaluated in the page. */
    val lastJs: String? get() = shadowOf(webView).lastEvaluatedJavascript

    /** Runs the main looper until [done] holds, while the app's executors work. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out; last script: $lastJs" }
            Thread.sleep(10)
        }
    }

    /** Waits for the page callback [callbackId] and returns the script that called it. */
    fun callbackScript(callbackId: String): String {
        waitFor { lastJs?.contains("window['$callbackId']") == true }
        return lastJs!!
    }

    fun request(url: String): WebResourceRequest = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /** What the app serves the page for [url]. */
    fun fetch(url: String): String? =
        shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request(url))?.data?.readBytes()?.toString(Charsets.UTF_8)
}
