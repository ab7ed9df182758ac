package com.velnevan.pdb

import android.net.Uri
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

// This file shows part 6 of 12 of the MainActivity class. It holds the JavaScript bridge
// that the web page calls: room load and save, backup export, folder picking and photo lookup.
// Members used here but declared in other parts:
// private fun sanitizeStorageKey(key: String): String
// private fun hideNativeSplash()
// private fun dispatchTreeFolderToWeb(target: String, uriString: String)
// private fun dispatchRoomLoadChunksToWebView(json: String, chunkKey: String, callbackId: String, chunkSize: Int, start: Int)
// private fun sanitizeBridgeCallbackId(raw: String): String
// private fun runHardwareBack()
// private fun cancelPendingExitFallback()
// private fun parsePhotoFolderStem(stem: String, subfolder: String): Triple<String, String, String>
// private fun buildPhotoFolderTreeEntriesJson(treeUriString: String?): String
class MainActivity : AppCompatActivity() {

  companion object {
    private const val TAG = "PDB"
    private const val ROOM_LOAD_CHUNK_CHARS = 65536
  }

  /** JSON waiting to be written by the backup export picker. */
  private var pendingBackupJson: String? = null
  private var pendingTreePickTarget: String? = null  // "backup" or "photo"
  /**
   * Bridge methods run on the WebView's JavaScript thread rather than the UI thread, so these
   * flags are volatile.
   */
  @Volatile private var pigeonPhotoReady = false
  @Volatile private var pigeonPhotoText: String? = null
  private lateinit var webView: WebView
  private val pdbIoExecutor: ExecutorService
  private val roomSaveBuffers = ConcurrentHashMap<String, StringBuilder>()
  private val openDocumentTreeLauncher: ActivityResultLauncher<Uri?>
  private val backupExportLauncher: ActivityResultLauncher<String>

  inner class AndroidBridge {

    /** Returns one chunk of the prepared photo text; `size` is clamped to 1..65536. */
    @JavascriptInterface
    fun readPigeonPhotoChunk(offset: Int, size: Int): String {
      val text = pigeonPhotoText ?: return ""
      // An empty string stands for no text, not ready, or an offset outside the text, so the
      // reader stops on "".
      if (pigeonPhotoReady && offset >= 0 && offset < text.length) {
        // The end index is offset plus the clamped size, capped at the text length. For a
        // 100000-char text, offset 65536 and size 200000, the size clamps to 65536 and the end
        // caps at 100000, so 34464 chars come back.
        return text.substring(offset, minOf(size.coerceIn(1, 65536) + offset, text.length))
      }
      return ""
    }

    /** Drops the photo text held for chunked reads. */
    @JavascriptInterface
    fun clearPigeonPhotoRead() {
      pigeonPhotoText = null
      pigeonPhotoReady = false
    }

    /**
     * Loads the structured state from Room on the IO executor and hands it to the JS callback;
     * large results are sent in chunks.
     */
    @JavascriptInterface
    fun loadStructuredStateFromRoomAsync(callbackId: String) {
      // The id is placed inside script text as a window property name, so it is sanitized before
      // use.
      val dataId = sanitizeBridgeCallbackId(callbackId)
      pdbIoExecutor.execute {
        val json = try {
          runBlocking {
            PdbSqliteRoomDao.loadStructuredStateJson()
          }
        } catch (e: Exception) {
          Log.e(TAG, "loadStructuredStateFromRoomAsync", e)
          ""
        }
        runOnUiThread {
          try {
            // Up to 49152 chars go in one call. Anything longer is sent in ROOM_LOAD_CHUNK_CHARS
            // pieces starting at 0; for 100000 chars those start at 0 and 65536.
            if (json.length <= 49152) {
              // JSONObject.quote turns the JSON text into a JavaScript string literal, so quotes
              // and newlines cannot break the script.
              val quoted = JSONObject.quote(json)
              webView.evaluateJavascript(
                "try{if(typeof window['" + dataId + "']==='function')window['" + dataId + "'](" + quoted + ");}catch(e){console.error(e);}",
                null
              )
              return@runOnUiThread
            }
            val chunkKey = "__pdbRoomLoadChunk_$dataId"
            // The chunk slot is reset to '' first, and dispatch starts only in the result
            // callback, so pieces never join stale text.
            webView.evaluateJavascript(
              "try{window.__pdbBridgeChunks=window.__pdbBridgeChunks||{};" +
                "window.__pdbBridgeChunks['" + chunkKey + "']='';}catch(e){console.error(e);}"
            ) {
              dispatchRoomLoadChunksToWebView(json, chunkKey, dataId, ROOM_LOAD_CHUNK_CHARS, 0)
            }
          } catch (e: Exception) {
            Log.e(TAG, "loadStructuredStateFromRoomAsync dispatch", e)
            // If dispatch throws, the callback still runs once with '', so the page is not left
            // waiting.
            webView.evaluateJavascript(
              "try{if(typeof window['" + dataId + "']==='function')window['" + dataId + "']('');}catch(e){console.error(e);}",
              null
            )
          }
        }
      }
    }

    @JavascriptInterface
    fun beginStructuredStateRoomSave(saveKey: String) {
      val k = sanitizeStorageKey(saveKey)
      // Begin replaces any buffer under this key, dropping chunks from an earlier unfinished save.
      roomSaveBuffers[k] = StringBuilder()
    }

    @JavascriptInterface
    fun appendStructuredStateRoomSaveChunk(saveKey: String, chunk: String?) {
      val k = sanitizeStorageKey(saveKey)
      // Appending without a begin creates the buffer. A null chunk adds nothing.
      roomSaveBuffers.getOrPut(k) { StringBuilder() }.append(chunk ?: "")
    }

    /** Saves the chunks buffered for saveKey to Room and reports the result to the JS callback. */
    @JavascriptInterface
    fun finishStructuredStateRoomSaveAsync(saveKey: String, callbackId: String) {
      val k = sanitizeStorageKey(saveKey)
      val cbId = sanitizeBridgeCallbackId(callbackId)
      // The buffer is removed before the IO work, so a later save with the same key starts empty.
      // An unknown key saves "".
      val json = roomSaveBuffers.remove(k)?.toString() ?: ""
      pdbIoExecutor.execute {
        val ok = try {
          runBlocking {
            PdbSqliteRoomDao.replaceAllFromStructuredJson(json)
            // True is reported only when the DAO call returns without throwing.
            true
          }
        } catch (e: Exception) {
          Log.e(TAG, "finishStructuredStateRoomSaveAsync", e)
          false
        }
        runOnUiThread {
          // The callback gets a JavaScript boolean literal, not a string.
          val v = if (ok) "true" else "false"
          webView.evaluateJavascript(
            "try{if(typeof window['" + cbId + "']==='function')window['" + cbId + "'](" + v + ");}catch(e){console.error(e);}",
            null
          )
        }
      }
    }

    @JavascriptInterface
    fun upsertPigeonsPatchToRoomAsync(json: String, callbackId: String) {
      val cbId = sanitizeBridgeCallbackId(callbackId)
      pdbIoExecutor.execute {
        val ok = try {
          runBlocking {
            PdbSqliteRoomDao.upsertPigeonsPatch(json)
            true
          }
        } catch (e: Exception) {
          Log.e(TAG, "upsertPigeonsPatchToRoomAsync", e)
          false
        }
        runOnUiThread {
          val v = if (ok) "true" else "false"
          webView.evaluateJavascript(
            "try{if(typeof window['" + cbId + "']==='function')window['" + cbId + "'](" + v + ");}catch(e){console.error(e);}",
            null
          )
        }
      }
    }

    @JavascriptInterface
    fun upsertOlrStateToRoomAsync(json: String, callbackId: String) {
      val cbId = sanitizeBridgeCallbackId(callbackId)
      pdbIoExecutor.execute {
        val ok = try {
          runBlocking {
            PdbSqliteRoomDao.upsertOlrState(json)
            true
          }
        } catch (e: Exception) {
          Log.e(TAG, "upsertOlrStateToRoomAsync", e)
          false
        }
        runOnUiThread {
          val v = if (ok) "true" else "false"
          webView.evaluateJavascript(
            "try{if(typeof window['" + cbId + "']==='function')window['" + cbId + "'](" + v + ");}catch(e){console.error(e);}",
            null
          )
        }
      }
    }

    @JavascriptInterface
    fun saveStructuredStateToRoomAsync(json: String, callbackId: String) {
      val cbId = sanitizeBridgeCallbackId(callbackId)
      pdbIoExecutor.execute {
        val ok = try {
          runBlocking {
            PdbSqliteRoomDao.replaceAllFromStructuredJson(json)
            true
          }
        } catch (e: Exception) {
          Log.e(TAG, "saveStructuredStateToRoomAsync", e)
          false
        }
        runOnUiThread {
          val v = if (ok) "true" else "false"
          webView.evaluateJavascript(
            "try{if(typeof window['" + cbId + "']==='function')window['" + cbId + "'](" + v + ");}catch(e){console.error(e);}",
            null
          )
        }
      }
    }

    /** Opens the document picker to export jsonPayload as a backup file. */
    @JavascriptInterface
    fun exportLatestBackupJson(defaultFileName: String?, jsonPayload: String?) {
      // A null payload opens no picker and sends no reply.
      if (jsonPayload == null) return
      val suggested = defaultFileName?.takeIf { it.isNotBlank() } ?: "pdb_portable_store_backup.json"
      runOnUiThread {
        // The payload is held on the UI thread before launch and dropped again if launch throws.
        pendingBackupJson = jsonPayload
        try {
          backupExportLauncher.launch(suggested)
        } catch (e: Exception) {
          pendingBackupJson = null
          Toast.makeText(this@MainActivity, "Unable to open file picker.", Toast.LENGTH_LONG).show()
        }
      }
    }

    @JavascriptInterface
    fun startupReady() {
      runOnUiThread { hideNativeSplash() }
    }

    @JavascriptInterface
    fun requestExit() {
      runOnUiThread {
        try {
          cancelPendingExitFallback()
          finish()
        } catch (e: Exception) {
          Log.e(TAG, "requestExit", e)
        }
      }
    }

    @JavascriptInterface
    fun cancelPendingExit() {
      runOnUiThread { cancelPendingExitFallback() }
    }

    /** Runs the activity's hardware back handling on the UI thread. */
    @JavascriptInterface
    fun dispatchHardwareBack() {
      runOnUiThread { runHardwareBack() }
    }

    /**
     * Opens the SAF folder tree picker.
     * [target] is returned to JS: "backup" | "photo".
     */
    @JavascriptInterface
    fun beginPersistableFolderPick(target: String?): Boolean {
      // The target is trimmed and lowercased, so " Photo " is taken as "photo". Any other value
      // returns false and changes no state.
      val tgt = (target ?: "").trim().lowercase(Locale.US)
      if (tgt != "backup" && tgt != "photo") return false
      runOnUiThread {
        pendingTreePickTarget = tgt
        try {
          openDocumentTreeLauncher.launch(null)
        } catch (e: Exception) {
          Log.e(TAG, "beginPersistableFolderPick launch", e)
          pendingTreePickTarget = null
          dispatchTreeFolderToWeb(tgt, "")
        }
      }
      // True means the pick was queued, not that the picker opened. A launch failure sends "" for
      // the target.
      return true
    }

    /**
     * Given a persisted SAF tree URI and a pigeon id, returns the URI of the matching photo in
     * that folder: a file whose stem is the id or has no kind first, else the first "P" photo.
     */
    @JavascriptInterface
    fun resolvePigeonPhotoInTree(treeUriString: String?, pigeonId: String?): String {
      if (treeUriString.isNullOrBlank() || pigeonId.isNullOrBlank()) return ""
      val knownExtensions = arrayOf("jpg", "jpeg", "png", "webp", "gif", "bmp")
      try {
        val treeUri = Uri.parse(treeUriString.trim())
        val rootDoc = DocumentFile.fromTreeUri(this@MainActivity, treeUri) ?: return ""
        val wanted = pigeonId.trim().lowercase(Locale.US)
        if (wanted.isEmpty()) return ""

        var firstPickOfKind = ""   // stem equal to the id, or stem without a kind
        var firstGenericP = ""     // first photo of kind "P"

        for (child in rootDoc.listFiles()) {
          if (!child.exists() || !child.isFile || !child.canRead()) continue
          val childName = child.name?.trim() ?: continue
          if (childName.isEmpty()) continue
          val rawLower = childName.lowercase(Locale.US)
          val dotIndex = rawLower.lastIndexOf('.')
          // The extension is split at the last dot only when the dot is not first. "abc.jpg" gives
          // stem "abc", and ".hidden" keeps its whole name with no extension. Files without an
          // extension are accepted.
          val stemLower = if (dotIndex > 0) rawLower.substring(0, dotIndex) else rawLower
          val ext = if (dotIndex > 0) rawLower.substring(dotIndex + 1) else ""
          if (ext.isNotEmpty() && ext !in knownExtensions) continue

          val parsed = parsePhotoFolderStem(stemLower, "")
          val baseLower = parsed.first.lowercase(Locale.US)
          if (baseLower != wanted) continue

          val pickUri = child.uri.toString()
          // The first match in listFiles order wins for each slot. An exact or kindless stem beats
          // a "P" photo wherever each appears.
          if (stemLower == wanted || parsed.second.isEmpty()) {
            if (firstPickOfKind.isEmpty()) firstPickOfKind = pickUri
          } else if (parsed.second == "P" && firstGenericP.isEmpty()) {
            firstGenericP = pickUri
          }
        }

        return if (firstPickOfKind.isNotEmpty()) firstPickOfKind else firstGenericP
      } catch (e: Exception) {
        Log.e(TAG, "resolvePigeonPhotoInTree", e)
        return ""
      }
    }

    /** Returns the entries of a photo folder tree as JSON. */
    @JavascriptInterface
    fun listPhotoFolderTreeEntries(treeUriString: String?): String = buildPhotoFolderTreeEntriesJson(treeUriString)

    /** Maps a photo kind (P, E, W) or, failing that, a subfolder name to its photo key. */
    private fun photoKeyForKind(kind: String, subfolder: String = ""): String {
      // A recognised kind (any case) wins over the subfolder. For example, kind "e" gives
      // "photo2", and an empty kind with subfolder " wing " gives "photo3". Everything else maps
      // to "photo".
      when (kind.uppercase(Locale.US)) {
        "W" -> return "photo3"
        "P" -> return "photo"
        "E" -> return "photo2"
      }
      return when (subfolder.trim().uppercase(Locale.US)) {
        "EYE" -> "photo2"
        "WING" -> "photo3"
        else -> "photo"
      }
    }

  }
}
