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
    init { resetFileProviderPaths() }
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

    fun cacheUri(name: String, text: String): Uri = cacheUri(activity, name, text.toByteArray())

    /** Answers the picker the app launched last, as the system would. */
    fun answerPicker(resultCode: Int, data: Intent?): Intent {
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        shadowOf(Looper.getMainLooper()).idle()
        return started.intent
    }

    /** The value the native side passed to the page callback [callbackId]: a string's text, or the literal. */
    fun callbackArg(callbackId: String): String {
        val arg = Regex("(?:window\\['$callbackId'\\]|cb)\\((.*)\\);\\}catch", RegexOption.DOT_MATCHES_ALL)
            .find(callbackScript(callbackId))!!.groupValues[1]
        return if (arg.startsWith("\"")) org.json.JSONObject("{\"v\":$arg}").getString("v") else arg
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

/**
 * FileProvider caches its cache-dir root in a static map, which outlives the per-test data dirs
 * of Robolectric's shared sandbox; one app process has one cache dir.
 */
fun resetFileProviderPaths() {
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        .get(null) as MutableMap<*, *>).clear()
}

/** A content URI of the app's FileProvider for a cache file holding [bytes]. */
fun cacheUri(context: android.content.Context, name: String, bytes: ByteArray): Uri {
    val file = java.io.File(context.cacheDir, name).apply { writeBytes(bytes) }
    return androidx.core.content.FileProvider.getUriForFile(context, "com.velnevan.pdb.fileprovider", file)
}
