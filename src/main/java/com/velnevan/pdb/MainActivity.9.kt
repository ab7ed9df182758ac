package com.velnevan.pdb

import android.net.Uri
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private val pdbDiscoveryExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    @Volatile
    private var activityDestroyed = false
    private lateinit var webView: WebView

    /** JavaScript bridge: LAN sync requests, content URI reading, installer downloads and update progress. */
    inner class AndroidBridge {

        private var lastReportedUpdatePct = -1
        private var lastReportedUpdateLabel = ""

        private fun doLanSyncHttp(url: String, method: String, body: String?, authorization: String?): String {
            val m = method.trim().uppercase(Locale.ROOT).let { if (it == "POST") "POST" else "GET" }
            return try {
                val u = java.net.URL(url)
                val proto = u.protocol.lowercase(Locale.ROOT)
                if (proto != "http" && proto != "https") {
                    return JSONObject().apply {
                        put("ok", false)
                        put("error", "unsupported_protocol")
                    }.toString()
                }
                val conn = (u.openConnection() as java.net.HttpURLConnection).apply {
                    requestMethod = m
                    connectTimeout = 30_000
                    readTimeout = 300_000
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Content-Type", "application/json")
                    val auth = authorization?.trim()
                    if (!auth.isNullOrEmpty()) {
                        setRequestProperty("Authorization", auth)
                    }
                    useCaches = false
                    doInput = true
                    if (m == "POST") {
                        doOutput = true
                        outputStream.use { it.write((body ?: "").toByteArray(Charsets.UTF_8)) }
                    }
                }
                val code = conn.responseCode
                val stream: InputStream? = try {
                    if (code in 200..299) conn.inputStream else conn.errorStream
                } catch (_: Exception) {
                    null
                }
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                conn.disconnect()
                JSONObject().apply {
                    put("ok", true)
                    put("status", code)
                    put("body", text ?: "")
                }.toString()
            } catch (e: Exception) {
                Log.w("PDB", "lanSyncHttp", e)
                JSONObject().apply {
                    put("ok", false)
                    put("error", e.message ?: "request_failed")
                }.toString()
            }
        }

        /**
         * Blocking HTTP request for LAN sync.
         * @param authorization Full Authorization header value (e.g. `Bearer <token>`), optional.
         * @return JSON string: { "ok": true, "status": 200, "body": "..." } or { "ok": false, "error": "..." }
         */
        @JavascriptInterface
        fun lanSyncHttp(url: String, method: String, body: String?, authorization: String?): String =
            doLanSyncHttp(url, method, body, authorization)

        /**
         * Runs the same blocking HTTP as [lanSyncHttp] on a worker thread, then calls window[callbackId](resultJson)
         * on the main thread.
         */
        @JavascriptInterface
        fun lanSyncHttpAsync(
            url: String,
            method: String,
            body: String?,
            authorization: String?,
            callbackId: String
        ) {
            val cb = sanitizeBridgeCallbackId(callbackId)
            pdbDiscoveryExecutor.execute {
                val resultJson = doLanSyncHttp(url, method, body, authorization)
                if (activityDestroyed) return@execute
                runOnUiThread {
                    if (activityDestroyed) return@runOnUiThread
                    val q = JSONObject.quote(resultJson)
                    webView.evaluateJavascript(
                        "try{if(typeof window['$cb']==='function')window['$cb']($q);}catch(e){console.error(e);}",
                        null
                    )
                }
            }
        }

        /** Reads an image content URI into a base64 data URL; returns "" on failure or when the image is too large. */
        private fun readContentUriAsDataUrlBlocking(contentUriString: String?): String {
            if (contentUriString.isNullOrBlank()) return ""
            val maxBytes = 8_388_608
            return try {
                val uri = Uri.parse(contentUriString.trim())
                val rawMime = contentResolver.getType(uri)?.trim() ?: ""
                val mime = if (rawMime.startsWith("image/", true)) rawMime else "image/jpeg"
                val bytes = contentResolver.openInputStream(uri)?.use { inS ->
                    val out = ByteArrayOutputStream()
                    val buf = ByteArray(65_536)
                    var total = 0
                    while (true) {
                        val r = inS.read(buf)
                        if (r <= 0) break
                        total += r
                        if (total > maxBytes) {
                            Log.w("PDB", "readContentUriAsDataUrl: image exceeds $maxBytes bytes")
                            return@use null
                        }
                        out.write(buf, 0, r)
                    }
                    out.toByteArray()
                } ?: return ""
                "data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
            } catch (e: Exception) {
                Log.e("PDB", "readContentUriAsDataUrl", e)
                ""
            }
        }

        /** Extract Google Drive "download anyway" URL from the interstitial HTML (form fields). */
        private fun driveConfirmUrlFromHtml(html: String, currentUrl: String): String? {
            val actionMatch = Regex("""<form[^>]*action="([^"]+)"""", RegexOption.IGNORE_CASE).find(html)
            val action = actionMatch?.groupValues?.getOrNull(1)
            val fields = linkedMapOf<String, String>()
            // Inputs may list name and value in either order; parse both.
            Regex("""<input[^>]*name="([^"]+)"[^>]*value="([^"]*)"[^>]*>""", RegexOption.IGNORE_CASE)
                .findAll(html)
                .forEach { m -> fields[m.groupValues[1]] = m.groupValues[2].replace("&amp;", "&") }
            Regex("""<input[^>]*value="([^"]*)"[^>]*name="([^"]+)"[^>]*>""", RegexOption.IGNORE_CASE)
                .findAll(html)
                .forEach { m ->
                    val k = m.groupValues[2]
                    if (!fields.containsKey(k)) {
                        fields[k] = m.groupValues[1].replace("&amp;", "&")
                    }
                }
            if (!action.isNullOrBlank() && fields.isNotEmpty()) {
                val resolved = java.net.URL(java.net.URL(currentUrl), action.replace("&amp;", "&"))
                val q = fields.entries.joinToString("&") { (k, v) ->
                    URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
                }
                val sep = if (resolved.query.isNullOrBlank()) "?" else "&"
                return "$resolved$sep$q"
            }
            val id = fields["id"].orEmpty()
            var confirm = fields["confirm"].orEmpty()
            if (confirm.isBlank()) {
                confirm = Regex("""confirm=([0-9A-Za-z_-]+)""").find(html)?.groupValues?.getOrNull(1).orEmpty()
            }
            val uuid = fields["uuid"].orEmpty()
            if (id.isNotBlank() && confirm.isNotBlank()) {
                return "https://drive.usercontent.google.com/download?id=" +
                    URLEncoder.encode(id, "UTF-8") +
                    "&export=download&confirm=" + URLEncoder.encode(confirm, "UTF-8") +
                    if (uuid.isNotBlank()) "&uuid=" + URLEncoder.encode(uuid, "UTF-8") else ""
            }
            return null
        }

        private fun reportUpdateProgress(pct: Int, label: String) {
            val p = pct.coerceIn(0, 100)
            if (p == lastReportedUpdatePct && label == lastReportedUpdateLabel) return
            lastReportedUpdatePct = p
            lastReportedUpdateLabel = label
            val safe = label.replace("\\", "\\\\").replace("'", "\\'")
            val js = "try{window.pdbSetUpdateProgress&&window.pdbSetUpdateProgress($p,'$safe')}catch(e){}"
            runOnUiThread {
                try {
                    webView.evaluateJavascript(js, null)
                } catch (_: Exception) {
                }
            }
        }

        private fun reportUpdateFinished(success: Boolean, message: String) {
            val s = success
            val safe = message.replace("\\", "\\\\").replace("'", "\\'")
            val js =
                "try{window.pdbUpdateDownloadFinished&&window.pdbUpdateDownloadFinished($s,'$safe')}catch(e){}"
            runOnUiThread {
                try {
                    webView.evaluateJavascript(js, null)
                } catch (_: Exception) {
                }
            }
        }

        /** Reads the response body; [trackFile] adds 35–95% progress when Content-Length is unknown or the body is large. */
        private fun readDownloadBody(conn: HttpURLConnection, trackFile: Boolean): ByteArray {
            val total = conn.contentLengthLong
            val out = ByteArrayOutputStream()
            val buf = ByteArray(65_536)
            var sum = 0L
            conn.inputStream.use { inS ->
                while (true) {
                    val r = inS.read(buf)
                    if (r < 0) break
                    out.write(buf, 0, r)
                    sum += r
                    if (trackFile) {
                        val frac = when {
                            total > 0 -> (sum.toDouble() / total).coerceIn(0.0, 1.0)
                            else -> (sum / 8.5e7).coerceAtMost(0.92)
                        }
                        val pct = ((frac * 60).toInt() + 35).coerceIn(35, 95)
                        reportUpdateProgress(pct, "Downloading update…")
                    }
                }
            }
            return out.toByteArray()
        }

        /** Follows redirects and the Drive interstitial page; collects Set-Cookie values into a Cookie header. */
        private fun downloadHttpsBytes(startUrl: String): ByteArray {
            var current = startUrl
            var cookieHeader = ""
            repeat(6) {
                val conn = (java.net.URL(current).openConnection() as HttpURLConnection).apply {
                    instanceFollowRedirects = false
                    connectTimeout = 30_000
                    readTimeout = 300_000
                    setRequestProperty(
                        "User-Agent",
                        "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) " +
                            "Chrome/131.0.0.0 Mobile Safari/537.36"
                    )
                    setRequestProperty("Accept", "*/*")
                    if (cookieHeader.isNotBlank()) {
                        setRequestProperty("Cookie", cookieHeader)
                    }
                }
                val setCookie = conn.getHeaderField("Set-Cookie").orEmpty()
                if (setCookie.isNotBlank()) {
                    val part = setCookie.substringBefore(";")
                    cookieHeader = if (cookieHeader.isBlank()) part else "$cookieHeader; $part"
                }
                val code = conn.responseCode
                if (code in 300..399) {
                    val loc = conn.getHeaderField("Location")
                        ?: throw IllegalStateException("Redirect without a location.")
                    current = java.net.URL(java.net.URL(current), loc).toString()
                    conn.disconnect()
                    return@repeat
                }
                if (code !in 200..299) {
                    conn.disconnect()
                    throw IllegalStateException("Download HTTP $code")
                }
                val contentLength = conn.contentLengthLong
                val likelyShortJsonOrHtml = contentLength in 1..199_999
                val trackFile = !likelyShortJsonOrHtml
                if (!trackFile) {
                    reportUpdateProgress(32, "Preparing download…")
                }
                val bytes = readDownloadBody(conn, trackFile)
                conn.disconnect()
                val head = bytes.copyOfRange(0, minOf(400, bytes.size)).toString(Charsets.ISO_8859_1)
                if ("<html" in head.lowercase() || "<!DOCTYPE" in head.uppercase()) {
                    val html = bytes.toString(Charsets.UTF_8)
                    val next = driveConfirmUrlFromHtml(html, current)
                        ?: throw IllegalStateException("The installer download did not return the program file.")
                    if (next == current) {
                        throw IllegalStateException("The installer download did not return the program file.")
                    }
                    current = next
                    return@repeat
                }
                if (bytes.size < 200_000) {
                    throw IllegalStateException("Downloaded file was too small to be the installer.")
                }
                return bytes
            }
            throw IllegalStateException("The installer download did not finish.")
        }

    }
}
