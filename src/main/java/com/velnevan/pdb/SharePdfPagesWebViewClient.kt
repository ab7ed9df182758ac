/*
 * Sequences page-by-page PDF rendering. After each real page load it waits 700 ms, draws page
 * index + 1 into doc, then hands control back to renderSharePdfPages for the following part.
 */
package com.velnevan.pdb

import android.graphics.pdf.PdfDocument
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient

internal class SharePdfPagesWebViewClient(
    private val webView: WebView,
    private val activity: MainActivity,
    private val doc: PdfDocument,
    private val index: Int,
    private val parts: List<String>,
    private val safeStem: String,
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        val loaded = url.orEmpty().lowercase()
        // Loads of about:blank or an empty URL do not advance the index.
        if (loaded == "about:blank" || loaded.isBlank()) return
        webView.postDelayed({
            val nextIndex = index + 1
            try {
                activity.drawWebViewPdfPage(doc, webView, nextIndex)
            } catch (e: Exception) {
                Log.e("PDB", "shareWebViewPdf page", e)
            }
            // This still runs when drawing fails, so the sequence moves on instead of stalling.
            activity.renderSharePdfPages(webView, parts, nextIndex, doc, safeStem)
        }, 700)
    }
}
