package com.velnevan.pdb

import android.Manifest
import android.content.ContentValues
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.print.PrintManager
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.webkit.WebView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /** Gallery file name stem set from the page before the in-app camera opens. */
    @Volatile
    private var pendingCameraGalleryDisplayName: String? = null

    private lateinit var webView: WebView
    /** Host for Bluetooth PDB sync. */
    private var bluetoothPdbSyncHost: BluetoothPdbSyncHost? = null

    /** JavaScript bridge exposed to the web page. */
    inner class AndroidBridge {

        /** Checks that a backup file exists, is not empty and starts like a JSON object. */
        private fun backupFileLooksValid(f: File): org.json.JSONObject {
            if (!f.exists() || !f.isFile) {
                return org.json.JSONObject()
                    .put("ok", false)
                    .put("error", "Backup file was not found.")
            }
            val size = f.length()
            // "{}" is the smallest JSON object, so anything under 2 bytes cannot be a backup.
            if (size < 2L) {
                return org.json.JSONObject()
                    .put("ok", false)
                    .put("error", "Backup file is empty.")
                    .put("path", f.absolutePath)
                    .put("size", size)
            }
            // Only the first 64 bytes are read. A multi-byte character cut at the end decodes to a
            // replacement character, which does not matter because only the first non-blank
            // character is checked.
            val head = try {
                f.inputStream().use { inp ->
                    val buf = ByteArray(64)
                    val n = inp.read(buf)
                    if (n <= 0) "" else String(buf, 0, n, Charsets.UTF_8)
                }
            } catch (e: Exception) {
                return org.json.JSONObject()
                    .put("ok", false)
                    .put("error", e.message ?: "Could not read the backup file.")
            }
            // This only checks the opening brace. A truncated or otherwise broken JSON body still
            // passes.
            if (!head.trimStart().startsWith("{")) {
                return org.json.JSONObject()
                    .put("ok", false)
                    .put("error", "Backup file is not a DIGI-LOFT JSON backup.")
                    .put("path", f.absolutePath)
                    .put("size", size)
            }
            return org.json.JSONObject()
                .put("ok", true)
                .put("path", f.absolutePath)
                .put("fileName", f.name)
                .put("size", size)
        }

        @android.webkit.JavascriptInterface
        fun verifyPhoneBackupFile(path: String?): String {
            // Surrounding whitespace is dropped, so a blank path gets the same reply as a missing
            // one.
            val p = path?.trim().orEmpty()
            if (p.isEmpty()) {
                return org.json.JSONObject().put("ok", false).put("error", "No backup file path.").toString()
            }
            return try {
                backupFileLooksValid(File(p)).toString()
            } catch (e: Exception) {
                org.json.JSONObject()
                    .put("ok", false)
                    .put("error", e.message ?: "verify_failed")
                    .toString()
            }
        }

        /** Finds and validates the newest JSON backup in the named phone backup folder. */
        @android.webkit.JavascriptInterface
        fun verifyLatestPhoneBackup(folderName: String?): String {
            // Without storage access the page gets "needsPermission" so it can ask for it, rather
            // than a misleading "not found".
            if (!canWriteDigiloftPhoneFolder()) {
                return org.json.JSONObject()
                    .put("ok", false)
                    .put("needsPermission", true)
                    .put("error", "needs_permission")
                    .toString()
            }
            return try {
                val dir = File(Environment.getExternalStorageDirectory(), safePhoneBackupFolderName(folderName))
                if (!dir.isDirectory) {
                    return org.json.JSONObject().put("ok", false)
                        .put("error", "The Digiloft backup folder was not found on this phone.").toString()
                }
                // listFiles returns null when the folder cannot be read, which ends in the "no
                // backup file" reply. The newest file is picked by modification time, not by name.
                val latest = dir.listFiles { f ->
                    f.isFile && f.name.endsWith(".json", ignoreCase = true)
                }?.maxByOrNull { it.lastModified() }
                if (latest == null) {
                    return org.json.JSONObject().put("ok", false)
                        .put("error", "No backup file was found in the Digiloft backup folder.").toString()
                }
                backupFileLooksValid(latest).toString()
            } catch (e: Exception) {
                org.json.JSONObject().put("ok", false).put("error", e.message ?: "verify_failed").toString()
            }
        }

        /** Pre-sync snapshots under app-internal storage. */
        @android.webkit.JavascriptInterface
        fun writePreSyncBackupJsonInternal(fileName: String?, json: String?): String {
            // Only null is rejected. An empty string is written as an empty file.
            if (json == null) return org.json.JSONObject().put("ok", false).put("error", "empty_json").toString()
            return try {
                // Reserved characters, control characters, slash and backslash become underscores,
                // so the name stays one path segment. For example, "a/b?.json" becomes
                // "a_b_.json". The 180-character cut is applied last.
                val base = (fileName ?: "PRESYNC.json").trim()
                    .replace(Regex("[<>:\"/\\\\|?*\\u0000-\\u001f]"), "_")
                    .ifBlank { "PRESYNC.json" }
                    .take(180)
                val dir = File(filesDir, "presync-backups")
                if (!dir.exists()) dir.mkdirs()
                val out = File(dir, base)
                // Any earlier snapshot with the same name is overwritten.
                out.writeText(json, Charsets.UTF_8)
                org.json.JSONObject()
                    .put("ok", true)
                    .put("path", out.absolutePath)
                    .put("fileName", base)
                    .toString()
            } catch (e: Exception) {
                org.json.JSONObject()
                    .put("ok", false)
                    .put("error", e.message ?: "write_failed")
                    .toString()
            }
        }

        @android.webkit.JavascriptInterface
        fun bluetoothSyncHostStart(json: String): String {
            // On Android 12 and later both runtime permissions are required. The request is posted
            // to the UI thread and this call returns at once, so the page must call again once
            // access is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val hasConnect = ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.BLUETOOTH_CONNECT,
                ) == PackageManager.PERMISSION_GRANTED
                val hasAdvertise = ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                ) == PackageManager.PERMISSION_GRANTED
                if (!hasConnect || !hasAdvertise) {
                    runOnUiThread {
                        ActivityCompat.requestPermissions(
                            this@MainActivity,
                            arrayOf(
                                Manifest.permission.BLUETOOTH_CONNECT,
                                Manifest.permission.BLUETOOTH_ADVERTISE,
                            ),
                            4701,
                        )
                    }
                    return "{\"ok\":false,\"error\":\"grant_bluetooth_permissions_and_retry\"}"
                }
            }
            val host = bluetoothPdbSyncHost
                ?: return "{\"ok\":false,\"error\":\"bluetooth_host_unready\"}"
            // Bridge calls arrive off the UI thread, so start runs on the UI thread and this
            // thread waits for its reply. Exceptions are turned into a JSON error so the latch is
            // still released.
            val holder = arrayOf("")
            val latch = CountDownLatch(1)
            runOnUiThread {
                try {
                    holder[0] = host.start(json)
                } catch (e: Exception) {
                    holder[0] = JSONObject()
                        .put("ok", false)
                        .put("error", e.message ?: "start_failed")
                        .toString()
                }
                latch.countDown()
            }
            // If start takes longer than 25 seconds, the initial empty string is returned instead
            // of JSON.
            latch.await(25, TimeUnit.SECONDS)
            return holder[0]
        }

        @android.webkit.JavascriptInterface
        fun bluetoothSyncHostStop(): String {
            // The reply does not wait for the stop to run, so "ok" only means the request was
            // posted.
            runOnUiThread { bluetoothPdbSyncHost?.stop() }
            return "{\"ok\":true}"
        }

        /**
         * Stores the sanitized base file name (without extension) for the next in-app camera capture.
         */
        @android.webkit.JavascriptInterface
        fun setPendingCameraGalleryFileName(nameStem: String?) {
            // A name the sanitizer rejects clears any pending name. @Volatile makes this
            // bridge-thread write visible to other threads.
            pendingCameraGalleryDisplayName = sanitizePigeonIdForGalleryFileName(nameStem)
        }

        /**
         * Decodes a `data:image/...;base64,...` URL and stores it in the public phone gallery/photos
         * (`Pictures/PigeonDB`) under `nameStem.jpg|png|webp`. Returns true only if MediaStore writing succeeded.
         */
        @android.webkit.JavascriptInterface
        fun saveDataUrlImageToGallery(nameStem: String?, dataUrl: String?): Boolean {
            val stem = sanitizePigeonIdForGalleryFileName(nameStem) ?: return false
            val raw = dataUrl?.trim().orEmpty()
            if (raw.isBlank()) return false
            try {
                // DOT_MATCHES_ALL and Base64.DEFAULT let the payload contain line breaks.
                // Malformed base64 throws and ends in the outer catch, which returns false.
                val m = Regex("^data:([^;]+);base64,(.+)$", RegexOption.DOT_MATCHES_ALL).find(raw)
                val mime = m?.groupValues?.getOrNull(1)?.lowercase()?.trim().orEmpty()
                val b64 = m?.groupValues?.getOrNull(2)?.trim().orEmpty()
                if (b64.isBlank()) return false
                val bytes = Base64.decode(b64, Base64.DEFAULT)
                // Any MIME type other than png or webp is stored as JPEG, whatever the bytes are.
                val ext = when {
                    mime.contains("png") -> "png"
                    mime.contains("webp") -> "webp"
                    else -> "jpg"
                }
                val mimeOut = when (ext) {
                    "png" -> "image/png"
                    "webp" -> "image/webp"
                    else -> "image/jpeg"
                }
                val cv = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, "$stem.$ext")
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeOut)
                    // RELATIVE_PATH exists only from Android 10. Older versions use the
                    // collection's default folder.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/PigeonDB")
                    }
                }
                val cr = contentResolver
                val uri =
                    cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv) ?: return false
                // The row is inserted before the bytes are written, so a failed write deletes it
                // again. This keeps an empty image out of the gallery.
                return try {
                    cr.openOutputStream(uri)?.use { out -> out.write(bytes) } ?: return false
                    true
                } catch (e: Exception) {
                    try {
                        cr.delete(uri, null, null)
                    } catch (_: Exception) {
                    }
                    false
                }
            } catch (e: Exception) {
                Log.e("PDB", "saveDataUrlImageToGallery", e)
                return false
            }
        }

        @android.webkit.JavascriptInterface
        fun exportPedigreePdf(defaultFileName: String?): Boolean {
            val baseRaw = (defaultFileName ?: "pedigree.pdf").trim()
            val base = baseRaw.removeSuffix(".pdf")
            // ".pdf" is removed before cleaning, and the 120-character cut comes last. For
            // example, "Loft A/1.pdf" becomes "Loft A_1".
            val safe = base.replace(Regex("[^a-zA-Z0-9._\\-\\s]"), "_").ifBlank { "pedigree" }.take(120)
            return try {
                runOnUiThread {
                    try {
                        val pm = getSystemService(PRINT_SERVICE) as PrintManager
                        val docAdapter = webView.createPrintDocumentAdapter(safe)
                        pm.print("DIGI-LOFT — $safe", docAdapter, null)
                    } catch (e: Exception) {
                        Log.e("PDB", "exportPedigreePdf ui", e)
                        Toast.makeText(
                            this@MainActivity,
                            "Could not open PDF export.",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
                // True only means the print dialog was queued. Failures on the UI thread show a
                // toast and never reach this return value.
                true
            } catch (e: Exception) {
                Log.e("PDB", "exportPedigreePdf", e)
                false
            }
        }

        @android.webkit.JavascriptInterface
        fun exportPedigreePdfDocument(defaultFileName: String?, htmlDocument: String?): Boolean {
            return printHtmlDocumentFromJs(defaultFileName, htmlDocument, false, false)
        }

        /** Same as [exportPedigreePdfDocument] but shares the PDF. */
        @android.webkit.JavascriptInterface
        fun shareHtmlPdf(defaultFileName: String?, htmlDocument: String?): Boolean {
            return printHtmlDocumentFromJs(defaultFileName, htmlDocument, false, true)
        }

        /** Same as [exportPedigreePdfDocument] but forces landscape orientation. */
        @android.webkit.JavascriptInterface
        fun exportPedigreePdfDocumentLandscape(defaultFileName: String?, htmlDocument: String?): Boolean {
            return printHtmlDocumentFromJs(defaultFileName, htmlDocument, true, false)
        }
    }

    private data class ProbeResult(val host: String, val hit: Boolean, val reason: String)

    private companion object {
        @Volatile
        var webViewRendererGoneSessionCount: Int = 0
    }
}
