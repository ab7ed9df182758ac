package com.velnevan.pdb

import android.Manifest
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import android.text.InputType
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.velnevan.pdb.data.PdbDatabase
import com.velnevan.pdb.data.StructuredStateRepository
import com.yalantis.ucrop.UCrop
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.InputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * The main page WebView, created in onCreate; helpers that can run before that point check
     * ::webView.isInitialized before touching it.
     */
    private lateinit var webView: WebView

    @Volatile
    private var pigeonPhotoText: String? = null

    /**
     * Set true only after pigeonPhotoText has been stored, so a reader that sees true also sees
     * the text; pigeonPhotoReadLength reports -1 while it is false.
     */
    @Volatile
    private var pigeonPhotoReady: Boolean = false
    // Room database, built on first use.
    private val pdbDatabase: PdbDatabase by lazy {
        StructuredStateRepository.buildDatabase(this)
    }
    /**
     * Created lazily on top of pdbDatabase; Kotlin's default lazy is synchronized, so the first
     * bridge call from any thread builds the repository once.
     */
    internal val structuredStateRepository: StructuredStateRepository by lazy {
        StructuredStateRepository(this, pdbDatabase)
    }
    /** Single-threaded, so database work runs in order. */
    private val pdbIoExecutor = Executors.newSingleThreadExecutor()
    /**
     * Runs LAN discovery and lanSyncHttpAsync requests one after another, so a new scan waits for
     * the previous one instead of running alongside it.
     */
    private val pdbDiscoveryExecutor = Executors.newSingleThreadExecutor()
    /**
     * Separate single thread for photo text reads and content-URI image reads, so these do not
     * queue behind database saves on pdbIoExecutor.
     */
    private val pdbPhotoExecutor = Executors.newSingleThreadExecutor()
    /**
     * JSON produced by beginRoomStartupLoad, handed to the page in slices by
     * readRoomStartupLoadChunk and dropped by clearRoomStartupLoad.
     */
    @Volatile
    private var roomStartupJson: String? = null

    /**
     * Stays false until roomStartupJson holds the finished payload; roomStartupLoadLength returns
     * -1 until then.
     */
    @Volatile
    private var roomStartupReady: Boolean = false

    /**
     * Set as the first step of onDestroy; delayed runnables and background tasks check it before
     * calling into the WebView or recreating the activity.
     */
    @Volatile
    private var activityDestroyed: Boolean = false

    /**
     * Chunked Room save buffers keyed by the sanitized save key: begin creates one, append adds
     * text, finish removes it and saves. The map is concurrent because bridge calls arrive on a
     * background thread.
     */
    private val roomSaveBuffers = ConcurrentHashMap<String, StringBuilder>()
    /**
     * Chunked photo-folder write buffers keyed by "treeUri|sanitizedName" from
     * photoFolderWriteKey; appends stop at 40 MiB per buffer.
     */
    private val photoFolderWriteBuffers = ConcurrentHashMap<String, ByteArrayOutputStream>()
    /**
     * True while a camera capture launched from onShowFileChooser is outstanding, which sends the
     * fileChooserLauncher result down the capture-then-crop path.
     */
    private var expectingCameraThenCrop = false
    /**
     * FileProvider URI of the cache file the camera writes to; becomes the crop source when the
     * capture succeeds.
     */
    private var pendingCameraCaptureUri: Uri? = null
    /** Display name for the gallery copy of a camera photo. */
    @Volatile
    private var pendingCameraGalleryDisplayName: String? = null
    /**
     * WebView file-chooser callback parked while the crop screen is open; cropLauncher clears it
     * before answering so it is answered once.
     */
    private var pendingAfterCropCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Callback from the latest onShowFileChooser; the WebView expects one onReceiveValue per
     * callback, so every exit path in fileChooserLauncher, onShowFileChooser and onDestroy either
     * answers it or hands it on.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Time of the last back press that showed the "press again" toast; a second press within 1800
     * ms of it starts the exit flow.
     */
    private var lastBackPressMs: Long = 0L
    /**
     * Full-screen overlay drawn above the WebView until the page calls startupReady, and shown
     * again when the renderer process dies.
     */
    private lateinit var nativeSplash: View
    /** WebView used for printing pedigrees. */
    private var pedigreePrintWebView: WebView? = null
    /**
     * Main-thread handler for the print start timeout and print-job polling;
     * destroyPedigreePrintWebView removes every callback on it, so unrelated work should not be
     * posted here.
     */
    private val pedigreePrintCleanupHandler = Handler(Looper.getMainLooper())
    /**
     * The pending 12-second finish() posted by flushLoftThenFinish, or null when no exit is
     * pending.
     */
    private var exitFallbackRunnable: Runnable? = null
    // Posts and cancels the exit fallback; both must go through the same Handler.
    private val exitHandler = Handler(Looper.getMainLooper())

    /**
     * Previous default uncaught-exception handler, saved in onCreate so the crash logger can chain
     * to it and onDestroy can restore it.
     */
    private var defaultCrashHandler: Thread.UncaughtExceptionHandler? = null
    /**
     * Bluetooth sync host bound to the main WebView; created in onCreate, stopped and nulled in
     * onDestroy.
     */
    private var bluetoothPdbSyncHost: BluetoothPdbSyncHost? = null

    /** Count of WebView renderer process terminations in this activity. */
    private var webViewRendererGoneCount: Int = 0

    /**
     * Staged share file served to the page at /incoming/share.json by shouldInterceptRequest.
     */
    @Volatile
    private var pendingIncomingShareFile: File? = null

    /**
     * Short shared text taken from the intent when no file was staged; consumed by
     * takePendingShareSnippet.
     */
    @Volatile
    private var pendingIncomingShareSnippet: String? = null

    /**
     * Kind of the pending share: the staged kind for files, "snippet" for text, empty when nothing
     * is pending.
     */
    @Volatile
    private var pendingIncomingShareKind: String = ""

    /**
     * Counts as a pending share on its own, so the page is told about a share that was too large
     * even without a file or text.
     */
    @Volatile
    private var pendingIncomingShareTooLarge: Boolean = false

    /**
     * Name of the window function that receives the result of pickDigiloftShareFile; read and
     * cleared by digiloftSharePickLauncher.
     */
    @Volatile
    private var pendingDigiloftPickCallback: String? = null
    /**
     * Name of the window function awaiting the comment-search pick; cleared by
     * commentSearchPickLauncher before it replies.
     */
    private var pendingCommentSearchCallback: String? = null

    /**
     * File served at /incoming/comment-search; set by the comment-search picker or by
     * stageCommentSearchUri.
     */
    private var pendingCommentSearchUri: Uri? = null
    /**
     * "backup" or "photo", stored by beginPersistableFolderPick and echoed back to the page with
     * the picked tree URI.
     */
    private var pendingTreePickTarget: String? = null
    /**
     * Backup text waiting for the user to choose a destination in backupExportLauncher; cleared
     * when the picker returns or fails to open.
     */
    private var pendingBackupJson: String? = null

    /**
     * The target is read and cleared before anything else, so a later pick cannot reuse it; the
     * tree-folder event is dispatched on every path, with an empty uri when the picker was
     * cancelled.
     */
    private val openDocumentTreeLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { uri ->
        val tgt = pendingTreePickTarget.orEmpty()
        pendingTreePickTarget = null
        val asStr = if (uri == null) {
            ""
        } else {
            try {
                // A persisted read and write grant keeps the tree usable after the app restarts;
                // if taking it fails the URI is still sent to the page and only a warning is
                // logged.
                contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                )
            } catch (e: Exception) {
                Log.w("PDB", "takePersistableUriPermission", e)
            }
            uri.toString()
        }
        dispatchTreeFolderToWeb(tgt, asStr)
    }

    /** Copies the cropped image into a new gallery entry. */
    private val cropLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val after = pendingAfterCropCallback
        // Cleared before any return so a second crop result cannot answer the same callback again.
        pendingAfterCropCallback = null
        // No waiting callback (onDestroy may already have answered and cleared it): only the
        // capture and crop cache files are removed.
        if (after == null) {
            deleteCaptureCacheFile()
            deleteCropCacheFile()
            return@registerForActivityResult
        }
        // A cancelled or failed crop answers the WebView with null, which the file input treats as
        // no file chosen.
        if (result.resultCode != RESULT_OK) {
            deleteCaptureCacheFile()
            deleteCropCacheFile()
            after.onReceiveValue(null)
            return@registerForActivityResult
        }
        // UCrop writes into the fixed cache file whose URI createCropOutputUri handed over; a
        // missing or zero-length file counts as a failed crop.
        val cropped = File(cacheDir, CROP_CACHE_FILE_NAME)
        if (!cropped.isFile || cropped.length() == 0L) {
            deleteCaptureCacheFile()
            deleteCropCacheFile()
            after.onReceiveValue(null)
            return@registerForActivityResult
        }
        // Inserts the gallery row now, consuming pendingCameraGalleryDisplayName, so the cropped
        // JPEG gets the name the page set before capture.
        val dest = createCameraImageUri()
        if (dest == null) {
            deleteCaptureCacheFile()
            deleteCropCacheFile()
            Toast.makeText(this, "Could not create gallery file.", Toast.LENGTH_SHORT).show()
            after.onReceiveValue(null)
            return@registerForActivityResult
        }
        // A null output stream is thrown inside the try so that it lands in the same failure
        // branch as an I/O error.
        val ok = try {
            contentResolver.openOutputStream(dest).use { out ->
                if (out == null) throw IllegalStateException("no stream")
                cropped.inputStream().use { it.copyTo(out) }
            }
            true
        } catch (_: Exception) {
            false
        }
        // The page receives the gallery URI rather than a cache file, because both cache files are
        // deleted just before the callback runs.
        if (ok) {
            deleteCaptureCacheFile()
            deleteCropCacheFile()
            after.onReceiveValue(arrayOf(dest))
        } else {
            try {
                // Removes the half-written MediaStore row so a failed copy leaves no empty gallery
                // entry.
                contentResolver.delete(dest, null, null)
            } catch (_: Exception) {
                // ignore
            }
            deleteCaptureCacheFile()
            deleteCropCacheFile()
            Toast.makeText(this, "Could not save cropped photo to gallery.", Toast.LENGTH_SHORT).show()
            after.onReceiveValue(null)
        }
    }

    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val cb = filePathCallback
        val clip = result.data?.clipData
        val single = result.data?.data
        // In camera mode the chooser from onShowFileChooser may return picked documents instead of
        // a photo; those arrive as clip data or a data URI.
        val gotAny = (clip != null && clip.itemCount > 0) || single != null
        if (expectingCameraThenCrop) {
            // Picked documents skip the crop step: the unused capture file is removed and the
            // picked URIs are passed straight to the page.
            if (gotAny) {
                expectingCameraThenCrop = false
                pendingCameraCaptureUri = null
                deleteCaptureCacheFile()
                filePathCallback = null
                if (cb != null) {
                    val uris = if (clip != null && clip.itemCount > 0) {
                        Array(clip.itemCount) { idx -> clip.getItemAt(idx).uri }
                    } else {
                        // single is non-null here because gotAny held while the clip was empty.
                        arrayOf(single!!)
                    }
                    cb.onReceiveValue(uris)
                }
                return@registerForActivityResult
            }
            // Camera cancelled or failed: capture state is reset and the page gets null.
            if (result.resultCode != RESULT_OK) {
                expectingCameraThenCrop = false
                pendingCameraCaptureUri = null
                deleteCaptureCacheFile()
                filePathCallback = null
                if (cb != null) {
                    cb.onReceiveValue(null)
                }
                return@registerForActivityResult
            }
            // A successful capture returns no data URI because EXTRA_OUTPUT was set; the image
            // sits in the cache file behind pendingCameraCaptureUri.
            val src = pendingCameraCaptureUri
            expectingCameraThenCrop = false
            pendingCameraCaptureUri = null
            filePathCallback = null
            if (src == null || cb == null) {
                deleteCaptureCacheFile()
                if (cb != null) {
                    cb.onReceiveValue(null)
                }
                return@registerForActivityResult
            }
            // The callback moves to the crop stage before launching, and is taken back and
            // answered with null if the crop screen cannot start.
            pendingAfterCropCallback = cb
            if (!launchCropAfterCapture(src)) {
                pendingAfterCropCallback = null
                deleteCaptureCacheFile()
                cb.onReceiveValue(null)
            }
            return@registerForActivityResult
        }
        // Plain document-picker mode from here on.
        filePathCallback = null
        if (cb == null) return@registerForActivityResult
        if (result.resultCode != RESULT_OK) {
            cb.onReceiveValue(null)
            return@registerForActivityResult
        }
        // Multiple selections arrive in clipData and a single one in data; clipData is preferred
        // when it holds items, and null is sent when neither is present.
        val uris = when {
            clip != null && clip.itemCount > 0 -> Array(clip.itemCount) { idx -> clip.getItemAt(idx).uri }
            single != null -> arrayOf(single)
            else -> null
        }
        cb.onReceiveValue(uris)
    }

    private val digiloftSharePickLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val cbId = pendingDigiloftPickCallback?.trim().orEmpty()
        pendingDigiloftPickCallback = null
        if (cbId.isBlank()) return@registerForActivityResult
        var snippet = ""
        if (result.resultCode == RESULT_OK) {
            val uri = result.data?.data
            if (uri != null) {
                // The picked URI is wrapped in an ACTION_VIEW intent so
                // DigiloftShareIntent.extractSnippet can read it the same way as a file opened
                // from another app.
                val viewLike = Intent(Intent.ACTION_VIEW).apply { data = uri }
                snippet = DigiloftShareIntent.extractSnippet(viewLike, contentResolver)?.trim().orEmpty()
            }
        }
        // The callback runs even on cancel or read failure, receiving an empty string.
        dispatchDigiloftPickCallback(cbId, snippet)
    }

    private val commentSearchPickLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val cbId = pendingCommentSearchCallback?.trim().orEmpty()
        pendingCommentSearchCallback = null
        if (cbId.isBlank()) return@registerForActivityResult
        var payload = ""
        if (result.resultCode == RESULT_OK) {
            val uri = result.data?.data
            if (uri != null) {
                // Persist read access; a failure is only logged.
                try {
                    contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } catch (e: Exception) {
                    Log.w("PDB", "comment search persist", e)
                }
                // The URI is staged for shouldInterceptRequest, which streams the file when the
                // page fetches /incoming/comment-search.
                pendingCommentSearchUri = uri
                // The page receives a JSON string with the URI and a display name, or an empty
                // string when the pick was cancelled.
                payload = JSONObject()
                    .put("uri", uri.toString())
                    .put("name", commentSearchDisplayName(uri))
                    .toString()
            }
        }
        dispatchDigiloftPickCallback(cbId, payload)
    }

    private val backupExportLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        val json = pendingBackupJson
        // The JSON is taken once; a null uri means the user cancelled the save dialog.
        pendingBackupJson = null
        if (uri == null || json == null) return@registerForActivityResult
        // A null output stream becomes an exception so it counts as a failed export.
        val ok = try {
            contentResolver.openOutputStream(uri).use { out ->
                if (out == null) throw IllegalStateException("no stream")
                OutputStreamWriter(out, Charsets.UTF_8).use { writer ->
                    writer.write(json)
                }
            }
            true
        } catch (_: Exception) {
            false
        }
        if (ok) {
            Toast.makeText(this, "Backup exported.", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "Failed to export backup.", Toast.LENGTH_LONG).show()
        }
    }

    private companion object {
        /**
         * Fixed cache names shared by the create and delete helpers; each new capture or crop
         * deletes the previous file first, so one capture-and-crop runs at a time.
         */
        const val CAPTURE_CACHE_FILE_NAME = "pdb_camera_capture.jpg"
        const val CROP_CACHE_FILE_NAME = "pdb_ucrop_out.jpg"

        /**
         * Lives in the companion object so it survives recreate() within the same process;
         * onCreate switches the WebView to a software layer once it is above zero.
         */
        @Volatile
        var webViewRendererGoneSessionCount = 0

        /** Storage key of the page's free-trial count. */
        private const val FREE_TRIAL_STORAGE_KEY = "pdb_free_trial_v1"
        /**
         * Both trial keys are mirrored by writePersistent into the "pdb_trial_anchor" preferences
         * and read back by readPersistent when the key file is empty or missing.
         */
        private const val TRIAL_ANCHOR_STORAGE_KEY = "pdb_free_trial_anchor_v1"
        /**
         * writeCrashLogToFile keeps this many crash logs and deletes the rest.
         */
        private const val MAX_CRASH_LOG_FILES = 10

        /** Row-pick script for oneloftrace.live pages (Android WebView). */
        private const val BENZING_PICK_USER_SCRIPT = """(function () {
  function boot() {
    if (window.__pdbBenzingPick) return;
    if (!/oneloftrace\.live/i.test(location.hostname || "")) return;
    window.__pdbBenzingPick = true;
    var menu = document.createElement("div");
    menu.setAttribute("data-pdb-benzing-menu", "1");
    menu.style.cssText = "position:fixed;z-index:2147483647;display:none;background:#fff;border:1px solid #c5cdd6;border-radius:8px;box-shadow:0 8px 24px rgba(0,0,0,.2);min-width:168px;padding:4px;font:14px Segoe UI,sans-serif;";
    var btn = document.createElement("button");
    btn.type = "button";
    btn.textContent = "Select pigeon";
    btn.style.cssText = "display:block;width:100%;text-align:left;border:0;background:#fff;color:#1b3a4b;padding:10px 12px;cursor:pointer;border-radius:6px;font:inherit;";
    menu.appendChild(btn);
    function ensureMenu() {
      if (!menu.parentNode) (document.body || document.documentElement).appendChild(menu);
    }
    var pending = null;
    function rowText(el) {
      return String((el && el.innerText) || "").replace(/\s+/g, " ").trim();
    }
    function pickRow(start) {
      var el = start;
      var best = null;
      for (var i = 0; el && i < 10; i++, el = el.parentElement) {
        var t = rowText(el);
        if (t.length < 4 || t.length > 700) continue;
        if (/[A-Z]{2}-\d{2}-[A-Z0-9]+-\d+/i.test(t) || /\b[A-Z]{1,4}\s+\d{1,7}\s+(?:\d{2}|\d{4})\b/i.test(t)) {
          best = el;
          break;
        }
      }
      if (best) return best;
      if (start && start.closest) return start.closest("tr,[role='row']") || start;
      return start;
    }
    document.addEventListener("contextmenu", function (ev) {
      var row = pickRow(ev.target);
      var text = rowText(row);
      if (!text || text.length < 3) return;
      var hrefs = [];
      if (row && row.querySelectorAll) {
        var links = row.querySelectorAll("a[href]");
        for (var i = 0; i < links.length; i++) hrefs.push(String(links[i].href || ""));
      }
      ev.preventDefault();
      ev.stopPropagation();
      pending = { text: text.slice(0, 900), hrefs: hrefs };
      ensureMenu();
      menu.style.left = Math.max(4, Math.min(ev.clientX, window.innerWidth - 180)) + "px";
      menu.style.top = Math.max(4, Math.min(ev.clientY, window.innerHeight - 48)) + "px";
      menu.style.display = "block";
    }, true);
    document.addEventListener("click", function () { menu.style.display = "none"; }, true);
    btn.addEventListener("click", function (ev) {
      ev.preventDefault();
      ev.stopPropagation();
      menu.style.display = "none";
      if (!pending || !window.parent) return;
      window.parent.postMessage({ source: "pdb-benzing-pick", text: pending.text, hrefs: pending.hrefs }, "*");
    });
  }
  if (document.readyState === "loading") document.addEventListener("DOMContentLoaded", boot);
  else boot();
})();"""
        /**
         * TAG and BRIDGE_LOG share the same log tag, so bridge and activity messages appear
         * together in logcat.
         */
        private const val TAG = "PDB"
        /**
         * Characters per JS string literal in chunked delivery; dispatchRoomLoadChunksToWebView
         * sends four per evaluateJavascript call, which is 262144 characters per call.
         */
        private const val ROOM_LOAD_CHUNK_CHARS = 65536
        private const val BRIDGE_LOG = "PDB"
        /**
         * Delay between the generations dialog closing and the page callback running.
         */
        private const val SHARE_LAUNCH_DELAY_MS = 120L
        /**
         * Port probed for /health during discovery; LAN_DISCOVERY_PORT holds the same value, so
         * the reported url points at the port that answered the probe.
         */
        private const val LAN_SYNC_PORT = 38471

        /**
         * Connect and read timeouts per probed host: at most about 3000 ms per probe, so 256
         * candidates on 16 threads take roughly 16 rounds, about 48 s, in the worst case.
         */
        private const val LAN_HEALTH_TIMEOUT_MS = 1400

        private const val LAN_READ_TIMEOUT_MS = 1600

        /**
         * Default APK cache name when the page passes no name to downloadAndInstallApk.
         */
        private const val APK_CACHE_FILE = "DIGI-LOFT-update.apk"
        private const val LAN_DISCOVERY_PORT = 38471
        /**
         * Request code used when asking for WRITE_EXTERNAL_STORAGE before Android 11.
         */
        private const val PHONE_BACKUP_PERMISSION_REQUEST = 4702
        /**
         * Default file name and top-level folder for phone backups written under external storage.
         */
        private const val PDB_ROOM_BACKUP_FILE = "DIGI-LOFT-backup.json"
        private const val PDB_ROOM_BACKUP_FOLDER = "DIGILOFT"
    }

    /**
     * Returns null for null or blank input; other characters than letters, digits, dot,
     * underscore, hyphen and whitespace become '_', capped at 120 characters. Example: "NL
     * 23/1234" becomes "NL 23_1234".
     */
    private fun sanitizePigeonIdForGalleryFileName(raw: String?): String? {
        val t = raw?.trim() ?: return null
        if (t.isEmpty()) return null
        val safe = t.replace(Regex("[^a-zA-Z0-9._\\-\\s]"), "_").take(120)
        return safe.ifBlank { null }
    }

    /**
     * Queries the provider's DISPLAY_NAME and returns "comments" when the cursor is empty, the
     * column is missing, the value is blank or the query throws.
     */
    private fun commentSearchDisplayName(uri: Uri): String {
        try {
            contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (idx >= 0) {
                        return cursor.getString(idx).orEmpty().ifBlank { "comments" }
                    }
                }
            }
        } catch (_: Exception) {
            // ignore
        }
        return "comments"
    }

    /**
     * Pedigree templates live in their own preferences file; a copy left in "pdb_ui_layout" is
     * read as a fallback by readPersistent and moved out by writePersistent.
     */
    private val pedigreeTemplatesPrefs = "pdb_pedigree_templates"
    private val pedigreeTemplatesKey = "pdb_pedigree_templates_v1"

  /**
   * Calls window[callbackId] with the snippet: the id is reduced by sanitizeBridgeCallbackId so it
   * fits inside the quoted property name, and JSONObject.quote turns any text into a valid JS
   * string literal. Both the share-file picker and the comment-search picker answer through here.
   */
  private fun dispatchDigiloftPickCallback(callbackId: String, snippet: String) {
    // Before onCreate has created the WebView there is no page to call, so the result is dropped.
    if (!::webView.isInitialized) return
    val safeId = sanitizeBridgeCallbackId(callbackId)
    val payload = JSONObject.quote(snippet)
    // Posted to the UI thread because WebView methods must run there, and this is reached from
    // bridge threads as well as result callbacks.
    runOnUiThread {
      try {
        webView.evaluateJavascript(
            "try{var cb=window['$safeId'];if(typeof cb==='function')cb($payload);}catch(e){console.error(e);}",
            null)
      } catch (_: Exception) {}
    }
  }

  /**
   * Trims, maps empty to "k", replaces every character outside letters, digits, '_' and '-' with
   * '_', and caps at 120. Example: "pdb table/cols" becomes "pdb_table_cols"; keys that differ
   * only in replaced characters map to the same file.
   */
  private fun sanitizeStorageKey(key: String): String {
    return key.trim().ifEmpty { "k" }.replace(Regex("[^a-zA-Z0-9_-]"), "_").take(120)
  }

  private fun isTrialPersistentKey(key: String?): Boolean {
    val k = key?.trim().orEmpty()
    return k == FREE_TRIAL_STORAGE_KEY || k == TRIAL_ANCHOR_STORAGE_KEY
  }

  /**
   * Keys matched here (the pdb_table_cols_ prefix or the listed names) are mirrored by
   * writePersistent into the "pdb_ui_layout" preferences and used as a fallback by readPersistent.
   */
  private fun isLayoutPersistentKey(key: String?): Boolean {
    val k = key?.trim().orEmpty()
    if (k.isEmpty()) return false
    if (k.startsWith("pdb_table_cols_")) return true
    return k == "pdb_ui_layout_snapshot_v1" ||
        k == "pdb_android_main_list_cols_v1" ||
        k == "pdb_android_active_list_cols_v1" ||
        k == "pdb_saved_list_cols_v1" ||
        k == "pdb_desktop_main_list_cols_v1" ||
        k == "pdb_pc_user_col_widths_v1" ||
        k == "pdb_breeder_analysis_col_widths_v1" ||
        k == "pdbBreedingYearListColPrefs" ||
        k == "pdb_lists_pane_split_v1"
  }

  /**
   * Crash logs go to app-internal storage under filesDir/crash-logs.
   */
  private fun crashLogsDir(): File = File(filesDir, "crash-logs")

  private fun hideNativeSplash() {
    nativeSplash.visibility = View.GONE
  }

  private fun showNativeSplash() {
    nativeSplash.visibility = View.VISIBLE
  }

  /**
   * Adds the row-pick script at document start for frames whose origin is the given host; on
   * WebView builds without DOCUMENT_START_SCRIPT nothing is installed. The script sends picked row
   * text and links to window.parent with postMessage.
   */
  private fun installBenzingPagePickScript(target: WebView) {
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return
    WebViewCompat.addDocumentStartJavaScript(
        target,
        BENZING_PICK_USER_SCRIPT,
        setOf("https://oneloftrace.live"))
  }

  /**
   * Runs on every create before the first load: clears the WebView cache, deletes its on-disk
   * cache folders, drops session cookies and records a marker in "pdb_webview_boot". Each step has
   * its own try so one failure does not skip the rest.
   */
  private fun purgeWebViewHttpCaches() {
    try {
      webView.clearCache(true)
    } catch (_: Exception) {}
    listOf(
            File(cacheDir, "WebView"),
            File(dataDir, "cache/WebView"),
            File(dataDir, "app_webview/Default/Cache"),
            File(dataDir, "app_webview/Default/Code Cache"),
            File(dataDir, "app_webview/Default/GPUCache"))
        .forEach { d ->
          try {
            if (d.exists()) d.deleteRecursively()
          } catch (_: Exception) {}
        }
    try {
      CookieManager.getInstance().removeSessionCookies(null)
    } catch (_: Exception) {}
    try {
      getSharedPreferences("pdb_webview_boot", MODE_PRIVATE)
          .edit()
          .putInt("purged_version", 18287)
          .apply()
    } catch (_: Exception) {}
  }

  /**
   * Second-resolution stamp, so two logs written in the same second share a name and the later one
   * overwrites the earlier.
   */
  private fun nowCrashStamp(): String {
    val fmt = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US)
    return fmt.format(Date())
  }

  /**
   * The whole body sits in one try because it runs inside the uncaught-exception handler, where a
   * second exception must not escape.
   */
  private fun writeCrashLogToFile(threadName: String, throwable: Throwable) {
    try {
      val dir = crashLogsDir()
      if (!dir.exists()) dir.mkdirs()

      val file = File(dir, "crash_${nowCrashStamp()}.log")
      val stack = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }.toString()
      val content = buildString {
        appendLine("DIGI-LOFT Android crash log")
        appendLine("time=${Date()}")
        appendLine("thread=$threadName")
        appendLine("appVersion=18.287 (18287)")
        appendLine("device=${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}")
        appendLine("android=${android.os.Build.VERSION.RELEASE} (SDK ${android.os.Build.VERSION.SDK_INT})")
        appendLine()
        appendLine(stack)
      }
      file.writeText(content, Charsets.UTF_8)

      // Keeps the first MAX_CRASH_LOG_FILES files in LastModifiedDescending order and deletes the
      // rest; with 12 files, the last two in that order are deleted.
      val files = dir.listFiles()?.filter { it.isFile }?.sortedWith(LastModifiedDescending()) ?: emptyList()
      files.drop(MAX_CRASH_LOG_FILES).forEach {
        try {
          it.delete()
        } catch (_: Exception) {}
      }
    } catch (_: Exception) {}
  }

  /**
   * Newest log by lastModified, or null when the folder is missing (listFiles returns null) or
   * empty.
   */
  private fun readLatestCrashLogFile(): File? {
    val dir = crashLogsDir()
    return dir.listFiles()?.filter { it.isFile }?.maxByOrNull { it.lastModified() }
  }

  /**
   * Takes a share already staged in the intent, otherwise stages one from the intent's content,
   * otherwise falls back to a small text extra. Each branch resets the other share fields so one
   * kind is pending; with nothing to take, the current pending share stays as it was.
   */
  private fun enqueueIncomingShareFromIntent(src: Intent) {
    val staged =
        DigiloftShareIntent.takeStagedShareFromIntent(src)
            ?: DigiloftShareIntent.stageIncomingShare(this, src, contentResolver)
    if (staged != null) {
      pendingIncomingShareFile = staged.file
      pendingIncomingShareKind = staged.kind
      pendingIncomingShareTooLarge = staged.tooLarge
      pendingIncomingShareSnippet = null
      // The event may reach an empty page during onCreate; onPageFinished dispatches it again once
      // the app page has loaded.
      dispatchPendingShareSnippetToWebView()
      return
    }
    val head = DigiloftShareIntent.takeSmallSnippetExtra(src)?.trim().orEmpty()
    if (head.isNotBlank()) {
      pendingIncomingShareSnippet = head
      pendingIncomingShareFile = null
      pendingIncomingShareKind = "snippet"
      pendingIncomingShareTooLarge = false
      dispatchPendingShareSnippetToWebView()
    }
  }

  /**
   * A file counts only while it still exists on disk; a too-large marker counts even without a
   * file or text.
   */
  private fun hasPendingIncomingShare(): Boolean {
    if (pendingIncomingShareTooLarge) return true
    if (pendingIncomingShareFile?.isFile == true) return true
    return !pendingIncomingShareSnippet.isNullOrBlank()
  }

  /**
   * Only clears the fields; the staged file is not deleted from disk here.
   */
  private fun clearPendingIncomingShare() {
    pendingIncomingShareSnippet = null
    pendingIncomingShareKind = ""
    pendingIncomingShareTooLarge = false
    pendingIncomingShareFile = null
  }

  /**
   * The event carries only pending:true; the page then pulls details through takePendingShareMeta
   * and takePendingShareSnippet, or fetches /incoming/share.json.
   */
  private fun dispatchPendingShareSnippetToWebView() {
    if (!hasPendingIncomingShare() || !::webView.isInitialized) return
    runOnUiThread {
      try {
        webView.evaluateJavascript(
            "try{window.dispatchEvent(new CustomEvent(\"pdb-android-import-snippet\",{detail:{pending:true}}));}catch(e){}",
            null)
      } catch (_: Exception) {}
    }
  }

  /**
   * Target and URI are both JSON-quoted into the event detail, so an empty URI arrives as "".
   */
  private fun dispatchTreeFolderToWeb(target: String, uriString: String) {
    val t = JSONObject.quote(target)
    val u = JSONObject.quote(uriString)
    runOnUiThread {
      try {
        webView.evaluateJavascript(
            "try{window.dispatchEvent(new CustomEvent(\"pdb-android-tree-folder\",{detail:{target:$t,uri:$u}}));}catch(e){console.error(e);}",
            null,
        )
      } catch (_: Exception) {}
    }
  }

  /**
   * Sends s in batches into window.__pdbBridgeChunks[chunkKey], which the caller must have set to
   * '' beforehand; after the last batch it reads the buffer, deletes it and calls
   * window[callbackId] with the whole string. Example: 300000 characters with chunk 65536 go as
   * one batch of four slices up to 262144, then one batch with the remaining 37856, then the final
   * call.
   */
  private fun dispatchRoomLoadChunksToWebView(s: String, chunkKey: String, callbackId: String, chunkSize: Int, start: Int) {
    // Reached once start passes the end: the accumulated string goes to the callback and the
    // buffer entry is removed.
    if (start >= s.length) {
      webView.evaluateJavascript(
          "try{var __v=(window.__pdbBridgeChunks&&window.__pdbBridgeChunks['$chunkKey'])||'';if(window.__pdbBridgeChunks)delete window.__pdbBridgeChunks['$chunkKey'];if(typeof window['$callbackId']==='function')window['$callbackId'](__v);}catch(e){console.error(e);}",
          null,
      )
      return
    }
    // Up to four chunks are appended per evaluateJavascript call.
    val batchEnd = (chunkSize * 4 + start).coerceAtMost(s.length)
    var cursor = start
    val sb = StringBuilder("try{var __k='")
    sb.append(chunkKey).append("';")
    while (cursor < batchEnd) {
      val end = (cursor + chunkSize).coerceAtMost(batchEnd)
      val part = s.substring(cursor, end)
      // Each slice is quoted separately so it is a complete JS string literal that can be appended
      // to the buffer.
      val quoted = JSONObject.quote(part)
      sb.append("window.__pdbBridgeChunks[__k]+=").append(quoted).append(';')
      cursor = end
    }
    sb.append("}catch(e){console.error(e);}")
    // The next batch starts only from this evaluation callback, so batches arrive in order.
    webView.evaluateJavascript(sb.toString()) { _ ->
      webView.post {
        if (!activityDestroyed) {
          dispatchRoomLoadChunksToWebView(s, chunkKey, callbackId, chunkSize, batchEnd)
        }
      }
    }
  }

  /**
   * Accepts a JS identifier of at most 80 characters and otherwise returns "pdbCb", so only
   * identifier characters reach the window['...'] lookups. Example: "cb-1" becomes "pdbCb".
   */
  private fun sanitizeBridgeCallbackId(raw: String): String {
    val c = raw.trim()
    return if (c.matches(Regex("^[a-zA-Z_][a-zA-Z0-9_]*$")) && c.length <= 80) c else "pdbCb"
  }

  private fun whatsAppPackageNames(): List<String> =
      listOf("com.whatsapp", "com.whatsapp.w4b")

  /**
   * getPackageInfo throws when the package is absent or not visible, which maps to false.
   */
  private fun isPackageInstalled(pkg: String): Boolean =
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          packageManager.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
        } else {
          @Suppress("DEPRECATION")
          packageManager.getPackageInfo(pkg, 0)
        }
        true
      } catch (_: Exception) {
        false
      }

  /**
   * Uses the typed getParcelableExtra on Android 13 and later, and the deprecated untyped one
   * before that.
   */
  @Suppress("DEPRECATION")
  private fun streamUriFromShareIntent(intent: Intent): Uri? =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
      } else {
        intent.getParcelableExtra(Intent.EXTRA_STREAM)
      }

  private fun queryShareActivities(intent: Intent): List<ResolveInfo> =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        packageManager.queryIntentActivities(
            intent,
            PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()))
      } else {
        @Suppress("DEPRECATION")
        packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
      }

  /**
   * Grants read access on the stream to each activity that can receive the share, logging
   * per-package failures without stopping the loop.
   */
  private fun grantStreamUriToIntentTargets(intent: Intent, streamUri: Uri) {
    for (ri in queryShareActivities(intent)) {
      val pkg = ri.activityInfo?.packageName?.trim().orEmpty()
      if (pkg.isBlank()) continue
      try {
        grantUriPermission(pkg, streamUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
      } catch (e: Exception) {
        Log.w("PDB", "grantStreamUri pkg=$pkg", e)
      }
    }
  }

  /** Sends the share payload straight to an installed WhatsApp package, trying several MIME types. */
  private fun tryLaunchWhatsApp(intent: Intent, streamUri: Uri?): Boolean {
    // File shares try three MIME types in this order and text shares use text/plain; for each
    // installed package the first MIME type that resolves and starts wins.
    val mimeTypes =
      if (streamUri != null) listOf("*/*", "application/octet-stream", "application/json")
      else listOf("text/plain")
    for (pkg in whatsAppPackageNames()) {
      if (!isPackageInstalled(pkg)) continue
      for (mime in mimeTypes) {
        val sendIntent =
          Intent(Intent.ACTION_SEND).apply {
            type = mime
            setPackage(pkg)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (streamUri != null) {
              putExtra(Intent.EXTRA_STREAM, streamUri)
              // Setting clipData lets the read-grant flag on the intent cover the stream URI.
              clipData = ClipData.newUri(contentResolver, "share", streamUri)
            } else {
              intent.getStringExtra(Intent.EXTRA_TEXT)?.let { putExtra(Intent.EXTRA_TEXT, it) }
              intent.getStringExtra(Intent.EXTRA_SUBJECT)?.let { putExtra(Intent.EXTRA_SUBJECT, it) }
            }
          }
        if (streamUri != null) {
          grantUriPermission(pkg, streamUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // A package that cannot handle this MIME type is skipped and the next type is tried.
        if (sendIntent.resolveActivity(packageManager) != null) {
          try {
            startActivity(sendIntent)
            return true
          } catch (e: Exception) {
            Log.w("PDB", "tryLaunchWhatsApp pkg=$pkg mime=$mime", e)
          }
        }
      }
    }
    return false
  }

  private fun launchShareChooser(intent: Intent, chooserTitle: String): Boolean {
    val streamUri = streamUriFromShareIntent(intent)
    val sendIntent =
      Intent(intent).apply {
        action = Intent.ACTION_SEND
        component = null
        setPackage(null)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (streamUri != null) {
          type = "*/*"
          removeExtra(Intent.EXTRA_TEXT)
          removeExtra(Intent.EXTRA_SUBJECT)
          putExtra(Intent.EXTRA_STREAM, streamUri)
          clipData = ClipData.newUri(contentResolver, "share", streamUri)
        }
      }
    if (streamUri != null) {
      grantStreamUriToIntentTargets(sendIntent, streamUri)
    }
    return try {
      val chooser = Intent.createChooser(sendIntent, chooserTitle)
      chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      startActivity(chooser)
      true
    } catch (e: Exception) {
      Log.e("PDB", "launchShareChooser", e)
      false
    }
  }

  /** Opens the system share chooser; falls back to launching WhatsApp directly. */
  private fun launchWhatsAppOrShareChooser(intent: Intent, chooserTitle: String): Boolean {
    // The share chooser is tried first; direct WhatsApp launch runs only when starting the chooser
    // threw, and the toast only when both failed.
    if (activityDestroyed || isFinishing) return false
    val streamUri = streamUriFromShareIntent(intent)

    if (launchShareChooser(intent, chooserTitle)) {
      return true
    }
    if (tryLaunchWhatsApp(intent, streamUri)) {
      return true
    }
    Toast.makeText(
        this,
      "Could not open WhatsApp. Install WhatsApp or choose another app.",
      Toast.LENGTH_LONG,
    )
      .show()
    return false
  }

  /**
   * On the main thread the launch is posted 300 ms later and true is returned at once, before the
   * launch result is known. From a bridge thread the caller blocks until the UI thread reports the
   * result, up to 20 s; on timeout it returns false.
   */
  private fun runShareFromBridge(launcher: () -> Boolean): Boolean {
    if (activityDestroyed || isFinishing) return false
    if (Looper.myLooper() == Looper.getMainLooper()) {
      Handler(Looper.getMainLooper()).postDelayed(
        {
          if (!activityDestroyed && !isFinishing) {
            launcher()
          } else {
            // The activity went away during the delay, so the launch is skipped.
            Toast.makeText(this, "Could not open WhatsApp.", Toast.LENGTH_LONG).show()
          }
        },
        300L,
      )
      return true
    }

    // Called from a background thread: wait for the UI thread to report the launch result.
    val latch = CountDownLatch(1)
    var ok = false
    runOnUiThread {
      Handler(Looper.getMainLooper()).postDelayed(
        {
          ok = if (!activityDestroyed && !isFinishing) launcher() else false
          latch.countDown()
        },
        300L,
      )
    }
    // ok is written on the UI thread before countDown, and the latch makes that write visible here
    // after await returns.
    latch.await(20, TimeUnit.SECONDS)
    return ok
  }

  /**
   * Turns the page's name into a file stem: ".pdf" removed, other characters than letters, digits,
   * dot, underscore, hyphen and whitespace replaced, capped at 120. Example: "Hen A/B.pdf" becomes
   * "Hen A_B". Landscape is used when forced, when the stem contains breeding_list, or when the
   * HTML mentions "A4 landscape".
   */
  private fun printHtmlDocumentFromJs(defaultFileName: String?, htmlDocument: String?, forceLandscape: Boolean, sharePdf: Boolean): Boolean {
    val stem = (defaultFileName ?: "pedigree.pdf").trim().removeSuffix(".pdf")
    val safeStem = stem.replace(Regex("[^a-zA-Z0-9._\\-\\s]"), "_").ifBlank { "pedigree" }.take(120)
    val html = htmlDocument ?: return false
    if (html.isBlank()) return false
    val landscape =
      forceLandscape ||
          safeStem.contains("breeding_list", ignoreCase = true) ||
          html.contains("A4 landscape", ignoreCase = true)
    // True means the work was posted to the UI thread; print or share failures later show a toast
    // rather than changing this result.
    return try {
      runOnUiThread { startHtmlPrintDocument(safeStem, html, landscape, sharePdf) }
      true
    } catch (e: Exception) {
      Log.e("PDB", "exportPedigreePdfDocument", e)
      false
    }
  }

  /**
   * Wraps the cached PDF in a FileProvider URI, grants read access to the WhatsApp packages up
   * front, and names the clip entry stem.pdf before handing off to the chooser.
   */
  private fun sharePdfFile(file: File, safeStem: String) {
    val authority = packageName + ".fileprovider"
    val uri: Uri = FileProvider.getUriForFile(this, authority, file)
    whatsAppPackageNames().forEach { pkg ->
      try {
        grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
      } catch (_: Exception) {}
    }
    val shareIntent =
      Intent(Intent.ACTION_SEND).apply {
        type = "application/pdf"
        putExtra(Intent.EXTRA_STREAM, uri)
        clipData = android.content.ClipData.newUri(contentResolver, safeStem + ".pdf", uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
    launchWhatsAppOrShareChooser(shareIntent, "Share pedigree")
  }

  /**
   * Draws the WebView at its current size into a bitmap and adds one PDF page with the same
   * dimensions; sizes are raised to at least 1 so createBitmap never receives zero.
   */
  internal fun drawWebViewPdfPage(doc: PdfDocument, webView: WebView, pageNumber: Int) {
    val w = webView.width.coerceAtLeast(1)
    val h = webView.height.coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    webView.draw(Canvas(bitmap))
    val page =
      doc.startPage(PdfDocument.PageInfo.Builder(w, h, pageNumber).create())
    page.canvas.drawBitmap(bitmap, 0f, 0f, null)
    doc.finishPage(page)
    bitmap.recycle()
  }

  /**
   * Renders the parts one by one: a fresh WebViewClient is installed, the part is loaded, and its
   * onPageFinished draws page index + 1 and recurses. After the last part the document is written
   * to cacheDir/<stem>.pdf, closed, shared, and the print WebView is destroyed.
   */
  internal fun renderSharePdfPages(
    webView: WebView,
    parts: List<String>,
    index: Int,
    doc: PdfDocument,
    safeStem: String,
  ) {
    if (index >= parts.size) {
      val outFile = File(cacheDir, safeStem + ".pdf")
      try {
        FileOutputStream(outFile).use { doc.writeTo(it) }
        doc.close()
        sharePdfFile(outFile, safeStem)
      } catch (e: Exception) {
        Log.e("PDB", "shareWebViewPdf write", e)
        try { doc.close() } catch (_: Exception) {}
        Toast.makeText(this, "Could not share the pedigree.", Toast.LENGTH_LONG).show()
      }
      destroyPedigreePrintWebView()
      return
    }
    // Each page part is loaded in turn; once rendered it is drawn into the PDF and the next part follows.
    webView.webViewClient =
      object : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
          // Drawing is posted to a later main-loop turn instead of running inside onPageFinished.
          webView.post {
            drawWebViewPdfPage(doc, view ?: webView, index + 1)
            renderSharePdfPages(webView, parts, index + 1, doc, safeStem)
          }
        }

        override fun onReceivedError(
          view: WebView?,
          request: android.webkit.WebResourceRequest?,
          error: android.webkit.WebResourceError?,
        ) {
          // Only main-frame errors abort the export; failed images or styles still let the page
          // render.
          if (request?.isForMainFrame != true) return
          webView.post {
            try { doc.close() } catch (_: Exception) {}
            Toast.makeText(this@MainActivity, "Could not share the pedigree.", Toast.LENGTH_LONG).show()
            destroyPedigreePrintWebView()
          }
        }
      }
    try {
      webView.loadDataWithBaseURL(
        "https://appassets.androidplatform.net/assets/www/",
        parts[index],
        "text/html",
        "UTF-8",
        null,
      )
    } catch (e: Exception) {
      Log.e("PDB", "shareWebViewPdf load", e)
      destroyPedigreePrintWebView()
    }
  }

  /**
   * Splits the HTML on the page marker and drops blank parts. Example: "A<!--PDB_PAGE-->
   * <!--PDB_PAGE-->B" yields two pages, "A" and "B"; no parts means nothing is exported.
   */
  private fun shareWebViewPdf(webView: WebView, safeStem: String, html: String) {
    val parts =
      html
        .split("<!--PDB_PAGE-->")
        .map { it.trim() }
        .filter { it.isNotEmpty() }
    if (parts.isEmpty()) {
      destroyPedigreePrintWebView()
      return
    }
    val doc = PdfDocument()
    renderSharePdfPages(webView, parts, 0, doc, safeStem)
  }

  /**
   * Replaces any earlier print WebView with a hidden off-screen one sized to A4 and loads the
   * HTML; startRunnable then runs once, either sharing a PDF or opening the system print dialog.
   * It starts 350 ms after the page finishes or fails in the main frame, or after 12 s if neither
   * happens.
   */
  private fun startHtmlPrintDocument(safeStem: String, html: String, landscape: Boolean, sharePdf: Boolean = false) {
    try {
      // Makes WebView draw() render the whole document rather than just the visible area.
      WebView.enableSlowWholeDocumentDraw()
      destroyPedigreePrintWebView()
      val root = findViewById<ViewGroup>(android.R.id.content)
      // Nearly invisible WebView placed off-screen, used only to render the document.
      val webView = WebView(this)
      pedigreePrintWebView = webView
      webView.setBackgroundColor(Color.WHITE)
      // Near-zero alpha keeps the view drawing while practically invisible, and the negative left
      // margin below places it off-screen.
      webView.alpha = 0.01f
      webView.isFocusable = false
      webView.isFocusableInTouchMode = false
      webView.settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = false
        loadWithOverviewMode = true
        useWideViewPort = true
        allowFileAccess = true
      }
      // A4 size in pixels for the display density, clamped to a sane range.
      val pageW = if (landscape) (resources.displayMetrics.xdpi * 297f / 25.4f).toInt().coerceIn(800, 2400) else (resources.displayMetrics.xdpi * 210f / 25.4f).toInt().coerceIn(600, 2000)
      // Example: with xdpi and ydpi of 420, portrait width is 420 × 210 / 25.4 ≈ 3472, clamped to
      // 2000, and height 420 × 297 / 25.4 ≈ 4910, clamped to 2400; landscape swaps the A4 sides
      // and the clamp ranges.
      val pageH = if (landscape) (resources.displayMetrics.ydpi * 210f / 25.4f).toInt().coerceIn(600, 2000) else (resources.displayMetrics.ydpi * 297f / 25.4f).toInt().coerceIn(800, 2400)
      root.addView(webView, FrameLayout.LayoutParams(pageW, pageH).apply { leftMargin = -pageW; topMargin = 0 })
      // pageCreated is captured by startRunnable and both client callbacks, all of which run on
      // the main thread, so the first trigger wins.
      var pageCreated = false
      val startRunnable = Runnable {
        // The identity check makes a runnable left from a replaced print view do nothing.
        if (pageCreated || pedigreePrintWebView !== webView) return@Runnable
        pageCreated = true
        if (sharePdf) {
          try {
            shareWebViewPdf(webView, safeStem, html)
          } catch (e: Exception) {
            Log.e("PDB", "shareHtmlPdf", e)
            Toast.makeText(this@MainActivity, "Could not share the pedigree.", Toast.LENGTH_LONG).show()
            destroyPedigreePrintWebView()
          }
          return@Runnable
        }
        try {
          val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
          val adapter = webView.createPrintDocumentAdapter(safeStem)
          val builder = PrintAttributes.Builder()
          if (landscape) {
            builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4.asLandscape())
              .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
          }
          val jobName = "DIGI-LOFT — $safeStem"
          // Portrait passes null so the print dialog uses its own defaults; landscape fixes A4
          // landscape with no margins.
          val attrs = if (landscape) builder.build() else null
          val job = printManager.print(jobName, adapter, attrs)
          val pollMs = 1000L
          // Releases the print WebView once the print job has finished, or after 120 s.
          val pollRunnable =
            PrintJobPoller(job, System.currentTimeMillis(), this@MainActivity, pedigreePrintCleanupHandler)
          // The poller runs on pedigreePrintCleanupHandler, so destroyPedigreePrintWebView also
          // stops it.
          pedigreePrintCleanupHandler.postDelayed(pollRunnable, pollMs)
        } catch (e: Exception) {
          Log.e("PDB", "exportPedigreePdfDocument print", e)
          Toast.makeText(this@MainActivity, "Could not open PDF export.", Toast.LENGTH_LONG).show()
          destroyPedigreePrintWebView()
        }
      }
      webView.webViewClient =
        object : WebViewClient() {
          override fun onPageFinished(view: WebView?, url: String?) {
            if (!pageCreated) {
              // Waits 350 ms after load before capturing or printing, unless a start has already
              // happened.
              webView.postDelayed(startRunnable, 350L)
            }
          }

          override fun onReceivedError(
            view: WebView?,
            request: android.webkit.WebResourceRequest?,
            error: android.webkit.WebResourceError?,
          ) {
            if (request?.isForMainFrame == true && !pageCreated) {
              webView.postDelayed(startRunnable, 350L)
            }
          }
        }
      // Start anyway if the page never reports that it has finished loading.
      pedigreePrintCleanupHandler.postDelayed(startRunnable, 12_000L)
      try {
        // Loads the HTML with the app's asset base URL; if that throws, the HTML is written to a
        // cache file and loaded as a file URL instead, and destroyPedigreePrintWebView later
        // deletes that file.
        webView.loadDataWithBaseURL("https://appassets.androidplatform.net/assets/www/", html, "text/html", "UTF-8", null)
      } catch (_: Exception) {
        val tmp = File(cacheDir, "pdb-print-document.html")
        tmp.writeText(html, Charsets.UTF_8)
        webView.loadUrl(Uri.fromFile(tmp).toString())
      }
    } catch (e: Exception) {
      Log.e("PDB", "exportPedigreePdfDocument ui", e)
      Toast.makeText(this, "Could not open PDF export.", Toast.LENGTH_LONG).show()
    }
  }

  /**
   * Deletes any earlier capture, then returns a FileProvider URI for the fixed cache file; the
   * file itself is created by the camera. Returns null when FileProvider refuses the path.
   */
  private fun createTempCaptureUri(): Uri? {
    return try {
      deleteCaptureCacheFile()
      val file = File(cacheDir, CAPTURE_CACHE_FILE_NAME)
      FileProvider.getUriForFile(this, packageName + ".fileprovider", file)
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Same pattern for the crop output file that UCrop writes into.
   */
  private fun createCropOutputUri(): Uri? {
    return try {
      deleteCropCacheFile()
      val file = File(cacheDir, CROP_CACHE_FILE_NAME)
      FileProvider.getUriForFile(this, packageName + ".fileprovider", file)
    } catch (_: Exception) {
      null
    }
  }

  private fun deleteCaptureCacheFile() {
    try {
      File(cacheDir, CAPTURE_CACHE_FILE_NAME).delete()
    } catch (_: Exception) {}
  }

  private fun deleteCropCacheFile() {
    try {
      File(cacheDir, CROP_CACHE_FILE_NAME).delete()
    } catch (_: Exception) {}
  }

  /**
   * Builds the UCrop intent (JPEG, quality 92, free-style crop) and redirects it to
   * PdbUCropActivity with read and write grants. Returns false when no output URI can be made or
   * the launch throws, and the caller then answers the page with null.
   */
  private fun launchCropAfterCapture(source: Uri): Boolean {
    return try {
      val destination =
        createCropOutputUri() ?: return false
      val options =
        UCrop.Options().apply {
          setCompressionFormat(Bitmap.CompressFormat.JPEG)
          setCompressionQuality(92)
          setHideBottomControls(false)
          setFreeStyleCropEnabled(true)
        }
      val cropIntent =
        UCrop.of(source, destination)
          .withOptions(options)
          .getIntent(this)
          .apply {
            setClass(this@MainActivity, PdbUCropActivity::class.java)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
          }
      cropLauncher.launch(cropIntent)
      true
    } catch (e: Exception) {
      Log.e("PDB", "launchCropAfterCapture", e)
      false
    }
  }

  /**
   * Consumes the name set through setPendingCameraGalleryFileName and adds ".jpg" unless it
   * already ends in .jpg or .jpeg; example "NL-1234" becomes "NL-1234.jpg". Without a name it uses
   * pdb_photo_<millis>.jpg. On Android 10 and later the row goes under Pictures/PigeonDB.
   */
  private fun createCameraImageUri(): Uri? {
    val pendingName = pendingCameraGalleryDisplayName
    pendingCameraGalleryDisplayName = null
    val displayName =
      (pendingName?.ifEmpty { null }?.let { name ->
        if (name.endsWith(".jpg", ignoreCase = true) || name.endsWith(".jpeg", ignoreCase = true)) name
        else "$name.jpg"
      }) ?: ("pdb_photo_" + System.currentTimeMillis() + ".jpg")
    return try {
      val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
        put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/PigeonDB")
        }
      }
      contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    } catch (_: Exception) {
      null
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Saved before replacement so the new handler can chain to it and onDestroy can put it back.
    defaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { t, e ->
      try {
        // The crash log is written first, then the previous handler runs; with no previous handler
        // the process is killed with exit code 10.
        writeCrashLogToFile(t?.name ?: "unknown", e)
      } catch (_: Exception) {
      }
      val h = defaultCrashHandler
      if (h != null) {
        h.uncaughtException(t, e)
      } else {
        Process.killProcess(Process.myPid())
        exitProcess(10)
      }
    }
    val ctx = this

    webView = WebView(this)
    // Hardware layer by default; fall back to a software layer once the renderer has died in
    // this process.
    webView.setLayerType(
      if (webViewRendererGoneSessionCount > 0) View.LAYER_TYPE_SOFTWARE else View.LAYER_TYPE_HARDWARE,
      null
    )
    // The WebView and its parent are transparent, so the window background shows wherever the page
    // itself draws nothing.
    webView.setBackgroundColor(android.graphics.Color.TRANSPARENT)

    val rootFrame = FrameLayout(this).apply {
      setBackgroundColor(android.graphics.Color.TRANSPARENT)
    }
    // Dimension resources become the WebView's top and bottom margins inside the root frame.
    val iTop = resources.getDimensionPixelSize(R.dimen.app_wallpaper_inset_top)
    val iBot = resources.getDimensionPixelSize(R.dimen.app_wallpaper_inset_bottom)
    rootFrame.addView(
      webView,
      FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT,
      ).apply {
        topMargin = iTop
        bottomMargin = iBot
      },
    )
    // Added after the WebView, so the FrameLayout draws the splash on top until hideNativeSplash
    // hides it.
    nativeSplash = FrameLayout(this).apply {
      setBackgroundColor(android.graphics.Color.rgb(214, 229, 245))
      addView(
        TextView(ctx).apply {
          text = "Loading DIGI-LOFT..."
          setTextColor(android.graphics.Color.rgb(31, 52, 77))
          textSize = 16f
          typeface = Typeface.DEFAULT_BOLD
          gravity = Gravity.CENTER
        },
        FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT,
        ),
      )
    }
    rootFrame.addView(
      nativeSplash,
      FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT,
      ),
    )
    setContentView(rootFrame)

    // Maps the /assets/ path on the WebViewAssetLoader default host to the bundled assets;
    // shouldInterceptRequest falls back to it after the two /incoming paths.
    val assetLoader =
      WebViewAssetLoader.Builder()
        .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
        .build()

    // Remote WebView debugging is enabled only for debuggable builds.
    val debuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    if (debuggable) {
      WebView.setWebContentsDebuggingEnabled(true)
    }

    webView.settings.apply {
      setJavaScriptEnabled(true)
      setDomStorageEnabled(true)
      setAllowFileAccess(true)
      setAllowContentAccess(true)
      // Never serve responses from the WebView cache.
      cacheMode = WebSettings.LOAD_NO_CACHE
      setLoadWithOverviewMode(true)
      setUseWideViewPort(true)
      setSupportZoom(true)
      setBuiltInZoomControls(true)
      setDisplayZoomControls(false)
      // Lets the page load mixed content in WebView's compatibility mode.
      mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
    }

    // Created before the bridge is added, so bluetoothSyncHostStart finds a host as soon as the
    // page can call it.
    bluetoothPdbSyncHost = BluetoothPdbSyncHost(this, webView)
    // Page script reaches the bridge as window.androidBridge.
    webView.addJavascriptInterface(AndroidBridge(), "androidBridge")
    installBenzingPagePickScript(webView)

    webView.webViewClient = object : WebViewClient() {
      // Runs on a WebView background thread. The two /incoming paths are matched by path alone and
      // answered with an empty body when nothing is staged; everything else goes to the asset
      // loader.
      override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val path = request.url?.path.orEmpty()
        if (path == "/incoming/comment-search") {
          val uri = pendingCommentSearchUri
            ?: return WebResourceResponse(
              "application/octet-stream",
              null,
              ByteArrayInputStream(ByteArray(0)),
            )
          return try {
            // The picked file's stream is handed to the WebView, which reads it as the response
            // body.
            contentResolver.openInputStream(uri)?.let { input ->
              WebResourceResponse("application/octet-stream", null, input)
            } ?: WebResourceResponse("application/octet-stream", null, ByteArrayInputStream(ByteArray(0)))
          } catch (_: Exception) {
            WebResourceResponse("application/octet-stream", null, ByteArrayInputStream(ByteArray(0)))
          }
        }
        // When no staged file exists, this path falls through to the asset loader.
        if (path == "/incoming/share.json") {
          val share = pendingIncomingShareFile
          if (share != null && share.isFile) {
            return try {
              WebResourceResponse("application/json", "UTF-8", FileInputStream(share))
            } catch (_: Exception) {
              WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0)))
            }
          }
        }
        return assetLoader.shouldInterceptRequest(request.url)
      }
      override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Re-sends the share event after every page load, so a share queued before the page
        // existed still reaches it.
        dispatchPendingShareSnippetToWebView()
      }

      /**
       * Logs the renderer loss, shows the native splash and recreates the activity; after more
       * than two losses the user is asked to restart the app instead.
       */
      override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // Only the main WebView is handled; other WebViews, such as the print view, get false.
        if (view !== webView) return false
        webViewRendererGoneCount += 1
        // The session count keeps rising across recreations; webViewRendererGoneCount is an
        // instance field and starts at 0 in each recreated activity.
        webViewRendererGoneSessionCount += 1
        try {
          writeCrashLogToFile(
            "webview-renderer",
            RuntimeException("WebView renderer gone crash=" + detail.didCrash() + " count=" + webViewRendererGoneCount),
          )
        } catch (_: Exception) {
        }
        showNativeSplash()
        if (webViewRendererGoneCount <= 2 && !activityDestroyed) {
          Handler(Looper.getMainLooper()).post {
            // Recreation is posted and re-checks activityDestroyed, since the activity may be
            // closing by the time it runs.
            if (!activityDestroyed) recreate()
          }
          return true
        }
        Toast.makeText(
          this@MainActivity,
          "DIGI-LOFT could not start. Close the app and open it again.",
          Toast.LENGTH_LONG,
        ).show()
        return true
      }
    }
    webView.webChromeClient = object : WebChromeClient() {
      // Native dialogs for JS alert() and confirm().
      override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        // Each JsResult is confirmed or cancelled, including when the dialog is dismissed, so the
        // page script waiting on alert() continues.
        AlertDialog.Builder(this@MainActivity)
          .setTitle("DIGI-LOFT")
          .setMessage(message.orEmpty())
          .setPositiveButton(android.R.string.ok) { _, _ -> result?.confirm() }
          .setOnCancelListener { result?.cancel() }
          .show()
        return true
      }

      override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        // OK maps to true and Cancel or dismissal to false for the page's confirm() call.
        AlertDialog.Builder(this@MainActivity)
          .setTitle("DIGI-LOFT")
          .setMessage(message.orEmpty())
          .setPositiveButton(android.R.string.ok) { _, _ -> result?.confirm() }
          .setNegativeButton(android.R.string.cancel) { _, _ -> result?.cancel() }
          .setOnCancelListener { result?.cancel() }
          .show()
        return true
      }

      /**
       * Opens the system document picker; image inputs also get a camera capture, either directly
       * (capture requested) or as an extra option in the chooser.
       */
      override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?,
      ): Boolean {
        // Any earlier callback still waiting is answered with null before the new one replaces it,
        // and camera state from an earlier chooser is reset.
        this@MainActivity.filePathCallback?.onReceiveValue(null)
        this@MainActivity.filePathCallback = filePathCallback
        this@MainActivity.pendingCameraCaptureUri = null
        this@MainActivity.expectingCameraThenCrop = false

        if (filePathCallback == null) return false

        // Accept types are trimmed, blanks dropped and duplicates merged.
        val acceptedMimes = (fileChooserParams?.acceptTypes ?: emptyArray())
          .mapNotNull { it?.trim() }
          .filter { it.isNotEmpty() }
          .toSet()
        val imageOnly = acceptedMimes.isEmpty() || acceptedMimes.any { it.startsWith("image/", ignoreCase = true) }

        val allowMultiple = fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE
        val pickIntent =
          Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = if (imageOnly) "image/*" else "*/*"
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
            if (acceptedMimes.isNotEmpty()) {
              // EXTRA_MIME_TYPES narrows the picker to the accepted types while the main type
              // stays broad.
              putExtra(Intent.EXTRA_MIME_TYPES, acceptedMimes.toTypedArray())
            }
          }

        return try {
          val wantsCapture = fileChooserParams?.isCaptureEnabled == true
          // The page asked for capture: the camera opens directly, falling back to the picker when
          // no capture URI can be made.
          if (imageOnly && wantsCapture) {
            val captureUri = createTempCaptureUri()
            if (captureUri == null) {
              fileChooserLauncher.launch(pickIntent)
              return true
            }
            this@MainActivity.pendingCameraCaptureUri = captureUri
            this@MainActivity.expectingCameraThenCrop = true
            val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
              putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
              addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            fileChooserLauncher.launch(captureIntent)
          } else if (imageOnly) {
            // Image input without capture: the picker opens inside a chooser that also offers the
            // camera; a picked file returns through the gotAny branch of fileChooserLauncher.
            val captureUri = createTempCaptureUri()
            if (captureUri == null) {
              fileChooserLauncher.launch(pickIntent)
              return true
            }
            this@MainActivity.pendingCameraCaptureUri = captureUri
            this@MainActivity.expectingCameraThenCrop = true
            val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
              putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
              addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser =
              Intent.createChooser(
                pickIntent,
                "Select photo",
              ).apply { putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(captureIntent)) }
            fileChooserLauncher.launch(chooser)
          } else {
            // Non-image types: document picker only
            fileChooserLauncher.launch(pickIntent)
          }
          true
        } catch (_: Exception) {
          // If a launch throws, chooser state is reset and false is returned.
          this@MainActivity.filePathCallback = null
          this@MainActivity.pendingCameraCaptureUri = null
          this@MainActivity.expectingCameraThenCrop = false
          false
        }
      }
    }

    // Queue shared content before the first page load.
    enqueueIncomingShareFromIntent(intent)
    // Runs on every create, before the app page loads.
    purgeWebViewHttpCaches()
    // Per-build URL so HTTP cache cannot replay an older shell.
    val build = "18.287".filter { ch ->
      ch.isLetterOrDigit() || ch == '.' || ch == '_' || ch == '-'
    }
    // The v query parameter carries the build string kept by the filter above, so each build loads
    // under a different URL.
    webView.loadUrl("https://appassets.androidplatform.net/assets/www/app.html?v=$build")

    // Back presses are routed through runHardwareBack instead of the default finish.
    onBackPressedDispatcher.addCallback(
      this,
      object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
          runHardwareBack()
        }
      },
    )
  }

  /**
   * Lets the page handle back first; otherwise a second press within 1.8 s starts the exit flow.
   */
  private fun runHardwareBack() {
    if (::webView.isInitialized && !activityDestroyed) {
      // evaluateJavascript hands back the JSON form of the result, so the string "true" means the
      // page handled the back press.
      webView.evaluateJavascript(
        "(function(){ try { return !!(window.appHandleNativeBack && window.appHandleNativeBack()); } catch(e){ return false; } })();"
      ) { s ->
        if (s != "true") {
          val now = System.currentTimeMillis()
          // Example: presses at t and t + 1500 ms start the exit flow; a press at t + 2000 ms
          // shows the toast again and becomes the new reference time.
          if (now - lastBackPressMs <= 1800L) {
            flushLoftThenFinish()
            return@evaluateJavascript
          }
          lastBackPressMs = now
          Toast.makeText(
            this,
            "Press back again to exit (or use Exit button).",
            Toast.LENGTH_SHORT,
          ).show()
        }
      }
    }
  }

  /**
   * Removes the 12-second fallback finish(); called when the page cancels the exit or finishes it
   * itself.
   */
  private fun cancelPendingExitFallback() {
    exitFallbackRunnable?.let { exitHandler.removeCallbacks(it) }
    exitFallbackRunnable = null
  }

  /**
   * Asks the page to confirm and save before exiting; finishes anyway after 12 s unless the
   * pending exit is cancelled.
   */
  private fun flushLoftThenFinish() {
    if (::webView.isInitialized && !activityDestroyed) {
      // Any earlier fallback is removed first, so at most one is pending.
      cancelPendingExitFallback()
      val runnable = Runnable {
        if (!activityDestroyed && !isFinishing) {
          finish()
        }
      }
      exitFallbackRunnable = runnable
      exitHandler.postDelayed(runnable, 12000L)
      // The page asks for confirmation unless __pdbExitConfirmed is already set, flushes pending
      // saves, saves immediately, asks again if saving failed, then calls requestExit or
      // cancelPendingExit. If the page never calls back, the fallback finishes the activity.
      webView.evaluateJavascript(
        "(function(){\n" +
          "  function cancelExit() {\n" +
          "    try { if (window.androidBridge && androidBridge.cancelPendingExit) androidBridge.cancelPendingExit(); } catch (e) {}\n" +
          "  }\n" +
          "  try {\n" +
          "    if (!window.__pdbExitConfirmed && !confirm('Are you sure you want to exit DIGI-LOFT?')) {\n" +
          "      cancelExit();\n" +
          "      return;\n" +
          "    }\n" +
          "    window.__pdbExitConfirmed = true;\n" +
          "    var p = (typeof window.flushPendingSaveState==='function') ? window.flushPendingSaveState() : Promise.resolve(true);\n" +
          "    Promise.resolve(p).then(function(ok){\n" +
          "      return (ok && typeof window.saveState==='function') ? window.saveState({immediate:true}) : ok;\n" +
          "    }).then(function(ok){\n" +
          "      if (!ok && !confirm('DIGI-LOFT could not save the loft. Exit anyway?')) { cancelExit(); return; }\n" +
          "      if (window.androidBridge && androidBridge.requestExit) androidBridge.requestExit();\n" +
          "    }, function(){\n" +
          "      if (window.androidBridge && androidBridge.requestExit) androidBridge.requestExit();\n" +
          "    });\n" +
          "  } catch (e) {\n" +
          "    if (window.androidBridge && androidBridge.requestExit) androidBridge.requestExit();\n" +
          "  }\n" +
          "  return true;\n" +
          "})();",
        null,
      )
      return
    }
    // Without a WebView there is nothing to save, so the activity finishes at once.
    finish()
  }

    // ── Lifecycle — flush the state when going to the background ─────────────

    override fun onPause() {
        super.onPause()
        // Both onPause and onStop ask the page to flush, so the page's flush runs twice when both
        // occur.
        triggerJsFlush()
    }

    override fun onStop() {
        super.onStop()
        triggerJsFlush()
    }

    /** Makes the page save its unsaved state at once when the app goes to the background. */
    private fun triggerJsFlush() {
        // There is nothing to flush after destruction.
        if (activityDestroyed) return
        // Fire-and-forget: no callback is registered and the lifecycle does not wait for the save
        // to complete.
        webView.evaluateJavascript("""
            try {
                if (typeof window.flushPendingSaveState === 'function') {
                    window.flushPendingSaveState();
                }
            } catch(e) {}
        """.trimIndent(), null)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent replaces the stored one and its share is queued; onResume then announces
        // it to the page.
        setIntent(intent)
        enqueueIncomingShareFromIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        if (hasPendingIncomingShare()) {
            dispatchPendingShareSnippetToWebView()
        }
    }

    /**
     * Removes every pending start and poll callback, detaches and destroys the print WebView, and
     * deletes the fallback HTML file. It is not private, so code outside this class may call it.
     */
    fun destroyPedigreePrintWebView() {
        pedigreePrintCleanupHandler.removeCallbacksAndMessages(null)
        pedigreePrintWebView?.let { wv ->
            try {
                (wv.parent as? android.view.ViewGroup)?.removeView(wv)
            } catch (_: Exception) {
            }
            try {
                wv.stopLoading()
                wv.destroy()
            } catch (_: Exception) {
            }
        }
        pedigreePrintWebView = null
        try {
            File(cacheDir, "pdb-print-document.html").delete()
        } catch (_: Exception) {
        }
    }

    /**
     * activityDestroyed is set first so background tasks and posted runnables stop touching the
     * WebView. Outstanding file callbacks are answered with null before the executors shut down;
     * shutdown lets queued tasks run, and they check the flag.
     */
    override fun onDestroy() {
        activityDestroyed = true
        Thread.setDefaultUncaughtExceptionHandler(defaultCrashHandler)
        bluetoothPdbSyncHost?.stop()
        bluetoothPdbSyncHost = null
        destroyPedigreePrintWebView()
        // Safely end the file picker callbacks
        pendingAfterCropCallback?.onReceiveValue(null)
        pendingAfterCropCallback = null
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
        pendingBackupJson = null
        expectingCameraThenCrop = false
        pendingCameraCaptureUri = null
        pdbIoExecutor.shutdown()
        pdbDiscoveryExecutor.shutdown()
        pdbPhotoExecutor.shutdown()
        webView.destroy()
        super.onDestroy()
    }

    /**
     * One probe outcome; reason becomes a key in the discovery JSON's probeResults counts.
     */
    private data class ProbeResult(val host: String, val hit: Boolean, val reason: String)

    inner class AndroidBridge {

        /**
         * Last reported update progress; reportUpdateProgress skips a call that would repeat it.
         */
        private var lastReportedUpdatePct = -1
        private var lastReportedUpdateLabel = ""

        /**
         * Stable device id (`'and:'` + ANDROID_ID).
         * A missing, short or known unreliable id gives an empty string.
         */
        @JavascriptInterface
        fun getAndroidDeviceId(): String {
            return try {
                val ssaid = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                    ?.trim()
                    .orEmpty()
                when {
                    ssaid.length < 8 -> ""
                    ssaid == "9774d56d682e549c" -> "" // known unreliable ANDROID_ID value
                    else -> "and:$ssaid"
                }
            } catch (_: Exception) {
                ""
            }
        }

        /**
         * Looks up the key file pdb_kv_<key>.txt first; an empty or missing file falls through to
         * the trial preferences, then the layout preferences, then the template preferences with
         * the layout copy as fallback, and finally "".
         */
        @JavascriptInterface
        fun readPersistent(key: String): String {
            return try {
                val file = File(filesDir, "pdb_kv_${sanitizeStorageKey(key)}.txt")
                if (file.exists() && file.isFile) {
                    val content = file.readText(Charsets.UTF_8)
                    if (content.isNotEmpty()) return content
                }
                if (isTrialPersistentKey(key)) {
                    // The mirrored preferences use the raw key, while the file name uses the
                    // sanitized key.
                    return getSharedPreferences("pdb_trial_anchor", MODE_PRIVATE).getString(key, "").orEmpty()
                }
                if (isLayoutPersistentKey(key)) {
                    return getSharedPreferences("pdb_ui_layout", MODE_PRIVATE).getString(key, "").orEmpty()
                }
                if (key.trim() == pedigreeTemplatesKey) {
                    // A missing entry in the templates file (null) falls back to the copy in the
                    // layout preferences.
                    return getSharedPreferences(pedigreeTemplatesPrefs, MODE_PRIVATE).getString(pedigreeTemplatesKey, null)
                        ?: getSharedPreferences("pdb_ui_layout", MODE_PRIVATE).getString(pedigreeTemplatesKey, "").orEmpty()
                }
                ""
            } catch (_: Exception) {
                ""
            }
        }

        @JavascriptInterface
        fun writePersistent(key: String, value: String): Boolean {
            return try {
                File(filesDir, "pdb_kv_${sanitizeStorageKey(key)}.txt").writeText(value, Charsets.UTF_8)
                if (isTrialPersistentKey(key)) {
                    getSharedPreferences("pdb_trial_anchor", MODE_PRIVATE)
                        .edit()
                        .putString(key, value)
                        .commit()
                }
                if (isLayoutPersistentKey(key)) {
                    val layout = getSharedPreferences("pdb_ui_layout", MODE_PRIVATE)
                    val editor = layout.edit().putString(key, value)
                    // Moves the templates value out of the layout preferences during a layout
                    // write: it is copied to its own file if not already there, then removed from
                    // the layout file in the same commit.
                    if (layout.contains(pedigreeTemplatesKey)) {
                        val pedTpl = getSharedPreferences(pedigreeTemplatesPrefs, MODE_PRIVATE)
                        if (!pedTpl.contains(pedigreeTemplatesKey)) {
                            pedTpl.edit().putString(pedigreeTemplatesKey, layout.getString(pedigreeTemplatesKey, "") ?: "").commit()
                        }
                        editor.remove(pedigreeTemplatesKey)
                    }
                    editor.commit()
                } else if (key.trim() == pedigreeTemplatesKey) {
                    getSharedPreferences(pedigreeTemplatesPrefs, MODE_PRIVATE)
                        .edit()
                        .putString(pedigreeTemplatesKey, value)
                        .commit()
                }
                true
            } catch (_: Exception) {
                false
            }
        }

        @JavascriptInterface
        fun removePersistent(key: String): Boolean {
            // Deletes only the key file; values mirrored into SharedPreferences remain, so
            // readPersistent can still return them.
            return try {
                val file = File(filesDir, "pdb_kv_${sanitizeStorageKey(key)}.txt")
                if (file.exists()) file.delete()
                true
            } catch (_: Exception) {
                false
            }
        }

        @JavascriptInterface
        fun readSharedPigeonImportsJson(): String {
            return try {
                // Repository exceptions become "" here and false in the write method below.
                structuredStateRepository.readSharedPigeonImportsJson()
            } catch (_: Exception) {
                ""
            }
        }

        @JavascriptInterface
        fun writeSharedPigeonImportsJson(json: String?): Boolean {
            return try {
                structuredStateRepository.writeSharedPigeonImportsJson(json ?: "")
            } catch (_: Exception) {
                false
            }
        }

        @JavascriptInterface
        fun pickDigiloftShareFile(callbackId: String?) {
            // A blank callback name is ignored; the name is stored on the UI thread just before
            // the picker opens, and a failed launch answers it with "".
            val cb = callbackId?.trim().orEmpty()
            if (cb.isBlank()) return
            runOnUiThread {
                try {
                    pendingDigiloftPickCallback = cb
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "*/*"
                        putExtra(
                            Intent.EXTRA_MIME_TYPES,
                            arrayOf(
                                "application/vnd.digiloft.pigeon+json",
                                "application/json",
                                "text/plain",
                                "application/octet-stream",
                            ),
                        )
                    }
                    digiloftSharePickLauncher.launch(intent)
                } catch (e: Exception) {
                    android.util.Log.e("PDB", "pickDigiloftShareFile", e)
                    pendingDigiloftPickCallback = null
                    dispatchDigiloftPickCallback(cb, "")
                }
            }
        }

        /**
         * Opens the system (Storage Access Framework) dialog to pick a file for
         * the comment search.
         *
         * @param callbackId id of the callback that receives the result.
         * @param kind "pdf" picks a PDF; otherwise Excel spreadsheets are offered.
         */
        @JavascriptInterface
        fun pickCommentSearchFile(callbackId: String?, kind: String?) {
            val cb = callbackId?.trim().orEmpty()
            if (cb.isBlank()) return
            // Case-insensitive, so "PDF" also selects the PDF picker.
            val wantPdf = kind?.trim().equals("pdf", ignoreCase = true)
            runOnUiThread {
                try {
                    pendingCommentSearchCallback = cb
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = if (wantPdf) "application/pdf" else "*/*"
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        // The persistable flag lets commentSearchPickLauncher keep read access
                        // across restarts.
                        addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                        if (!wantPdf) {
                            // MIME filter for Excel only.
                            putExtra(
                                Intent.EXTRA_MIME_TYPES,
                                arrayOf(
                                    "application/vnd.ms-excel",
                                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                                    "application/vnd.ms-excel.sheet.macroEnabled.12",
                                ),
                            )
                        }
                    }
                    commentSearchPickLauncher.launch(intent)
                } catch (e: Exception) {
                    android.util.Log.e("PDB", "pickCommentSearchFile", e)
                    pendingCommentSearchCallback = null
                    // On failure the callback gets an empty snippet.
                    dispatchDigiloftPickCallback(cb, "")
                }
            }
        }

        /**
         * Stages a file URI for the comment search. Only a URI that is already staged,
         * or one the app holds a persisted read permission for, is accepted.
         */
        @JavascriptInterface
        fun stageCommentSearchUri(raw: String?): Boolean {
            val value = raw?.trim().orEmpty()
            if (value.isEmpty()) return false
            val uri = try {
                Uri.parse(value)
            } catch (_: Exception) {
                return false
            }
            // An already staged URI; otherwise it needs a persisted read permission.
            if (uri == pendingCommentSearchUri) return true
            return try {
                val persisted = contentResolver.persistedUriPermissions
                if (persisted.isEmpty()) return false
                // Only a persisted read grant for exactly this URI makes it eligible; it then
                // replaces the staged comment-search file.
                val ok = persisted.any { it.uri == uri && it.isReadPermission }
                if (!ok) return false
                pendingCommentSearchUri = uri
                true
            } catch (_: Exception) {
                false
            }
        }

        /**
         * JSON { kind: "snippet"|"backup", size: Number, url: String, tooLarge: bool, pending: bool }
         * describing the pending shared content; "{}" on failure.
         */
        @JavascriptInterface
        fun takePendingShareMeta(): String {
            return try {
                val f = pendingIncomingShareFile
                // A blank kind falls back to "backup" when a file is staged and "snippet"
                // otherwise.
                val kinded = pendingIncomingShareKind.takeIf { !it.isNullOrBlank() }
                    ?: if (f != null) "backup" else "snippet"
                JSONObject()
                    .put("kind", kinded)
                    .put("size", f?.length() ?: (pendingIncomingShareSnippet?.length ?: 0))
                    .put("url", "https://appassets.androidplatform.net/incoming/share.json")
                    .put("tooLarge", pendingIncomingShareTooLarge)
                    .put("pending", hasPendingIncomingShare())
                    .toString()
            } catch (_: Exception) {
                "{}"
            }
        }

        /** Clears the pending shared content. */
        @JavascriptInterface
        fun clearPendingShareFile() {
            clearPendingIncomingShare()
        }

        /**
         * Returns and consumes the pending shared text; a "snippet" file of up to 256 kB
         * is read from disk.
         */
        @JavascriptInterface
        fun takePendingShareSnippet(): String {
            // Pending text is returned and cleared first, leaving a staged file untouched.
            pendingIncomingShareSnippet?.trim()?.takeIf { it.isNotBlank() }?.let { snip -> pendingIncomingShareSnippet = null; return snip }
            val f = pendingIncomingShareFile?.takeIf { it.isFile } ?: return ""
            // Only a "snippet" file of at most 262144 bytes is read here, and the whole pending
            // share is then cleared; a 300 kB file returns "" and stays pending for the page to
            // fetch from /incoming/share.json.
            if (pendingIncomingShareKind == "snippet" && f.length() <= (256L * 1024L)) {
                return try {
                    val txt = f.readText(Charsets.UTF_8)
                    clearPendingIncomingShare()
                    txt
                } catch (_: Exception) { "" }
            }
            return ""
        }

        /** Loads the structured state (JSON) from the Room database. */
        @JavascriptInterface
        fun loadStructuredStateFromRoom(): String {
            // runBlocking on the IO dispatcher holds the bridge thread until the Room read
            // returns.
            return runBlocking(Dispatchers.IO) {
                this@MainActivity.loadStructuredStateFromRoom()
            }
        }

        /** Saves the structured state (JSON) to the Room database. */
        @JavascriptInterface
        fun saveStructuredStateToRoom(json: String): Boolean {
            return runBlocking(Dispatchers.IO) {
                this@MainActivity.saveStructuredStateToRoom(json)
            }
        }

        /** Starts a background Room read (pdbIoExecutor); the page then reads the result in chunks. */
        @JavascriptInterface
        fun beginRoomStartupLoad() {
            // Reset before the task is queued, so a length poll right after this call returns -1
            // rather than stale data.
            roomStartupReady = false
            roomStartupJson = null
            pdbIoExecutor.execute {
                val payload = try {
                    // A failed read stores "" and still marks ready, so the page sees length 0
                    // instead of polling forever.
                    runBlocking { this@MainActivity.beginRoomStartupLoadJson() }
                } catch (e: Exception) {
                    android.util.Log.e("PDB", "beginRoomStartupLoad", e)
                    ""
                }
                roomStartupJson = payload
                roomStartupReady = true
            }
        }

        /**
         * Page sequence: beginRoomStartupLoad, poll this until it stops returning -1, read chunks
         * up to that length, then clearRoomStartupLoad.
         */
        @JavascriptInterface
        fun roomStartupLoadLength(): Int {
            if (!roomStartupReady) return -1
            return roomStartupJson?.length ?: 0
        }

        @JavascriptInterface
        fun readRoomStartupLoadChunk(offset: Int, size: Int): String {
            val full = roomStartupJson ?: return ""
            if (!roomStartupReady || offset < 0 || offset >= full.length) return ""
            val safeSize = size.coerceIn(1, 2 * 1024 * 1024)
            return full.substring(offset, minOf(offset + safeSize, full.length))
        }

        @JavascriptInterface
        fun clearRoomStartupLoad() {
            roomStartupJson = null
            roomStartupReady = false
        }

        /** Returns the number of pigeons stored in Room. */
        @JavascriptInterface
        fun getRoomPigeonCount(): Int {
            return runBlocking(Dispatchers.IO) {
                this@MainActivity.getRoomPigeonCount()
            }
        }

        // ── Room – photos of single pigeons ────

        /**
         * Starts loading the photo text of one pigeon from Room in the background
         * (pdbPhotoExecutor). [pigeonPhotoReadLength] reports the state of the read.
         *
         * @param pigeonId pigeon id
         * @param slot     photo slot, "photo" by default
         */
        @JavascriptInterface
        fun beginPigeonPhotoRead(pigeonId: String?, slot: String?) {
            // Resets the shared text and flag before the read is queued; the result is stored on
            // pdbPhotoExecutor.
            pigeonPhotoReady = false
            pigeonPhotoText = null
            // A null id becomes "" and a null slot becomes "photo".
            val id = pigeonId ?: ""
            val slotKey = slot ?: "photo"
            pdbPhotoExecutor.execute {
                val result = try {
                    runBlocking { this@MainActivity.readPigeonPhotoText(id, slotKey) }
                } catch (e: Exception) {
                    android.util.Log.e("PDB", "beginPigeonPhotoRead", e)
                    ""
                }
                pigeonPhotoText = result
                pigeonPhotoReady = true
            }
        }

        /** @return length of the loaded text, -1 while the read has not finished. */
        @JavascriptInterface
        fun pigeonPhotoReadLength(): Int {
            // -1 while the read runs, otherwise the text length (0 when nothing was found or the
            // read failed).
            if (!pigeonPhotoReady) return -1
            return pigeonPhotoText?.length ?: 0
        }



    /** Returns one chunk of the prepared photo text; `size` is clamped to 1..65536. */
    @JavascriptInterface
    fun readPigeonPhotoChunk(offset: Int, size: Int): String {
      // Size is clamped to 1..65536. Example: text of 100000 characters, offset 65536, size 70000
      // gives 34464 characters, the rest of the text.
      val text = pigeonPhotoText ?: return ""
      if (pigeonPhotoReady && offset >= 0 && offset < text.length) {
        return text.substring(offset, minOf(size.coerceIn(1, 65536) + offset, text.length))
      }
      return ""
    }

    /** Drops the photo text held for chunked reads. */
    @JavascriptInterface
    fun clearPigeonPhotoRead() {
      // Releases the photo text; a later length poll returns -1 until the next read completes.
      pigeonPhotoText = null
      pigeonPhotoReady = false
    }

    /**
     * Loads the structured state from Room on the IO executor and hands it to the JS callback;
     * large results are sent in chunks.
     */
    @JavascriptInterface
    fun loadStructuredStateFromRoomAsync(callbackId: String) {
      // The callback name is reduced to an identifier before it is placed inside the JS string.
      val dataId = sanitizeBridgeCallbackId(callbackId)
      pdbIoExecutor.execute {
        val json = try {
          runBlocking {
            loadStructuredStateJson()
          }
        } catch (e: Exception) {
          Log.e(TAG, "loadStructuredStateFromRoomAsync", e)
          ""
        }
        runOnUiThread {
          try {
            // Up to 49152 characters go in one call as a quoted argument; longer results use the
            // chunk buffer.
            if (json.length <= 49152) {
              val quoted = JSONObject.quote(json)
              webView.evaluateJavascript(
                "try{if(typeof window['" + dataId + "']==='function')window['" + dataId + "'](" + quoted + ");}catch(e){console.error(e);}",
                null
              )
              return@runOnUiThread
            }
            // The buffer is created first and chunking begins in that evaluation's callback, so it
            // exists before the first append.
            val chunkKey = "__pdbRoomLoadChunk_$dataId"
            webView.evaluateJavascript(
              "try{window.__pdbBridgeChunks=window.__pdbBridgeChunks||{};" +
                "window.__pdbBridgeChunks['" + chunkKey + "']='';}catch(e){console.error(e);}"
            ) {
              dispatchRoomLoadChunksToWebView(json, chunkKey, dataId, ROOM_LOAD_CHUNK_CHARS, 0)
            }
          } catch (e: Exception) {
            Log.e(TAG, "loadStructuredStateFromRoomAsync dispatch", e)
            // If dispatch throws, the callback still runs, with an empty string.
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
      roomSaveBuffers[k] = StringBuilder()
    }

    @JavascriptInterface
    fun appendStructuredStateRoomSaveChunk(saveKey: String, chunk: String?) {
      val k = sanitizeStorageKey(saveKey)
      roomSaveBuffers.getOrPut(k) { StringBuilder() }.append(chunk ?: "")
    }

    /** Saves the chunks buffered for saveKey to Room and reports the result to the JS callback. */
    @JavascriptInterface
    fun finishStructuredStateRoomSaveAsync(saveKey: String, callbackId: String) {
      val k = sanitizeStorageKey(saveKey)
      val cbId = sanitizeBridgeCallbackId(callbackId)
      // The buffer is removed before the save is queued, so later appends under the same key start
      // a new buffer; a missing buffer saves "".
      val json = roomSaveBuffers.remove(k)?.toString() ?: ""
      pdbIoExecutor.execute {
        val ok = try {
          // The callback gets the repository's result; a thrown exception reports false.
          runBlocking {
            finishRoomSaveImport(json)
          }
        } catch (e: Exception) {
          Log.e(TAG, "finishStructuredStateRoomSaveAsync", e)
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
    fun upsertPigeonsPatchToRoomAsync(json: String, callbackId: String) {
      val cbId = sanitizeBridgeCallbackId(callbackId)
      pdbIoExecutor.execute {
        val ok = try {
          runBlocking {
            upsertPigeonsPatchRoomAsync(json)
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
            upsertOlrStateToRoomOk(json)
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
            saveRoomAsyncImport(json)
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
      // A null payload is ignored; the JSON waits in pendingBackupJson until backupExportLauncher
      // receives the chosen file, with a default name when the page gives none.
      if (jsonPayload == null) return
      val suggested = defaultFileName?.takeIf { it.isNotBlank() } ?: "pdb_portable_store_backup.json"
      runOnUiThread {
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
      // The page calls this once it has rendered, which removes the native splash.
      runOnUiThread { hideNativeSplash() }
    }

    @JavascriptInterface
    fun requestExit() {
      // The page's exit script lands here after saving: the fallback timer is removed and the
      // activity finishes.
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
      // Lowercased, so "Photo" is accepted; any other target returns false. True only means the
      // picker was requested, and the result arrives as the tree-folder event.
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
      return true
    }

    /**
     * Given a persisted SAF tree URI and a pigeon id, returns the URI of the matching photo in
     * that folder: a file whose stem is the id or has no kind first, else the first "P" photo.
     */
    @JavascriptInterface
    fun resolvePigeonPhotoInTree(treeUriString: String?, pigeonId: String?): String {
      if (treeUriString.isNullOrBlank() || pigeonId.isNullOrBlank()) return ""
      // Files with another extension are skipped; files with no extension are still considered.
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
          // A dot at index 0 or no dot leaves the whole name as the stem with an empty extension.
          val stemLower = if (dotIndex > 0) rawLower.substring(0, dotIndex) else rawLower
          val ext = if (dotIndex > 0) rawLower.substring(dotIndex + 1) else ""
          if (ext.isNotEmpty() && ext !in knownExtensions) continue

          // The stem is parsed without a subfolder. Example for id "nl-23-1234": "NL-23-1234
          // W.jpg" (kind W) is ignored, "NL-23-1234_P.jpg" becomes the P fallback, and
          // "NL-23-1234.jpg" (stem equals the id) is returned.
          val parsed = parsePhotoFolderStem(stemLower, "")
          val baseLower = parsed.first.lowercase(Locale.US)
          if (baseLower != wanted) continue

          val pickUri = child.uri.toString()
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
    fun listPhotoFolderTreeEntries(treeUriString: String?): String = buildPhotoFolderTreeEntriesJson(treeUriString.orEmpty())

    /** Maps a photo kind (P, E, W) or, failing that, a subfolder name to its photo key. */
    private fun photoKeyForKind(kind: String, subfolder: String = ""): String {
      // Kind letter decides first: W → photo3, P → photo, E → photo2; without a kind the subfolder
      // decides (EYE → photo2, WING → photo3), and anything else gives photo.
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


        /**
         * Returns (pigeonId, kind, photoKey). A kind is a final P, E or W, case-insensitive, after
         * separators or directly after a digit, ')' or ']'. Examples: "NL-23-1234_E" gives
         * ("NL-23-1234", "E", "photo2"); "NL-23-1234W" gives kind W via the digit rule;
         * "(NL-23-1234) P" is unwrapped to "NL-23-1234".
         */
        private fun parsePhotoFolderStem(stem: String, subfolder: String = ""): Triple<String, String, String> {
            val raw = stem.trim()
            if (raw.isEmpty()) return Triple("", "", "photo")
            val kindMatch = Regex("^(.+?)([\\s_.\\-]+|(?<=[0-9)\\]]))([PEW])$", RegexOption.IGNORE_CASE).matchEntire(raw)
            if (kindMatch != null) {
                // Trailing spaces, underscores, hyphens and dots left on the id are removed before
                // the bracket check.
                var pigeon = kindMatch.groupValues.getOrNull(1)?.trim().orEmpty().trimEnd(' ', '_', '-', '.')
                val inner = Regex("^[(\\[](.+)[)\\]]$").matchEntire(pigeon)
                if (inner != null) {
                    val core = inner.groupValues.getOrNull(1)?.trim().orEmpty()
                    if (core.isNotBlank()) pigeon = core
                }
                val kind = kindMatch.groupValues.getOrNull(3)?.uppercase(Locale.US).orEmpty()
                if (pigeon.isNotBlank() && kind.isNotBlank()) {
                    return Triple(pigeon, kind, photoKeyForKind(kind, subfolder))
                }
            }
            // Without a kind, a trailing "(n)" counter and the separators before it are dropped.
            // Example: "NL-23-1234 (2)" gives ("NL-23-1234", "", key from subfolder).
            val legacy = Regex("^(.+?)(?:[\\s_\\-]*\\(\\d+\\))?$").matchEntire(raw)
            if (legacy != null) {
                val pigeon = legacy.groupValues.getOrNull(1)?.trim().orEmpty()
                if (pigeon.isNotBlank()) {
                    return Triple(pigeon, "", photoKeyForKind("", subfolder))
                }
            }
            return Triple(raw, "", photoKeyForKind("", subfolder))
        }

        /**
         * Id part of the stem only, parsed with no subfolder.
         */
        private fun pigeonIdFromPhotoStem(stem: String): String =
            parsePhotoFolderStem(stem).first

        /**
         * Lists readable image files directly inside dir, not recursively, and appends one JSON
         * object per file with id, kind, photo key, URI, name, subfolder, size and mtime; names
         * that yield no id are skipped.
         */
        private fun addPhotoFolderImageEntries(dir: DocumentFile, subfolder: String, out: JSONArray) {
            dir.listFiles().forEach { child ->
                if (!child.exists() || !child.isFile || !child.canRead()) return@forEach
                val name = child.name?.trim().orEmpty()
                if (name.isBlank()) return@forEach
                val lower = name.lowercase(Locale.US)
                val isImage = lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") ||
                    lower.endsWith(".webp") || lower.endsWith(".gif") || lower.endsWith(".bmp")
                if (!isImage) return@forEach
                val dot = name.lastIndexOf('.')
                // The stem keeps the file's original case; the id is reported as written in the
                // file name.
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
                // Root images are listed with an empty subfolder; then only EYE and WING folders,
                // matched case-insensitively, are listed one level deep.
                addPhotoFolderImageEntries(root, "", out)
                root.listFiles().forEach { folder ->
                    if (!folder.exists() || !folder.isDirectory) return@forEach
                    val sub = folder.name?.trim()?.uppercase(Locale.US).orEmpty()
                    if (sub == "EYE" || sub == "WING") {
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
                                    dispatchRoomLoadChunksToWebView(json, chunkKey, cb, ROOM_LOAD_CHUNK_CHARS, 0)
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

        /**
         * Buffer key for chunked writes; begin, append, finish and cancel must produce the same
         * tree string and sanitized name to reach the same buffer.
         */
        private fun photoFolderWriteKey(treeUriString: String, fileName: String): String =
            "${treeUriString.trim()}|${fileName.trim()}"

        /** Relative sub-path: a file name, optionally under one allowed photo subfolder; image extensions only. */
        private fun sanitizePhotoTreeRelPath(fileName: String): Pair<String?, String>? {
            // Backslashes count as separators and empty segments are dropped. Examples:
            // "wing\A_W.jpg" gives ("WING", "A_W.jpg"), "A.jpg" gives (null, "A.jpg"), "a/b/c.jpg"
            // and "x.txt" give null.
            val normalized = fileName.trim().replace('\\', '/')
            if (normalized.isBlank()) return null
            val segments = normalized.split('/').filter { it.isNotBlank() }
            val sub: String? = when (segments.size) {
                2 -> {
                    val folder = segments[0].trim().uppercase(Locale.US)
                    if (folder != "EYE" && folder != "WING") return null
                    folder
                }
                1 -> null
                else -> return null
            }
            val leaf = segments.last()
            // Characters not allowed in file names become '_' and the leaf is capped at 180
            // characters; a cut that removes the extension fails the image check below.
            val safe = leaf.replace(Regex("[<>:\"/\\\\|?*\\u0000-\\u001f]"), "_").take(180)
            if (safe.isBlank()) return null
            val lower = safe.lowercase(Locale.US)
            val ok = lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") ||
                lower.endsWith(".webp") || lower.endsWith(".gif") || lower.endsWith(".bmp")
            if (!ok) return null
            return sub to safe
        }

        /**
         * Rejoins the parts as "SUB/leaf"; callers pass this string on, and it parses back to the
         * same parts.
         */
        private fun sanitizePhotoTreeFileName(fileName: String): String? {
            val (sub, leaf) = sanitizePhotoTreeRelPath(fileName) ?: return null
            return if (sub.isNullOrBlank()) leaf else "$sub/$leaf"
        }

        /**
         * .jpg, .jpeg and any other extension fall through to image/jpeg.
         */
        private fun photoMimeForName(safeName: String): String {
            val lower = safeName.lowercase(Locale.US)
            return when {
                lower.endsWith(".png") -> "image/png"
                lower.endsWith(".webp") -> "image/webp"
                lower.endsWith(".gif") -> "image/gif"
                lower.endsWith(".bmp") -> "image/bmp"
                else -> "image/jpeg"
            }
        }

        /**
         * Root when there is no subfolder; otherwise the existing folder matched
         * case-insensitively, or a newly created one, or null when creation fails.
         */
        private fun photoTreeDir(root: DocumentFile, sub: String?): DocumentFile? {
            return if (sub.isNullOrBlank()) root else {
                root.listFiles().firstOrNull {
                    it.isDirectory && it.name.equals(sub, ignoreCase = true)
                } ?: root.createDirectory(sub)
            }
        }

        /**
         * Accepts 1 byte to 40 MiB. Reuses a file with the exact name, recreates it when it exists
         * but cannot be written, and opens it with "wt" so the old content is truncated.
         */
        private fun writePhotoFolderTreeBytes(treeUriString: String, relName: String, bytes: ByteArray): Boolean {
            if (bytes.isEmpty() || bytes.size > 40 * 1024 * 1024) return false
            return try {
                val (sub, safe) = sanitizePhotoTreeRelPath(relName) ?: return false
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
                    // createFile receives the name without its extension together with the MIME
                    // type.
                    doc = targetDir.createFile(mime, baseName)
                } else if (!doc.canWrite()) {
                    try {
                        doc.delete()
                    } catch (_: Exception) { /* ignore */ }
                    doc = targetDir.createFile(mime, baseName)
                }
                doc ?: return false
                // use returns Unit, so the elvis branch runs only when openOutputStream returns
                // null.
                contentResolver.openOutputStream(doc.uri, "wt")?.use { out ->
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

        /** Writes the bytes buffered for [fileName] into the folder tree and drops the buffer. */
        @JavascriptInterface
        fun finishPhotoFolderTreeFileWrite(treeUriString: String?, fileName: String?): Boolean {
            if (treeUriString.isNullOrBlank()) return false
            val fn = fileName ?: return false
            if (fn.isBlank()) return false
            val safeName = sanitizePhotoTreeFileName(fn) ?: return false
            val key = photoFolderWriteKey(treeUriString, safeName)
            // The buffer is removed before writing, so after a failed write the page must start
            // again from begin.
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
            // Drops the buffer without writing anything.
            photoFolderWriteBuffers.remove(photoFolderWriteKey(treeUriString, safeName))
        }

        /** Deletes one file under the picked folder tree URI; a missing folder or file counts as done. */
        @JavascriptInterface
        fun deletePhotoFolderTreeFile(treeUriString: String?, fileName: String?): Boolean {
            if (treeUriString.isNullOrBlank()) return false
            val fn = fileName ?: return false
            if (fn.isBlank()) return false
            // Uses the same path rules as writing. An unreadable tree gives false, a missing
            // folder or file counts as deleted, otherwise the result of DocumentFile.delete is
            // returned.
            val rel = sanitizePhotoTreeRelPath(fn) ?: return false
            return try {
                val treeUri = Uri.parse(treeUriString.trim())
                val root = DocumentFile.fromTreeUri(this@MainActivity, treeUri) ?: return false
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
            // Runs the read on the calling bridge thread.
            return readContentUriAsDataUrlBlocking(contentUriString)
        }

        /**
         * Same payload as [readContentUriAsDataUrl], but reads on the photo executor and invokes
         * `window[callbackId](result)` on the UI thread.
         */
        @JavascriptInterface
        fun readContentUriAsDataUrlAsync(contentUriString: String?, callbackId: String) {
            // The read runs on pdbPhotoExecutor and the data URL, or "" on failure, is quoted into
            // the callback on the UI thread.
            val safeId = sanitizeBridgeCallbackId(callbackId)
            val runner = Runnable {
                val url = readContentUriAsDataUrlBlocking(contentUriString)
                runOnUiThread {
                    val q = JSONObject.quote(url)
                    webView.evaluateJavascript(
                        "try{if(typeof window['$safeId']==='function')window['$safeId']($q);}catch(e){console.error(e);}",
                        null
                    )
                }
            }
            pdbPhotoExecutor.execute(runner)
        }

        @JavascriptInterface
        fun readLatestCrashLog(): String {
            return try {
                val f = readLatestCrashLogFile()
                if (f == null || !f.exists() || !f.isFile) {
                    return JSONObject()
                        .put("ok", false)
                        .put("error", "not_found")
                        .toString()
                }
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
            if (callbackId.isNullOrBlank()) return
            // The dialog starts with "2"; Share passes the typed text as it stands after
            // SHARE_LAUNCH_DELAY_MS, while Cancel, dismissal or a failure pass null.
            val cb = sanitizeBridgeCallbackId(callbackId)
            runOnUiThread {
                try {
                    val input = EditText(this@MainActivity).apply {
                        inputType = InputType.TYPE_CLASS_NUMBER
                        setText("2")
                        setSelection(text?.length ?: 0)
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
            val content = jsonContent?.trim().orEmpty()
            if (content.isBlank()) return false
            val cleanSubject = subject?.trim().orEmpty().ifBlank { "DIGI-LOFT pigeon" }
            val rawName = fileName?.trim().orEmpty().ifBlank { cleanSubject }
            // Reserved file-name characters are replaced, the result capped at 120, and one
            // exact-case ".digiloft", ".DIGILOFT", ".json" or ".JSON" suffix removed in that order
            // before ".json" is added. Example: "x.json.digiloft" gives "x.json"; "a:b" gives
            // "a_b.json".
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
                val outFile = File(cacheDir, outputName)
                // Written to cacheDir under that name, replacing any earlier share file with the
                // same name.
                outFile.writeText(content, Charsets.UTF_8)
                val streamUri = FileProvider.getUriForFile(
                    this@MainActivity,
                    "${packageName}.fileprovider",
                    outFile,
                )
                whatsAppPackageNames().forEach { pkg ->
                    try {
                        grantUriPermission(pkg, streamUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    } catch (_: Exception) {}
                }
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "application/json"
                    putExtra(Intent.EXTRA_STREAM, streamUri)
                    clipData = ClipData.newUri(contentResolver, outputName, streamUri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // Returns runShareFromBridge's answer: true at once on the main thread, otherwise
                // the launch result or false after 20 s.
                runShareFromBridge { launchWhatsAppOrShareChooser(intent, "Share pigeon file") }
            } catch (e: Exception) {
                Log.e("PDB", "sharePigeonSnippetFileToWhatsApp", e)
                false
            }
        }

        @JavascriptInterface
        fun shareTextToWhatsApp(subject: String?, body: String?): Boolean {
            // Blank text returns false without opening anything; a blank subject becomes
            // "DIGI-LOFT pigeon".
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
            // The subject defaults to "DIGI-LOFT snippet" before trimming.
            val text = body?.trim().orEmpty()
            if (text.isBlank()) return false
            return try {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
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
            if (fileName.isNullOrBlank() || jsonText == null) return false
            return try {
                val tree = Uri.parse(treeUriString.trim())
                val dir = DocumentFile.fromTreeUri(this@MainActivity, tree) ?: return false
                val safeName = fileName
                    .trim()
                    .replace(Regex("[<>:\"/\\\\|?*\\u0000-\\u001f]"), "_")
                    .ifBlank { "pdb_auto_backup.json" }
                    .take(180)
                val existing = dir.findFile(safeName)
                if (existing != null && existing.exists()) {
                    try {
                        existing.delete()
                    } catch (_: Exception) {}
                }
                val doc = dir.createFile("application/json", safeName) ?: return false
                contentResolver.openOutputStream(doc.uri, "wt")?.use { os ->
                    OutputStreamWriter(os, Charsets.UTF_8).use { w -> w.write(jsonText) }
                } ?: return false
                true
            } catch (e: Exception) {
                Log.e("PDB", "writeAutoBackupJsonToTree", e)
                false
            }
        }




        /**
         * Methods other than POST are sent as GET; only http and https are allowed. ok true means
         * a response arrived, whatever its status, with the body read from the error stream for
         * non-2xx codes; exceptions give ok false with the message.
         */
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
                // The POST body is written inside apply, before responseCode is requested.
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
                // No readable stream gives an empty body.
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
            // Queued on pdbDiscoveryExecutor, so it waits behind any running discovery scan. The
            // callback receives the result as a JSON string, and nothing is delivered once the
            // activity is destroyed.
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
                        // A read of 0 bytes ends the loop just like end of stream.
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
            // Form inputs are collected with name before value and then value before name; the
            // first pattern wins when both find the same field, and &amp; is decoded.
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
            // With a form action, the action is resolved against the current URL and the fields
            // are URL-encoded onto it, using "?" when it has no query yet and "&" otherwise.
            if (!action.isNullOrBlank() && fields.isNotEmpty()) {
                val resolved = java.net.URL(java.net.URL(currentUrl), action.replace("&amp;", "&"))
                val q = fields.entries.joinToString("&") { (k, v) ->
                    URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
                }
                val sep = if (resolved.query.isNullOrBlank()) "?" else "&"
                return "$resolved$sep$q"
            }
            // Without a form action, a direct download link is built from id and confirm (confirm
            // may also be found as a confirm= token anywhere in the page), plus uuid when present;
            // otherwise null.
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
            // Clamped to 0..100 and skipped when percent and label match the last report;
            // backslashes and single quotes are escaped because the label goes into a
            // single-quoted JS string.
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
            val safe = message.replace("\\", "\\\\").replace("'", "\\'")
            val js =
                "try{window.pdbUpdateDownloadFinished&&window.pdbUpdateDownloadFinished($success,'$safe')}catch(e){}"
            runOnUiThread {
                try {
                    webView.evaluateJavascript(js, null)
                } catch (_: Exception) {
                }
            }
        }

        /** Reads the response body; [trackFile] adds 35–95% progress when Content-Length is unknown or the body is large. */
        private fun readDownloadBody(conn: HttpURLConnection, trackFile: Boolean): ByteArray {
            // contentLengthLong is -1 when the server sends no length.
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
                        // The fraction maps onto 35..95. Example: 5 MB of a 10 MB body gives 0.5
                        // and 65%; with no length, 42.5 MB read gives 0.5, and progress stops at
                        // 0.92, or 90%.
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
            // Up to six hops, counting both redirects and confirmation pages; if no file has
            // arrived after six, the download fails.
            repeat(6) {
                val conn = (java.net.URL(current).openConnection() as HttpURLConnection).apply {
                    // Redirects are followed by hand so the cookies picked up at each hop are sent
                    // to the next URL.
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
                // One Set-Cookie value per response, as returned by getHeaderField, is kept up to
                // its first ';' and appended to the cookie header.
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
                // A declared length of 1..199999 bytes is treated as a likely page rather than the
                // file: progress jumps to 32 and per-chunk tracking is off.
                val likelyShortJsonOrHtml = contentLength in 1..199_999
                val trackFile = !likelyShortJsonOrHtml
                if (!trackFile) {
                    reportUpdateProgress(32, "Preparing download…")
                }
                val bytes = readDownloadBody(conn, trackFile)
                conn.disconnect()
                // The first 400 bytes are decoded as ISO-8859-1 so any byte sequence maps to
                // characters for the HTML check.
                val head = bytes.copyOfRange(0, minOf(400, bytes.size)).toString(Charsets.ISO_8859_1)
                if ("<html" in head.lowercase() || "<!DOCTYPE" in head.uppercase()) {
                    val html = bytes.toString(Charsets.UTF_8)
                    val next = driveConfirmUrlFromHtml(html, current)
                        ?: throw IllegalStateException("The installer download did not return the program file.")
                    // A confirmation page pointing back to the same URL would loop, so it fails
                    // instead.
                    if (next == current) {
                        throw IllegalStateException("The installer download did not return the program file.")
                    }
                    current = next
                    return@repeat
                }
                // A non-HTML body under 200000 bytes is rejected as too small for the installer.
                if (bytes.size < 200_000) {
                    throw IllegalStateException("Downloaded file was too small to be the installer.")
                }
                return bytes
            }
            throw IllegalStateException("The installer download did not finish.")
        }



        @JavascriptInterface
        fun downloadAndInstallApk(rawUrl: String?, rawName: String?, rawSha: String?): String {
            // Returns "bad-url", "need-permission" or "started"; the download outcome reaches the
            // page later through pdbUpdateDownloadFinished.
            val url = rawUrl?.trim().orEmpty()
            if (!url.startsWith("https://")) {
                return "bad-url"
            }
            val host = try {
                URL(url).host.lowercase(Locale.ROOT)
            } catch (_: Exception) {
                return "bad-url"
            }
            // The start URL's host must be on this list; hosts reached later through redirects are
            // not checked here.
            if (
                host != "drive.google.com" &&
                    host != "docs.google.com" &&
                    !host.endsWith(".googleusercontent.com") &&
                    host != "updates.vendor.example"
            ) {
                return "bad-url"
            }

            val activity = this@MainActivity

            // Without permission to install packages, the system settings screen for this app
            // opens and the page must call again after the user allows it.
            if (!activity.packageManager.canRequestPackageInstalls()) {
                activity.runOnUiThread {
                    try {
                        activity.startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${activity.packageName}"),
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                        Toast.makeText(
                            activity,
                            "Allow installs from DIGI-LOFT, then press Update again.",
                            Toast.LENGTH_LONG,
                        ).show()
                    } catch (e: Exception) {
                        Log.e(TAG, "install permission", e)
                    }
                }
                return "need-permission"
            }

            // Path-reserved characters become '_' and ".apk" is added when missing. Example:
            // "DIGI-LOFT 2" becomes "DIGI-LOFT 2.apk".
            val fileName =
                (rawName ?: APK_CACHE_FILE)
                    .replace(Regex("""[\\/:*?"<>|]"""), "_")
                    .let { safeName ->
                        if (safeName.endsWith(".apk", ignoreCase = true)) {
                            safeName
                        } else {
                            "$safeName.apk"
                        }
                    }

            Thread {
                try {
                    // Resets the duplicate filter so a repeated download reports progress from the
                    // start.
                    lastReportedUpdatePct = -1
                    lastReportedUpdateLabel = ""
                    reportUpdateProgress(35, "Downloading update…")
                    val data = downloadHttpsBytes(url)
                    val expectedSha = rawSha?.trim()?.lowercase(Locale.ROOT).orEmpty()
                    // The SHA-256 check runs only when the page supplies a hash; both sides are
                    // lowercase hex, so a mismatch aborts before anything is written.
                    if (expectedSha.isNotEmpty()) {
                        reportUpdateProgress(96, "Checking the downloaded file…")
                        // Refuse the install if the published SHA-256 does not
                        // match what we downloaded.
                        val actualSha =
                            MessageDigest.getInstance("SHA-256")
                                .digest(data)
                                .joinToString("") { "%02x".format(it) }
                        if (actualSha != expectedSha) {
                            throw IllegalStateException(
                                "The downloaded file did not match the published DIGI-LOFT file.",
                            )
                        }
                    }
                    reportUpdateProgress(97, "Preparing the installer…")
                    val cacheFile = File(activity.cacheDir, fileName)
                    cacheFile.writeBytes(data)
                    reportUpdateProgress(
                        100,
                        if (expectedSha.isNotEmpty()) {
                            "Verified — the downloaded file matches."
                        } else {
                            "Verified — download finished."
                        },
                    )

                    // Waits 900 ms after reporting 100% before opening the installer.
                    Thread.sleep(900)

                    // The installer reads the APK through a FileProvider URI with a read grant on
                    // the intent.
                    val uri =
                        FileProvider.getUriForFile(
                            activity,
                            "${activity.packageName}.fileprovider",
                            cacheFile,
                        )
                    val installIntent =
                        Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(
                                uri,
                                "application/vnd.android.package-archive",
                            )
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                    activity.runOnUiThread {
                        try {
                            activity.startActivity(installIntent)
                            reportUpdateProgress(
                                100,
                                "Verified — the downloaded file matches. Confirm the install when Android asks.",
                            )
                            reportUpdateFinished(true, "")
                        } catch (e: Exception) {
                            Log.e(TAG, "install apk", e)
                            reportUpdateFinished(
                                false,
                                "Could not open the Android installer.",
                            )
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "downloadAndInstallApk", e)
                    reportUpdateFinished(
                        false,
                        e.message ?: "Update download failed.",
                    )
                }
            }.start()
            return "started"
        }

        @JavascriptInterface
        fun openExternalUrl(rawUrl: String?): Boolean {
            val url = rawUrl?.trim().orEmpty()
            if (url.isBlank()) {
                return false
            }
            return try {
                val activity = this@MainActivity
                activity.runOnUiThread {
                    try {
                        val uri = Uri.parse(url)
                        if (url.contains("drive.google.com/drive/folders", ignoreCase = true)) {
                            val viewIntent =
                                Intent(Intent.ACTION_VIEW, uri).apply {
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                }
                            activity.startActivity(viewIntent)
                            return@runOnUiThread
                        }
                        val installIntent =
                            Intent(Intent.ACTION_VIEW).apply {
                                data = uri
                                setDataAndType(uri, "application/vnd.android.package-archive")
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }
                        try {
                            activity.startActivity(installIntent)
                        } catch (_: Exception) {
                            val viewIntent =
                                Intent(Intent.ACTION_VIEW, uri).apply {
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                }
                            activity.startActivity(viewIntent)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "openExternalUrl ui", e)
                        Toast.makeText(
                            activity,
                            "Could not open update link.",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
                true
            } catch (e: Exception) {
                Log.e(TAG, "openExternalUrl", e)
                false
            }
        }

        private fun intToIpv4(ip: Int): String {
            return "${(ip and 0xff)}.${ip ushr 8 and 0xff}.${ip ushr 16 and 0xff}.${ip ushr 24 and 0xff}"
        }

        /**
         * Inverse of intToIpv4 with the first octet in the low byte; malformed input gives 0.
         */
        private fun ipv4ToInt(ip: String): Int {
            val parts = ip.split(".")
            if (parts.size != 4) return 0
            var out = 0
            for (i in 0 until 4) {
                val n = parts[i].toIntOrNull() ?: return 0
                if (n < 0 || n > 255) return 0
                out = out or (n shl (i * 8))
            }
            return out
        }
        private fun ipv4ToIntNetwork(ip: String): Int {
            val parts = ip.split(".")
            if (parts.size != 4) return 0
            var out = 0
            for (i in 0 until 4) {
                val n = parts[i].toIntOrNull() ?: return 0
                if (n < 0 || n > 255) return 0
                out = out or (n shl (24 - i * 8))
            }
            return out
        }

        /**
         * Inverse of ipv4ToIntNetwork, high byte first.
         */
        private fun intToIpv4Network(ip: Int): String {
            return "${(ip ushr 24) and 0xff}.${(ip ushr 16) and 0xff}.${(ip ushr 8) and 0xff}.${ip and 0xff}"
        }

        /**
         * Returns host addresses to probe from the local address, gateway and mask, in discovery
         * order; an unusable local address gives an empty list. The mask is rendered as a dotted
         * string and parsed back before use.
         */
        private fun buildHostCandidates(localIpStr: String, gatewayIpStr: String, netmaskInt: Int): List<String> {
            val localIp = ipv4ToIntNetwork(localIpStr)
            if (localIp == 0) return emptyList()
            val gatewayIp = ipv4ToIntNetwork(gatewayIpStr)
            val maskStr = if (netmaskInt != 0) intToIpv4Network(netmaskInt) else ""
            val maskInt = if (maskStr.isNotBlank()) ipv4ToIntNetwork(maskStr) else 0
            val out = linkedSetOf<String>()

            fun addNetworkHosts(baseHost: Int, netmaskIn: Int) {
                val mask = if (netmaskIn == 0) 0xFFFFFF00.toInt() else netmaskIn
                val networkAddr = baseHost and mask
                val first = networkAddr + 1
                val broadcast = networkAddr or mask.inv()
                val hostCount = broadcast - first
                if (hostCount <= 0 || hostCount > 1022 || first > broadcast - 1) return
                var h = first
                val endHost = broadcast - 1
                while (h <= endHost) {
                    if (h != localIp && (gatewayIp == 0 || h != gatewayIp)) {
                        out.add(intToIpv4Network(h))
                    }
                    h++
                }
            }

            // Three passes: the real mask, the local /24 and the gateway's /24. The linked set
            // removes repeats and keeps first-seen order, so on a /24 network the second pass adds
            // nothing.
            addNetworkHosts(localIp, maskInt)
            addNetworkHosts(localIp, 0xFFFFFF00.toInt())
            if (gatewayIp != 0) {
                addNetworkHosts(gatewayIp, 0xFFFFFF00.toInt())
            }
            return out.toList()
        }

        /**
         * Reads /proc/net/arp, skipping its header, and keeps IPv4 rows whose flags column is 0x2
         * and whose device name contains wlan, wifi, eth or ap; an unreadable file gives an empty
         * list.
         */
        private fun arpIpv4Candidates(): List<String> {
            val out = linkedSetOf<String>()
            try {
                val arpFile = File("/proc/net/arp")
                if (!arpFile.exists() || !arpFile.isFile) return emptyList()
                val reader = BufferedReader(FileReader(arpFile))
                reader.use { fh ->
                    fh.readLine() // header
                    var line = fh.readLine()
                    while (line != null) {
                        val trimmed = line.trim()
                        val cols = trimmed.split(Regex("\\s+"))
                        if (cols.size >= 6) {
                            val ip = cols[0]
                            val flags = cols[2]
                            val device = cols[5]
                            val dev = device.lowercase(Locale.US)
                            val looksLikeWifi =
                                dev.contains("wlan") ||
                                    dev.contains("wifi") ||
                                    dev.contains("eth") ||
                                    dev.contains("ap")
                            if (looksLikeWifi &&
                                flags == "0x2" &&
                                ip.matches(Regex("^\\d{1,3}(\\.\\d{1,3}){3}$"))
                            ) {
                                out.add(ip)
                            }
                        }
                        line = fh.readLine()
                    }
                }
                return out.toList()
            } catch (_: Exception) {
                return emptyList()
            }
        }

        /**
         * First IPv4 site-local address on an up, non-loopback, non-virtual interface whose name
         * contains wlan, wifi, eth or ap, or "" when none is found.
         */
        private fun localIpv4FromNetworkInterfaces(): String {
            try {
                val nets = NetworkInterface.getNetworkInterfaces() ?: return ""
                val candidateNames = listOf("wlan", "wifi", "eth", "ap")
                while (nets.hasMoreElements()) {
                    val iface = nets.nextElement()
                    val name = (iface.name ?: "").lowercase(Locale.US)
                    if (name.isBlank()) continue
                    val looksLikeSupportedInterface = candidateNames.any { name.contains(it) }
                    if (!looksLikeSupportedInterface) continue
                    if (!iface.isUp || iface.isLoopback || iface.isVirtual) continue
                    val addrs = iface.inetAddresses ?: continue
                    while (addrs.hasMoreElements()) {
                        val addr = addrs.nextElement()
                        if (addr is Inet4Address && !addr.isLoopbackAddress && addr.isSiteLocalAddress) {
                            val candidate = addr.hostAddress ?: ""
                            if (candidate.isNotBlank()) return candidate
                        }
                    }
                }
            } catch (_: Exception) {
                // no usable interface
            }
            return ""
        }

        /**
         * GET /health on LAN_SYNC_PORT; a hit needs status 200 and a body containing
         * "pdb-lan-sync" in any case. Other outcomes return a reason string that discovery counts:
         * the HTTP status, timeout, refused, no route, or a general connect error.
         */
        private fun probePdbLanHost(host: String): ProbeResult {
            return try {
                val endpoint = "http://$host:$LAN_SYNC_PORT/health"
                val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = LAN_HEALTH_TIMEOUT_MS
                    readTimeout = LAN_READ_TIMEOUT_MS
                    setRequestProperty("Accept", "application/json")
                    doInput = true
                    useCaches = false
                }
                val responseCode = connection.responseCode
                val stream = try {
                    if (responseCode in 200..299) connection.inputStream else connection.errorStream
                } catch (_: Exception) {
                    null
                }
                val body = if (stream == null) "" else stream.bufferedReader().use { br -> br.readText() }
                connection.disconnect()
                val bodyLower = body.lowercase(Locale.US)
                if (responseCode == 200 && bodyLower.contains("pdb-lan-sync")) {
                    ProbeResult(host, true, "health_ok")
                } else {
                    ProbeResult(host, false, "health_http_$responseCode")
                }
            } catch (_: SocketTimeoutException) {
                ProbeResult(host, false, "health_timeout")
            } catch (_: ConnectException) {
                ProbeResult(host, false, "connection_refused")
            } catch (_: NoRouteToHostException) {
                ProbeResult(host, false, "no_route_to_host")
            } catch (_: Exception) {
                ProbeResult(host, false, "health_connect_error")
            }
        }



        /**
         * Runs LAN sync host discovery on the calling thread and returns the JSON result.
         * Blocks while candidate hosts are probed.
         */
        @JavascriptInterface
        fun discoverLanSyncServerOnWifi(): String {
            // Blocks the bridge thread for the whole scan, up to the worst case given at
            // LAN_HEALTH_TIMEOUT_MS.
            return performLanDiscoveryOnCurrentThread()
        }

        /**
         * Runs LAN sync host discovery on the discovery executor and passes the parsed
         * JSON result to a JavaScript window function.
         *
         * @param callbackId JavaScript window function name to receive the JSON result
         */
        @JavascriptInterface
        fun discoverLanSyncServerOnWifiAsync(callbackId: String) {
            val safeCallbackId = sanitizeBridgeCallbackId(callbackId)
            pdbDiscoveryExecutor.execute {
                val resultJson = performLanDiscoveryOnCurrentThread()
                if (activityDestroyed) return@execute
                runOnUiThread {
                    if (activityDestroyed) return@runOnUiThread
                    val jsonQuoted = org.json.JSONObject.quote(resultJson)
                    // Unlike lanSyncHttpAsync, the callback receives a parsed object because the
                    // JSON is passed through JSON.parse.
                    webView.evaluateJavascript(
                        "try{if(typeof window['" + safeCallbackId + "']==='function')window['" + safeCallbackId + "'](JSON.parse(" + jsonQuoted + "));}catch(e){console.error(e);}",
                        null,
                    )
                }
            }
        }

        /**
         * Resolves local IPv4, default gateway and netmask from LinkProperties,
         * with a WifiManager fallback.
         */
        private fun resolveLocalNetworkInfo(): Triple<String, String, Int> {
            val connectivityManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager
            val network = connectivityManager?.activeNetwork
            val linkProps = if (network != null) connectivityManager?.getLinkProperties(network) else null

            if (linkProps != null) {
                val localIp = linkProps.linkAddresses
                    .map { it.address }
                    .filterIsInstance<Inet4Address>()
                    .firstOrNull { !it.isLoopbackAddress && it.isSiteLocalAddress }
                    ?.hostAddress ?: ""
                // Prefix length comes from the first non-loopback IPv4 link address, defaulting to
                // 24.
                val netmask = linkProps.linkAddresses.firstOrNull { it.address is Inet4Address && !it.address.isLoopbackAddress }?.prefixLength ?: 24
                // Example: prefix 24 gives -1 shl 8 = 0xFFFFFF00; prefix 0 gives 0, which
                // addNetworkHosts treats as /24.
                val netmaskInt = if (netmask == 0) 0 else (-1 shl (32 - netmask))
                // Gateway of the first IPv4 default route, or "" when there is none.
                val gateway = linkProps.routes.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }?.gateway?.hostAddress ?: ""

                if (localIp.isNotEmpty()) {
                    return Triple(localIp, gateway, netmaskInt)
                }
            }

            // Fallback to WifiManager when LinkProperties give no local address
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            val wifiInfo = wifiManager?.connectionInfo
            val dhcpInfo = wifiManager?.dhcpInfo
            val localIp = wifiInfo?.ipAddress?.let { if (it != 0) intToIpv4(it) else "" } ?: ""
            val gateway = dhcpInfo?.let { if (it.gateway != 0) intToIpv4(it.gateway) else "" } ?: ""
            val netmaskInt = dhcpInfo?.netmask ?: 0

            return Triple(localIp, gateway, netmaskInt)
        }

        /**
         * The local address comes from link properties, then from interfaces; without one the
         * result is wifi_ip_unavailable. Candidates are ARP hosts first, then subnet hosts,
         * deduplicated, and up to 256 are probed on 16 threads, stopping at the first hit.
         */
        private fun performLanDiscoveryOnCurrentThread(): String {
            return try {
                val (local, resolvedGw, resolvedNetmask) = resolveLocalNetworkInfo()
                var resolvedLocal = local

                if (resolvedLocal.isBlank()) {
                    resolvedLocal = localIpv4FromNetworkInterfaces()
                }

                if (resolvedLocal.isBlank()) {
                    return org.json.JSONObject()
                        .put("ok", false)
                        .put("error", "wifi_ip_unavailable")
                        .toString()
                }

                val candidates = LinkedHashSet<String>()
                val arpCandidates = arpIpv4Candidates()
                val subnetCandidates = buildHostCandidates(resolvedLocal, resolvedGw, resolvedNetmask)
                for (ip in arpCandidates) candidates.add(ip)
                for (ip in subnetCandidates) candidates.add(ip)
                if (candidates.isEmpty()) {
                    return org.json.JSONObject()
                        .put("ok", false)
                        .put("error", "wifi_prefix_unavailable")
                        .put("localIp", resolvedLocal)
                        .put("gatewayIp", resolvedGw)
                        .toString()
                }
                // The first 16 candidates are echoed back in the result for diagnostics.
                val samples = org.json.JSONArray()
                var sampledCount = 0
                for (c in candidates) {
                    if (sampledCount >= 16) break
                    samples.put(c)
                    sampledCount++
                }
                // ARP hosts are added first, so take(256) keeps them ahead of the subnet sweep
                // when candidates exceed 256.
                val maxCandidates = candidates.take(256)
                // A pool created for this scan alone and shut down after the results loop.
                val executor = Executors.newFixedThreadPool(16)
                val completionService = ExecutorCompletionService<ProbeResult>(executor)
                var submitted = 0
                for (host in maxCandidates) {
                    completionService.submit(Callable {
                        // A task that starts after the scan was stopped reports "interrupted"
                        // instead of probing.
                        if (Thread.currentThread().isInterrupted) {
                            ProbeResult(host = host, hit = false, reason = "interrupted")
                        } else {
                            probePdbLanHost(host)
                        }
                    })
                    submitted += 1
                }
                var found = ""
                val probeResults = LinkedHashMap<String, Int>()
                val probeHostSamples = LinkedHashMap<String, org.json.JSONArray>()
                // Results come back in completion order, so the first host to answer health_ok
                // wins, whatever its position in the list.
                for (taken in 0 until submitted) {
                    val future = completionService.take()
                    val result = try {
                        future.get()
                    } catch (_: Exception) {
                        // A failed future is counted under future_error but, having no host, is
                        // not added to the samples.
                        ProbeResult(host = "", hit = false, reason = "future_error")
                    }
                    if (result.hit && result.host.isNotBlank()) {
                        found = result.host
                        break
                    }
                    val key = result.reason.ifBlank { "unknown" }
                    probeResults[key] = (probeResults[key] ?: 0) + 1
                    if (result.host.isNotBlank()) {
                        val arr = probeHostSamples.getOrPut(key) { org.json.JSONArray() }
                        // At most eight sample hosts are kept for each failure reason.
                        if (arr.length() < 8) arr.put(result.host)
                    }
                }
                // shutdownNow interrupts probes still running once a host is found.
                executor.shutdownNow()

                val probeResultsJson = org.json.JSONObject()
                for ((key, count) in probeResults) probeResultsJson.put(key, count)
                val probeHostSamplesJson = org.json.JSONObject()
                for ((key, arr) in probeHostSamples) probeHostSamplesJson.put(key, arr)

                if (found.isBlank()) {
                    return org.json.JSONObject()
                        .put("ok", false)
                        .put("error", "not_found")
                        .put("localIp", resolvedLocal)
                        .put("gatewayIp", resolvedGw)
                        .put("netmaskInt", resolvedNetmask)
                        .put("arpCandidates", arpCandidates.size)
                        .put("subnetCandidates", subnetCandidates.size)
                        .put("samples", samples)
                        .put("probeResults", probeResultsJson)
                        .put("probeHostSamples", probeHostSamplesJson)
                        .put("scanned", submitted)
                        .toString()
                }
                org.json.JSONObject()
                    .put("ok", true)
                    .put("host", found)
                    .put("url", "http://" + found + ":" + LAN_DISCOVERY_PORT)
                    .put("localIp", resolvedLocal)
                    .put("gatewayIp", resolvedGw)
                    .put("netmaskInt", resolvedNetmask)
                    .put("arpCandidates", arpCandidates.size)
                    .put("subnetCandidates", subnetCandidates.size)
                    .put("samples", samples)
                    .put("probeResults", probeResultsJson)
                    .put("probeHostSamples", probeHostSamplesJson)
                    .put("scanned", submitted)
                    .toString()
            } catch (e: Exception) {
                org.json.JSONObject()
                    .put("ok", false)
                    .put("error", e.message ?: "discover_failed")
                    .toString()
            }
        }

        /**
         * Android 11 and later require all-files access; earlier versions require
         * WRITE_EXTERNAL_STORAGE.
         */
        private fun canWriteDigiloftPhoneFolder(): Boolean {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Environment.isExternalStorageManager()
            } else {
                ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                ) == PackageManager.PERMISSION_GRANTED
            }
        }

        @JavascriptInterface
        fun requestDigiloftPhoneFolderAccess() {
            runOnUiThread {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).apply {
                            data = Uri.parse("package:$packageName")
                        }
                        startActivity(intent)
                    } else {
                        ActivityCompat.requestPermissions(
                            this@MainActivity,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            PHONE_BACKUP_PERMISSION_REQUEST,
                        )
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "requestDigiloftPhoneFolderAccess", e)
                }
            }
        }

        @JavascriptInterface
        @Throws(org.json.JSONException::class)
        fun writeDigiloftPhoneBackupFromRoom(fileName: String?): String {
            if (!canWriteDigiloftPhoneFolder()) {
                return org.json.JSONObject()
                    .put("ok", false)
                    .put("needsPermission", true)
                    .put("error", "needs_permission")
                    .toString()
            }
            return try {
                val json = runBlocking { writeDigiloftPhoneBackupFromRoomJson() }
                val safeName = (fileName ?: PDB_ROOM_BACKUP_FILE)
                    .trim()
                    .replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f]"), "_")
                    .ifBlank { PDB_ROOM_BACKUP_FILE }
                    .take(180)
                val folder = File(Environment.getExternalStorageDirectory(), PDB_ROOM_BACKUP_FOLDER)
                if (!folder.exists() && !folder.mkdirs()) {
                    return org.json.JSONObject()
                        .put("ok", false)
                        .put("error", "Could not create the DIGILOFT folder on this phone.")
                        .toString()
                }
                val output = File(folder, safeName)
                output.writeText(json, Charsets.UTF_8)
                org.json.JSONObject()
                    .put("ok", true)
                    .put("path", output.absolutePath)
                    .put("fileName", safeName)
                    .toString()
            } catch (e: Exception) {
                Log.e(TAG, "writeDigiloftPhoneBackupFromRoom", e)
                org.json.JSONObject()
                    .put("ok", false)
                    .put("error", e.message ?: "write_failed")
                    .toString()
            }
        }

        /**
         * Reserved characters become '_', dots and spaces are trimmed from both ends, capped at 80
         * characters, and blank input gives "Digiloft backup". Example: "  ../x " becomes "_x".
         */
        private fun safePhoneBackupFolderName(raw: String?): String =
            (raw ?: "")
                .trim()
                .replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f]"), "_")
                .trim('.', ' ')
                .take(80)
                .ifBlank { "Digiloft backup" }

        /**
         * Same as the fixed-folder backup but into a named folder, and a written file under 2
         * bytes is reported as an empty backup.
         */
        private fun writeNamedPhoneBackupFromRoomBlocking(folderName: String?, fileName: String?): String {
            if (!canWriteDigiloftPhoneFolder()) {
                return org.json.JSONObject()
                    .put("ok", false)
                    .put("needsPermission", true)
                    .put("error", "needs_permission")
                    .toString()
            }
            return try {
                val json = runBlocking { writeNamedPhoneBackupFromRoomBlockingJson() }
                val safeName = (fileName ?: PDB_ROOM_BACKUP_FILE)
                    .trim()
                    .replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f]"), "_")
                    .ifBlank { PDB_ROOM_BACKUP_FILE }
                    .take(180)
                val folder = File(Environment.getExternalStorageDirectory(), safePhoneBackupFolderName(folderName))
                if (!folder.exists() && !folder.mkdirs()) {
                    return org.json.JSONObject()
                        .put("ok", false)
                        .put("error", "Could not create the Digiloft backup folder on this phone.")
                        .toString()
                }
                val output = File(folder, safeName)
                output.writeText(json, Charsets.UTF_8)
                val size = output.length()
                if (size < 2L) {
                    return org.json.JSONObject()
                        .put("ok", false)
                        .put("error", "The backup file was empty.")
                        .toString()
                }
                org.json.JSONObject()
                    .put("ok", true)
                    .put("path", output.absolutePath)
                    .put("fileName", safeName)
                    .put("size", size)
                    .toString()
            } catch (e: Exception) {
                Log.e(TAG, "writeNamedPhoneBackupFromRoom", e)
                org.json.JSONObject()
                    .put("ok", false)
                    .put("error", e.message ?: "write_failed")
                    .toString()
            }
        }

        @JavascriptInterface
        fun startNamedPhoneBackupFromRoom(folderName: String?, fileName: String?, callbackId: String?) {
            // A null id becomes "" and so resolves to "pdbCb"; the write runs on pdbIoExecutor and
            // the JSON result is quoted into the callback.
            val safeCallbackId = sanitizeBridgeCallbackId(callbackId ?: "")
            pdbIoExecutor.execute {
                val resultJson = writeNamedPhoneBackupFromRoomBlocking(folderName, fileName)
                runOnUiThread {
                    if (activityDestroyed) return@runOnUiThread
                    val quoted = org.json.JSONObject.quote(resultJson)
                    webView.evaluateJavascript(
                        "try{if(typeof window['" + safeCallbackId + "']==='function')window['" + safeCallbackId + "'](" + quoted + ");}catch(e){console.error(e);}",
                        null,
                    )
                }
            }
        }


        /** Checks that a backup file exists, is not empty and starts like a JSON object. */
        private fun backupFileLooksValid(f: File): org.json.JSONObject {
            if (!f.exists() || !f.isFile) {
                return org.json.JSONObject()
                    .put("ok", false)
                    .put("error", "Backup file was not found.")
            }
            val size = f.length()
            if (size < 2L) {
                return org.json.JSONObject()
                    .put("ok", false)
                    .put("error", "Backup file is empty.")
                    .put("path", f.absolutePath)
                    .put("size", size)
            }
            // Reads up to the first 64 bytes and accepts the file only when its first
            // non-whitespace character is '{'.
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
            // Validates whatever path the page passes; an empty path gives ok false.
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
                // Newest .json file in the named folder by lastModified; no folder or no file
                // gives ok false with a message.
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
            // A null body is rejected; the file is written under filesDir/presync-backups and
            // replaces any earlier snapshot with the same name.
            if (json == null) return org.json.JSONObject().put("ok", false).put("error", "empty_json").toString()
            return try {
                val base = (fileName ?: "PRESYNC.json").trim()
                    .replace(Regex("[<>:\"/\\\\|?*\\u0000-\\u001f]"), "_")
                    .ifBlank { "PRESYNC.json" }
                    .take(180)
                val dir = File(filesDir, "presync-backups")
                if (!dir.exists()) dir.mkdirs()
                val out = File(dir, base)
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
            // Android 12 and later need BLUETOOTH_CONNECT and BLUETOOTH_ADVERTISE; if either is
            // missing, both are requested and an error is returned so the page can retry after
            // they are granted.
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
            // host.start runs on the UI thread while the bridge thread waits up to 25 s; if it has
            // not finished by then, the initial empty string is returned.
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
            latch.await(25, TimeUnit.SECONDS)
            return holder[0]
        }

        @android.webkit.JavascriptInterface
        fun bluetoothSyncHostStop(): String {
            // Returns ok at once without waiting for the host to stop.
            runOnUiThread { bluetoothPdbSyncHost?.stop() }
            return "{\"ok\":true}"
        }

        /**
         * Stores the sanitized base file name (without extension) for the next in-app camera capture.
         */
        @android.webkit.JavascriptInterface
        fun setPendingCameraGalleryFileName(nameStem: String?) {
            // Stored until the next crop is saved, when createCameraImageUri consumes it; null
            // when the name is blank.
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
                // Expects data:<mime>;base64,<data>; anything else returns false. The extension
                // and MIME type follow the declared type (png, webp, otherwise jpg), and the bytes
                // are written unchanged.
                val m = Regex("^data:([^;]+);base64,(.+)$", RegexOption.DOT_MATCHES_ALL).find(raw)
                val mime = m?.groupValues?.getOrNull(1)?.lowercase()?.trim().orEmpty()
                val b64 = m?.groupValues?.getOrNull(2)?.trim().orEmpty()
                if (b64.isBlank()) return false
                val bytes = Base64.decode(b64, Base64.DEFAULT)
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
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/PigeonDB")
                    }
                }
                val cr = contentResolver
                val uri =
                    cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv) ?: return false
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
                true
            } catch (e: Exception) {
                Log.e("PDB", "exportPedigreePdf", e)
                false
            }
        }

        @android.webkit.JavascriptInterface
        fun exportPedigreePdfDocument(defaultFileName: String?, htmlDocument: String?): Boolean {
            // Portrait print of the page-supplied HTML through startHtmlPrintDocument.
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
}
