package com.velnevan.pdb

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStreamWriter
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

// This file shows part 8 of 12 of MainActivity, the bridge that the web page calls for
// photo folder writes, crash log reading and sharing through WhatsApp or the share sheet.
// Members used here but declared in other parts:
//   private fun readLatestCrashLogFile(): File?
//   private fun sanitizeBridgeCallbackId(raw: String): String
//   private fun whatsAppPackageNames(): List<String>
//   private fun launchWhatsAppOrShareChooser(intent: Intent, chooserTitle: String): Boolean
//   private fun runShareFromBridge(launcher: () -> Boolean): Boolean
//   private fun photoFolderWriteKey(treeUriString: String, fileName: String): String
//   private fun sanitizePhotoTreeRelPath(fileName: String): Pair<String, String>?
//   private fun sanitizePhotoTreeFileName(fileName: String): String?
//   private fun photoTreeDir(root: DocumentFile, sub: String): DocumentFile?
//   private fun writePhotoFolderTreeBytes(treeUriString: String, relName: String, bytes: ByteArray): Boolean
//   private fun readContentUriAsDataUrlBlocking(contentUriString: String?): String
class MainActivity : AppCompatActivity() {

    companion object {
        private const val SHARE_LAUNCH_DELAY_MS = 120L
    }

    private lateinit var webView: WebView
    /**
     * Shared with the async content reads below. One thread keeps them from running in parallel.
     */
    private val pdbPhotoExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /** Incoming photo folder file buffers, keyed by photoFolderWriteKey. */
    private val photoFolderWriteBuffers = ConcurrentHashMap<String, ByteArrayOutputStream>()

    /**
     * These methods are called from the page's JavaScript off the UI thread, so any WebView or
     * dialog work is posted with runOnUiThread.
     */
    inner class AndroidBridge {
        /** Writes the bytes buffered for [fileName] into the folder tree and drops the buffer. */
        @JavascriptInterface
        fun finishPhotoFolderTreeFileWrite(treeUriString: String?, fileName: String?): Boolean {
            // Both the tree and the name must be non-blank, and the name must survive sanitizing,
            // or no buffer is looked up.
            if (treeUriString.isNullOrBlank()) return false
            val fn = fileName ?: return false
            if (fn.isBlank()) return false
            val safeName = sanitizePhotoTreeFileName(fn) ?: return false
            val key = photoFolderWriteKey(treeUriString, safeName)
            // remove() takes the buffer and drops it in one step, so it is gone even if the write
            // below fails. A second finish, or one after cancel, finds nothing and returns false.
            val bos = photoFolderWriteBuffers.remove(key) ?: return false
            val bytes = bos.toByteArray()
            return writePhotoFolderTreeBytes(treeUriString, safeName, bytes)
        }

        /** Removes a partial incoming buffer without writing. */
        @JavascriptInterface
        fun cancelPhotoFolderTreeFileWrite(treeUriString: String?, fileName: String?) {
            if (treeUriString.isNullOrBlank()) return
            val fn = fileName ?: return
            if (fn.isBlank()) return
            val safeName = sanitizePhotoTreeFileName(fn) ?: return
            // Cancelling a name with no buffer does nothing.
            photoFolderWriteBuffers.remove(photoFolderWriteKey(treeUriString, safeName))
        }

        /** Deletes one file under the picked folder tree URI; a missing folder or file counts as done. */
        @JavascriptInterface
        fun deletePhotoFolderTreeFile(treeUriString: String?, fileName: String?): Boolean {
            if (treeUriString.isNullOrBlank()) return false
            val fn = fileName ?: return false
            if (fn.isBlank()) return false
            val rel = sanitizePhotoTreeRelPath(fn) ?: return false
            return try {
                val treeUri = Uri.parse(treeUriString.trim())
                val root = DocumentFile.fromTreeUri(this@MainActivity, treeUri) ?: return false
                // A missing subfolder or file means there is nothing to delete, so it counts as
                // success. Only a tree that cannot be opened, or an exception, gives false.
                val parent = photoTreeDir(root, rel.first) ?: return true
                val f = parent.findFile(rel.second) ?: return true
                f.delete()
            } catch (e: Exception) {
                Log.e("PDB", "deletePhotoFolderTreeFile", e)
                false
            }
        }

        /** Reads a `content://` URI and returns it as a data URL, blocking the caller. */
        @JavascriptInterface
        fun readContentUriAsDataUrl(contentUriString: String?): String {
            // This blocks the calling bridge thread until the whole content has been read.
            return readContentUriAsDataUrlBlocking(contentUriString)
        }

        /**
         * Same payload as [readContentUriAsDataUrl], but reads on the photo executor and invokes
         * `window[callbackId](result)` on the UI thread.
         */
        @JavascriptInterface
        fun readContentUriAsDataUrlAsync(contentUriString: String?, callbackId: String) {
            // The id is put inside a JavaScript string below, so only the sanitized form is used.
            val safeId = sanitizeBridgeCallbackId(callbackId)
            val uri = contentUriString
            val runner = Runnable {
                val url = readContentUriAsDataUrlBlocking(uri)
                runOnUiThread {
                    // quote() makes a JSON string literal that is also valid JavaScript, so quotes
                    // and newlines in the data URL cannot break the injected script.
                    val q = JSONObject.quote(url)
                    webView.evaluateJavascript(
                        "try{if(typeof window['$safeId']==='function')window['$safeId']($q);}catch(e){console.error(e);}",
                        null
                    )
                }
            }
            // A single-thread executor runs these reads one at a time, in the order they were
            // asked for.
            pdbPhotoExecutor.execute(runner)
        }

        @JavascriptInterface
        fun readLatestCrashLog(): String {
            return try {
                val f = readLatestCrashLogFile()
                // A null, missing or non-regular file gives the same not_found result.
                if (f == null || !f.exists() || !f.isFile) {
                    return JSONObject()
                        .put("ok", false)
                        .put("error", "not_found")
                        .toString()
                }
                // An unreadable file still reports ok with an empty preview.
                val txt = try {
                    f.readText(Charsets.UTF_8)
                } catch (_: Exception) {
                    ""
                }
                JSONObject()
                    .put("ok", true)
                    .put("path", f.absolutePath)
                    .put("time", Date(f.lastModified()).toString())
                    .put("preview", if (txt.length > 1800) txt.substring(0, 1800) + "\n...(truncated)" else txt)
                    .toString()
            } catch (e: Exception) {
                // Unexpected failures report the exception message, or "read_failed" when there is
                // none.
                JSONObject()
                    .put("ok", false)
                    .put("error", e.message ?: "read_failed")
                    .toString()
            }
        }

        @JavascriptInterface
        fun shareLatestCrashLog(): Boolean {
            return try {
                val f = readLatestCrashLogFile() ?: return false
                val text = f.readText(Charsets.UTF_8)
                runOnUiThread {
                    try {
                        val intent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_SUBJECT, "DIGI-LOFT crash log")
                            putExtra(Intent.EXTRA_TEXT, text)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        startActivity(Intent.createChooser(intent, "Share crash log"))
                    } catch (e: Exception) {
                        Log.e("PDB", "shareLatestCrashLog ui", e)
                        Toast.makeText(
                            this@MainActivity,
                            "Could not open share sheet.",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
                // true only means the share was posted to the UI thread. A failure to open the
                // chooser shows a toast and does not change this result.
                true
            } catch (e: Exception) {
                Log.e("PDB", "shareLatestCrashLog", e)
                false
            }
        }

        /**
         * Asks for the number of ancestor generations, then invokes `window[callbackId]` with the
         * entered text (`null` = cancel or failure).
         */
        @JavascriptInterface
        fun promptShareAncestorGenerations(callbackId: String?) {
            // With no callback id, no dialog is shown and nothing is ever called back.
            if (callbackId.isNullOrBlank()) return
            val cb = sanitizeBridgeCallbackId(callbackId)
            runOnUiThread {
                try {
                    val input = EditText(this@MainActivity).apply {
                        inputType = InputType.TYPE_CLASS_NUMBER
                        setText("2")
                        // Puts the caret after the default "2".
                        setSelection(text?.length ?: 0)
                        // 14 dp in pixels; at density 3.0 this is 42 px.
                        val pad = (14 * resources.displayMetrics.density).toInt()
                        setPadding(pad, pad, pad, pad)
                    }
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("Share via WhatsApp")
                        .setMessage("How many ancestor generations to include?\n0 = this pigeon only\n1 = parents\n2 = grandparents (up to 15)")
                        .setView(input)
                        .setPositiveButton("Share") { _, _ ->
                            val gen = input.text?.toString()?.trim().orEmpty()
                            val q = JSONObject.quote(gen)
                            // Only the Share path waits SHARE_LAUNCH_DELAY_MS (120 ms) before
                            // calling back. Cancel, dismissal and errors answer with null at once.
                            Handler(Looper.getMainLooper()).postDelayed(
                                {
                                    webView.evaluateJavascript(
                                        "try{if(typeof window['$cb']==='function')window['$cb']($q);}catch(e){console.error(e);}",
                                        null,
                                    )
                                },
                                SHARE_LAUNCH_DELAY_MS,
                            )
                        }
                        .setNegativeButton("Cancel") { _, _ ->
                            webView.evaluateJavascript(
                                "try{if(typeof window['$cb']==='function')window['$cb'](null);}catch(e){console.error(e);}",
                                null,
                            )
                        }
                        .setOnCancelListener {
                            webView.evaluateJavascript(
                                "try{if(typeof window['$cb']==='function')window['$cb'](null);}catch(e){console.error(e);}",
                                null,
                            )
                        }
                        .show()
                } catch (e: Exception) {
                    Log.e("PDB", "promptShareAncestorGenerations", e)
                    webView.evaluateJavascript(
                        "try{if(typeof window['$cb']==='function')window['$cb'](null);}catch(e){console.error(e);}",
                        null,
                    )
                }
            }
        }

        /** Writes JSON to cache and shares it as a file attachment. */
        @JavascriptInterface
        fun sharePigeonSnippetFileToWhatsApp(subject: String?, jsonContent: String?, fileName: String?): Boolean {
            // The trimmed content is what gets written to the file.
            val content = jsonContent?.trim().orEmpty()
            if (content.isBlank()) return false
            val cleanSubject = subject?.trim().orEmpty().ifBlank { "DIGI-LOFT pigeon" }
            val rawName = fileName?.trim().orEmpty().ifBlank { cleanSubject }
            // Path separators, reserved characters and control characters become "_". The name is
            // cut to 120 characters before the extension is stripped, so "Bird.JSON" ends up as
            // "Bird.json".
            val safeBase = rawName
                .replace(Regex("[<>:\"/\\\\|?*\\u0000-\\u001f]"), "_")
                .take(120)
                .removeSuffix(".digiloft")
                .removeSuffix(".DIGILOFT")
                .removeSuffix(".json")
                .removeSuffix(".JSON")
                .ifBlank { "pigeons" }
            val outputName = "$safeBase.json"
            return try {
                // A file of the same name left in the cache is overwritten.
                val outFile = File(cacheDir, outputName)
                outFile.writeText(content, Charsets.UTF_8)
                val streamUri = FileProvider.getUriForFile(
                    this@MainActivity,
                    "${packageName}.fileprovider",
                    outFile,
                )
                // Read access is granted to each WhatsApp package directly. A failed grant for one
                // package is ignored so the share still goes ahead.
                whatsAppPackageNames().forEach { pkg ->
                    try {
                        grantUriPermission(pkg, streamUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    } catch (_: Exception) {}
                }
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "application/json"
                    putExtra(Intent.EXTRA_STREAM, streamUri)
                    // ClipData together with FLAG_GRANT_READ_URI_PERMISSION passes read access to
                    // whichever app receives the intent, including one picked from a chooser.
                    clipData = ClipData.newUri(contentResolver, outputName, streamUri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                runShareFromBridge { launchWhatsAppOrShareChooser(intent, "Share pigeon file") }
            } catch (e: Exception) {
                Log.e("PDB", "sharePigeonSnippetFileToWhatsApp", e)
                false
            }
        }

        @JavascriptInterface
        fun shareTextToWhatsApp(subject: String?, body: String?): Boolean {
            val text = body?.trim().orEmpty()
            if (text.isBlank()) return false
            val cleanSubject = subject?.trim().orEmpty().ifBlank { "DIGI-LOFT pigeon" }
            return try {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, cleanSubject)
                    putExtra(Intent.EXTRA_TEXT, text)
                }
                runShareFromBridge { launchWhatsAppOrShareChooser(intent, "Share via WhatsApp") }
            } catch (e: Exception) {
                Log.e("PDB", "shareTextToWhatsApp", e)
                false
            }
        }

        @JavascriptInterface
        fun shareTextSnippet(subject: String?, body: String?): Boolean {
            val text = body?.trim().orEmpty()
            if (text.isBlank()) return false
            return try {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    // Only a null subject falls back to the default. A blank one is sent as an
                    // empty subject, unlike shareTextToWhatsApp.
                    putExtra(Intent.EXTRA_SUBJECT, (subject ?: "DIGI-LOFT snippet").trim())
                    putExtra(Intent.EXTRA_TEXT, text)
                }
                runShareFromBridge { launchWhatsAppOrShareChooser(intent, "Share snippet") }
            } catch (e: Exception) {
                Log.e("PDB", "shareTextSnippet", e)
                false
            }
        }

        @JavascriptInterface
        fun writeAutoBackupJsonToTree(treeUriString: String?, fileName: String?, jsonText: String?): Boolean {
            if (treeUriString.isNullOrBlank()) return false
            // An empty jsonText is allowed and writes an empty file; only null is rejected.
            if (fileName.isNullOrBlank() || jsonText == null) return false
            return try {
                val tree = Uri.parse(treeUriString.trim())
                val dir = DocumentFile.fromTreeUri(this@MainActivity, tree) ?: return false
                val safeName = fileName
                    .trim()
                    .replace(Regex("[<>:\"/\\\\|?*\\u0000-\\u001f]"), "_")
                    .ifBlank { "pdb_auto_backup.json" }
                    .take(180)
                // The old file is deleted first so that createFile can use the same name. A failed
                // delete is ignored.
                val existing = dir.findFile(safeName)
                if (existing != null && existing.exists()) {
                    try {
                        existing.delete()
                    } catch (_: Exception) {}
                }
                val doc = dir.createFile("application/json", safeName) ?: return false
                // "wt" opens the document for writing and truncates it. A null stream returns
                // false.
                contentResolver.openOutputStream(doc.uri, "wt")?.use { os ->
                    OutputStreamWriter(os, Charsets.UTF_8).use { w -> w.write(jsonText) }
                } ?: return false
                true
            } catch (e: Exception) {
                Log.e("PDB", "writeAutoBackupJsonToTree", e)
                false
            }
        }

    }
}
