/*
 * Schedules the print runnable 600 ms after a real page finishes loading, skipping blank pages and
 * skipping loads once the shared printed flag is set.
 */
package com.velnevan.pdb

import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.Locale
import kotlin.jvm.internal.Ref

/** Start native print after the page load finishes. */
class PrintPageFinishedClient(
    private val printed: Ref.BooleanRef,
    private val printWebView: WebView,
    private val beginPrint: Runnable,
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        val u = (url ?: "").lowercase(Locale.ROOT)
        // Empty and about:blank loads, compared case-insensitively, never trigger printing.
        if (u == "about:blank" || u.isBlank()) return
        // Once the flag is true, later loads schedule nothing.
        if (printed.element) return
        printWebView.postDelayed(beginPrint, 600)
    }
}
