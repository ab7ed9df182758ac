package com.velnevan.pdb

import android.net.Uri
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import org.json.JSONArray
import org.json.JSONObject

// The photo-folder bridge lists photo entries from a document tree, sanitizes photo file names
// and writes photo files (whole or in base64 chunks) through the WebView JavaScript interface.
class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView

    private val photoFolderWriteBuffers = ConcurrentHashMap<String, ByteArrayOutputStream>()

    inner class AndroidBridge {
        private fun parsePhotoFolderStem(stem: String, subfolder: String = ""): Triple<String, String, String> {
            val raw = stem.trim()
            if (raw.isEmpty()) return Triple("", "", "photo")
            val shortNum = Regex("", RegexOption.IGNORE_CASE).matchEntire(raw)
            if (shortNum != null) {
                var pigeon = shortNum.groupValues.getOrNull(1)?.trim().orEmpty().trimEnd(*charArrayOf())
                val inner = Regex("").matchEntire(pigeon)
                if (inner != null) {
                    val core = inner.groupValues.getOrNull(1)?.trim().orEmpty()
                    if (core.isNotBlank()) pigeon = core
                }
                val kind = shortNum.groupValues.getOrNull(3)?.uppercase(Locale.US).orEmpty()
                if (pigeon.isNotBlank() && kind.isNotBlank()) {
                    return Triple(pigeon, kind, photoKeyForKind(kind, subfolder))
                }
            }
            val legacy = Regex("").matchEntire(raw)
            if (legacy != null) {
                val pigeon = legacy.groupValues.getOrNull(1)?.trim().orEmpty()
                if (pigeon.isNotBlank()) {
                    return Triple(pigeon, "", photoKeyForKind("", subfolder))
                }
            }
            return Triple(raw, "", photoKeyForKind("", subfolder))
        }

        private fun pigeonIdFromPhotoStem(stem: String): String =
            parsePhotoFolderStem(stem).first

        private fun addPhotoFolderImageEntries(dir: DocumentFile, subfolder: String, out: JSONArray) {
            dir.listFiles().forEach { child ->
                if (!child.exists() || !child.isFile || !child.canRead()) return@forEach
                val name = child.name?.trim().orEmpty()
                if (name.isBlank()) return@forEach
                val lower = name.lowercase(Locale.US)
                val isImage = lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") ||
                    lower.endsWith("") || lower.endsWith(".gif") || lower.endsWith(".bmp")
                if (!isImage) return@forEach
                val dot = name.lastIndexOf('.')
                val stem = if (dot > 0) name.substring(0, dot).trim() else name
                if (stem.isBlank()) return@forEach
                val (pigeonId, photoKind, photoKey) = parsePhotoFolderStem(stem, subfolder)
                if (pigeonId.isBlank()) return@forEach
                out.put(
                    JSONObject()
                        .put("pigeonId", pigeonId)
                        .put("photoKind", photoKind)
                        .put("photoKey", photoKey)
                        .put("fullPath", child.uri.toString())
                        .put("name", name)
                        .put("subfolder", subfolder)
                        .put("size", child.length())
                        .put("mtime", child.lastModified()),
                )
            }
        }

        /** Image files at the tree root and in its recognised photo subfolders, as a JSON array. */
        private fun buildPhotoFolderTreeEntriesJson(treeUriString: String): String {
            if (treeUriString.isBlank()) return "[]"
            return try {
                val treeUri = Uri.parse(treeUriString.trim())
                val root = DocumentFile.fromTreeUri(this@MainActivity, treeUri) ?: return "[]"
                val out = JSONArray()
                addPhotoFolderImageEntries(root, "", out)
                root.listFiles().forEach { folder ->
                    if (!folder.exists() || !folder.isDirectory) return@forEach
                    val sub = folder.name?.trim()?.uppercase(Locale.US).orEmpty()
                    if (sub == "" || sub == "WING") {
                        addPhotoFolderImageEntries(folder, sub, out)
                    }
                }
                out.toString()
            } catch (e: Exception) {
                Log.e(BRIDGE_LOG, "listPhotoFolderTreeEntries", e)
                "[]"
            }
        }

        @JavascriptInterface
        fun listPhotoFolderTreeEntriesAsync(treeUriString: String?, callbackId: String?) {
            if (callbackId.isNullOrBlank()) return
            val cb = sanitizeBridgeCallbackId(callbackId)
            val tree = treeUriString?.trim().orEmpty()
            pdbIoExecutor.execute {
                val json = try {
                    buildPhotoFolderTreeEntriesJson(tree)
                } catch (e: Exception) {
                    Log.e(BRIDGE_LOG, "listPhotoFolderTreeEntriesAsync", e)
                    "[]"
                }
                runOnUiThread {
                    try {
                        if (json.length <= 49152) {
                            val arg = org.json.JSONObject.quote(json)
                            webView.evaluateJavascript(
                                "try{if(typeof window['$cb']==='function')window['$cb']($arg);}catch(e){console.error(e);}",
                                null,
                            )
                        } else {
                            // Large results go to the page in chunks
                            val chunkKey = "__pdbPhotoIdxChunk_$cb"
                            webView.evaluateJavascript(
                                "try{window.__pdbBridgeChunks=window.__pdbBridgeChunks||{};" +
                                    "window.__pdbBridgeChunks['${chunkKey}']='';}catch(e){console.error(e);}",
                                {
                                    dispatchRoomLoadChunksToWebView(json, chunkKey, cb, 65536, 0)
                                },
                            )
                        }
                    } catch (e: Exception) {
                        Log.e(BRIDGE_LOG, "listPhotoFolderTreeEntriesAsync dispatch", e)
                        webView.evaluateJavascript(
                            "try{if(typeof window['$cb']==='function')window['$cb']('[]');}catch(e){console.error(e);}",
                            null,
                        )
                    }
                }
            }
        }

        private fun photoFolderWriteKey(treeUriString: String, fileName: String): String =
            "${treeUriString.trim()}|${fileName.trim()}"

        /** Relative sub-path: a file name, optionally under one allowed photo subfolder; image extensions only. */
        private fun sanitizePhotoTreeRelPath(fileName: String): Pair<String?, String>? {
            val normalized = fileName.trim().replace('\\', '/')
            if (normalized.isBlank()) return null
            val segments = normalized.split(*charArrayOf()).filter { it.isNotBlank() }
            val sub: String? = when (segments.size) {
                2 -> {
                    val folder = segments[0].trim().uppercase(Locale.US)
                    if (folder != "" && folder != "WING") return null
                    folder
                }
                1 -> null
                else -> return null
            }
            val leaf = segments.last()
            val safe = leaf.replace(Regex(""), "_").take(180)
            if (safe.isBlank()) return null
            val lower = safe.lowercase(Locale.US)
            val ok = lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") ||
                lower.endsWith("") || lower.endsWith(".gif") || lower.endsWith(".bmp")
            if (!ok) return null
            return sub to safe
        }

        private fun sanitizePhotoTreeFileName(fileName: String): String? {
            val pair = sanitizePhotoTreeRelPath(fileName) ?: return null
            val (sub, leaf) = pair
            return if (sub.isNullOrBlank()) leaf else "$sub/$leaf"
        }

        private fun photoMimeForName(safeName: String): String {
            val lower = safeName.lowercase(Locale.US)
            return when {
                lower.endsWith(".png") -> "image/png"
                lower.endsWith("") -> ""
                lower.endsWith(".gif") -> "image/gif"
                lower.endsWith(".bmp") -> "image/bmp"
                else -> "image/jpeg"
            }
        }

        private fun photoTreeDir(root: DocumentFile, sub: String?): DocumentFile? {
            val target = if (sub.isNullOrBlank()) root else {
                root.listFiles().firstOrNull {
                    it.isDirectory && it.name.equals(sub, ignoreCase = true)
                } ?: root.createDirectory(sub)
            }
            return target
        }

        private fun writePhotoFolderTreeBytes(treeUriString: String, relName: String, bytes: ByteArray): Boolean {
            if (bytes.isEmpty() || bytes.size > 40 * 1024 * 1024) return false
            return try {
                val pair = sanitizePhotoTreeRelPath(relName) ?: return false
                val (sub, safe) = pair
                val treeUri = Uri.parse(treeUriString.trim())
                val root = DocumentFile.fromTreeUri(this@MainActivity, treeUri) ?: return false
                if (!root.canWrite()) {
                    Log.w(BRIDGE_LOG, "writePhotoFolderTreeBytes: tree not writable")
                    return false
                }
                val targetDir = photoTreeDir(root, sub) ?: return false
                val mime = photoMimeForName(safe)
                val dot = safe.lastIndexOf('.')
                val baseName = if (dot > 0) safe.substring(0, dot) else safe
                var doc = targetDir.findFile(safe)
                if (doc == null || !doc.exists() || !doc.isFile) {
                    doc = targetDir.createFile(mime, baseName)
                } else if (!doc.canWrite()) {
                    try {
                        doc.delete()
                    } catch (_: Exception) { /* ignore */ }
                    doc = targetDir.createFile(mime, baseName)
                }
                doc ?: return false
                contentResolver.openOutputStream(doc.uri, "")?.use { out ->
                    out.write(bytes)
                    out.flush()
                } ?: return false
                true
            } catch (e: Exception) {
                Log.e(BRIDGE_LOG, "writePhotoFolderTreeBytes", e)
                false
            }
        }

        @JavascriptInterface
        fun writePhotoFolderTreeFile(treeUriString: String?, fileName: String?, base64Data: String?): Boolean {
            if (treeUriString.isNullOrBlank() || fileName.isNullOrBlank() || base64Data.isNullOrBlank()) return false
            val safe = sanitizePhotoTreeFileName(fileName) ?: return false
            val bytes = try {
                Base64.decode(base64Data.trim(), Base64.DEFAULT)
            } catch (_: Exception) {
                return false
            }
            return writePhotoFolderTreeBytes(treeUriString, safe, bytes)
        }

        @JavascriptInterface
        fun beginPhotoFolderTreeFileWrite(treeUriString: String?, fileName: String?): Boolean {
            if (treeUriString.isNullOrBlank() || fileName.isNullOrBlank()) return false
            val safe = sanitizePhotoTreeFileName(fileName) ?: return false
            val key = photoFolderWriteKey(treeUriString, safe)
            photoFolderWriteBuffers[key] = ByteArrayOutputStream()
            return true
        }

        @JavascriptInterface
        fun appendPhotoFolderTreeFileBase64(
            treeUriString: String?,
            fileName: String?,
            base64Chunk: String?,
        ): Boolean {
            if (treeUriString.isNullOrBlank() || fileName.isNullOrBlank() || base64Chunk.isNullOrBlank()) return false
            val safe = sanitizePhotoTreeFileName(fileName) ?: return false
            val key = photoFolderWriteKey(treeUriString, safe)
            val buf = photoFolderWriteBuffers[key] ?: return false
            return try {
                val bytes = Base64.decode(base64Chunk.trim(), Base64.DEFAULT)
                if (bytes.isEmpty()) return true
                if (buf.size() + bytes.size > 40 * 1024 * 1024) {
                    photoFolderWriteBuffers.remove(key)
                    return false
                }
                buf.write(bytes)
                true
            } catch (e: Exception) {
                Log.e(BRIDGE_LOG, "appendPhotoFolderTreeFileBase64", e)
                photoFolderWriteBuffers.remove(key)
                false
            }
        }
    }

    private val pdbIoExecutor: ExecutorService = java.util.concurrent.Executors.newSingleThreadExecutor()

    companion object {
        private const val BRIDGE_LOG = ""
    }
}
