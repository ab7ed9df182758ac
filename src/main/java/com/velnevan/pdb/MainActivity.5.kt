package com.velnevan.pdb

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.provider.Settings
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private var webView: WebView? = null
    private lateinit var pdbIoExecutor: ExecutorService
    private lateinit var pdbDiscoveryExecutor: ExecutorService
    private lateinit var pdbPhotoExecutor: ExecutorService
    private var pedigreePrintWebView: WebView? = null
    private lateinit var pedigreePrintCleanupHandler: Handler
    private var bluetoothPdbSyncHost: BluetoothPdbSyncHost? = null
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var pendingCommentSearchCallback: String? = null
    private var pendingCommentSearchUri: Uri? = null

    /** Výběr PDF nebo tabulky přes systémový dialog pro hledání v komentářích. */
    private lateinit var commentSearchPickLauncher: ActivityResultLauncher<Intent>

    /**
     * These fields are written on executor or UI threads and read from bridge threads.
     */
    @Volatile
    private var pendingDigiloftPickCallback: String? = null

    @Volatile
    private var pendingIncomingShareSnippet: String? = null

    @Volatile
    private var pendingIncomingShareKind: String? = null

    @Volatile
    private var pendingIncomingShareFile: File? = null

    @Volatile
    private var pendingIncomingShareTooLarge: Boolean = false

    @Volatile
    private var roomStartupJson: String? = null

    @Volatile
    private var roomStartupReady: Boolean = false

    @Volatile
    private var pigeonPhotoText: String? = null

    @Volatile
    private var pigeonPhotoReady: Boolean = false

    private var pendingBackupJson: String? = null
    // URI snímku z fotoaparátu.
    private var pendingCameraCaptureUri: Uri? = null
    private var expectingCameraThenCrop = false
    private var pendingAfterCropCallback: ValueCallback<Array<Uri>>? = null
    private lateinit var digiloftSharePickLauncher: ActivityResultLauncher<Intent>
    private var defaultCrashHandler: Thread.UncaughtExceptionHandler? = null
    @Volatile
    private var activityDestroyed: Boolean = false
    private lateinit var pedigreeTemplatesKey: String
    private lateinit var pedigreeTemplatesPrefs: String

    // ── Lifecycle — flushnout stav při přechodu do pozadí ─────────────────────

    override fun onPause() {
        super.onPause()
        // The flush runs on both pause and stop. If the page defines no flushPendingSaveState,
        // nothing happens, and script errors are swallowed.
        triggerJsFlush()
    }

    override fun onStop() {
        super.onStop()
        triggerJsFlush()
    }

    /** Nutí JS uložit rozpracovaný stav okamžitě při přechodu do pozadí. */
    private fun triggerJsFlush() {
        // There is nothing to flush before the WebView exists or after destruction.
        val wv = webView ?: return
        if (activityDestroyed) return
        wv.evaluateJavascript("""
            try {
                if (typeof window.flushPendingSaveState === 'function') {
                    window.flushPendingSaveState();
                }
            } catch(e) {}
        """.trimIndent(), null)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent replaces the stored one so that later getIntent calls see it.
        setIntent(intent)
        enqueueIncomingShareFromIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // A share that arrived while the activity was paused is handed to the page on return.
        if (hasPendingIncomingShare()) {
            dispatchPendingShareSnippetToWebView()
        }
    }

    fun destroyPedigreePrintWebView() {
        // Pending print cleanup messages are dropped first so they cannot run against a destroyed
        // view.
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
            // This removes the temporary print document from the cache directory.
            File(cacheDir, "pdb-print-document.html").delete()
        } catch (_: Exception) {
        }
    }

    override fun onDestroy() {
        // The flag is set first so that later flush calls do nothing once teardown starts.
        activityDestroyed = true
        // This restores the crash handler that was saved earlier.
        Thread.setDefaultUncaughtExceptionHandler(defaultCrashHandler)
        bluetoothPdbSyncHost?.stop()
        bluetoothPdbSyncHost = null
        destroyPedigreePrintWebView()
        // Bezpečné ukončení file picker callbacks
        pendingAfterCropCallback?.onReceiveValue(null)
        pendingAfterCropCallback = null
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
        pendingBackupJson = null
        expectingCameraThenCrop = false
        pendingCameraCaptureUri = null
        // shutdown lets tasks already queued finish but rejects new ones. Bridge calls that queue
        // work after this point would throw.
        pdbIoExecutor.shutdown()
        pdbDiscoveryExecutor.shutdown()
        pdbPhotoExecutor.shutdown()
        // The main WebView is destroyed before super.onDestroy.
        webView?.destroy()
        super.onDestroy()
    }

    inner class AndroidBridge {

        private var lastReportedUpdatePct = -1
        private var lastReportedUpdateLabel = ""

        /**
         * Stabilní ID zařízení (`'and:'` + ANDROID_ID).
         * Chybějící, krátké nebo známé nespolehlivé ID = prázdný řetězec.
         */
        @JavascriptInterface
        fun getAndroidDeviceId(): String {
            return try {
                val ssaid = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                    ?.trim()
                    .orEmpty()
                when {
                    // An ID shorter than 8 characters is treated as absent.
                    ssaid.length < 8 -> ""
                    ssaid == "9774d56d682e549c" -> "" // známá nespolehlivá hodnota ANDROID_ID
                    else -> "and:$ssaid"
                }
            } catch (_: Exception) {
                ""
            }
        }

        @JavascriptInterface
        fun readPersistent(key: String): String {
            return try {
                // The key is sanitized before becoming part of the file name.
                val file = File(filesDir, "pdb_kv_${sanitizeStorageKey(key)}.txt")
                if (file.exists() && file.isFile) {
                    val content = file.readText(Charsets.UTF_8)
                    if (content.isNotEmpty()) return content
                }
                // The file is authoritative. The preference copies are consulted only when the
                // file is missing or empty.
                if (isTrialPersistentKey(key)) {
                    return getSharedPreferences("pdb_trial_anchor", MODE_PRIVATE).getString(key, "").orEmpty()
                }
                if (isLayoutPersistentKey(key)) {
                    return getSharedPreferences("pdb_ui_layout", MODE_PRIVATE).getString(key, "").orEmpty()
                }
                // Templates are looked up in their own preferences first, then in the older
                // location inside pdb_ui_layout.
                if (key.trim() == pedigreeTemplatesKey) {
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
                // The file is written first. If that throws, no preferences are touched and false
                // is returned.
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
                    // This moves the templates entry out of pdb_ui_layout. It is copied only if
                    // the dedicated store lacks it, and it is removed in the same commit as the
                    // new layout value.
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
            return try {
                val file = File(filesDir, "pdb_kv_${sanitizeStorageKey(key)}.txt")
                // Only the file is deleted. A trial or layout key can still be read back from its
                // preference copy afterwards.
                if (file.exists()) file.delete()
                true
            } catch (_: Exception) {
                false
            }
        }

        @JavascriptInterface
        fun readSharedPigeonImportsJson(): String {
            return try {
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
            val cb = callbackId?.trim().orEmpty()
            // A blank callback id opens no dialog and never gets a reply.
            if (cb.isBlank()) return
            runOnUiThread {
                try {
                    // The callback is stored before launching, so the result handler can find it.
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
                    // On launch failure the callback is cleared and answered with "", so the
                    // script is not left waiting.
                    pendingDigiloftPickCallback = null
                    dispatchDigiloftPickCallback(cb, "")
                }
            }
        }

        /**
         * Otevře systémový dialog (Storage Access Framework) pro výběr souboru
         * k hledání v komentářích.
         *
         * @param callbackId id callbacku, který dostane výsledek.
         * @param kind "pdf" vybírá PDF, jinak se nabízí tabulky Excel.
         */
        @JavascriptInterface
        fun pickCommentSearchFile(callbackId: String?, kind: String?) {
            val cb = callbackId?.trim().orEmpty()
            if (cb.isBlank()) return
            // A null or missing kind compares as false, so the spreadsheet filter is used.
            val wantPdf = kind?.trim().equals("pdf", ignoreCase = true)
            runOnUiThread {
                try {
                    pendingCommentSearchCallback = cb
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = if (wantPdf) "application/pdf" else "*/*"
                        // These flags request a persistable read grant, which
                        // stageCommentSearchUri later checks for.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                        if (!wantPdf) {
                            // MIME filtr jen pro Excel.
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
                    // Při chybě odešleme callback s prázdným snippetem.
                    dispatchDigiloftPickCallback(cb, "")
                }
            }
        }

        /**
         * Připraví URI souboru pro hledání v komentářích. Přijme jen URI, které už je
         * připravené, nebo ke kterému má aplikace trvalé oprávnění ke čtení.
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
            // Již připravené URI; jinak musí mít trvalé oprávnění ke čtení.
            if (uri == pendingCommentSearchUri) return true
            return try {
                val persisted = contentResolver.persistedUriPermissions
                if (persisted.isEmpty()) return false
                // A URI is accepted only if a persisted grant for it includes read access.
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
         * popisující čekající sdílený obsah; při chybě "{}".
         */
        @JavascriptInterface
        fun takePendingShareMeta(): String {
            return try {
                val f = pendingIncomingShareFile
                // With no explicit kind, a pending file is treated as a backup and anything else
                // as a snippet.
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

        /** Zruší čekající sdílený obsah. */
        @JavascriptInterface
        fun clearPendingShareFile() {
            clearPendingIncomingShare()
        }

        /**
         * Vrátí a spotřebuje čekající sdílený text; soubor typu "snippet" do 256 kB
         * přečte z disku.
         */
        @JavascriptInterface
        fun takePendingShareSnippet(): String {
            // An in-memory snippet wins and is consumed on return. Only a file of kind "snippet"
            // up to 256 KiB (262144 bytes) is read from disk and cleared. Anything else, such as a
            // backup file, stays pending and the call returns "".
            pendingIncomingShareSnippet?.trim()?.takeIf { it.isNotBlank() }?.let { snip -> pendingIncomingShareSnippet = null; return snip }
            val f = pendingIncomingShareFile?.takeIf { it.isFile } ?: return ""
            if (pendingIncomingShareKind == "snippet" && f.length() <= (256L * 1024L)) {
                return try {
                    val txt = f.readText(Charsets.UTF_8)
                    clearPendingIncomingShare()
                    txt
                } catch (_: Exception) { "" }
            }
            return ""
        }

        /** Načte strukturovaný stav (JSON) z databáze Room. */
        @JavascriptInterface
        fun loadStructuredStateFromRoom(): String {
            // This blocks the calling JavaScript bridge thread until the Room call returns.
            return runBlocking(Dispatchers.IO) {
                loadStructuredStateFromRoomTask(this@MainActivity)
            }
        }

        /** Uloží strukturovaný stav (JSON) do databáze Room. */
        @JavascriptInterface
        fun saveStructuredStateToRoom(json: String): Boolean {
            return runBlocking(Dispatchers.IO) {
                saveStructuredStateToRoomTask(this@MainActivity, json)
            }
        }

        /** Spustí čtení z Room na pozadí (pdbIoExecutor); JS pak výsledek čte po částech. */
        @JavascriptInterface
        fun beginRoomStartupLoad() {
            // Both the flag and the payload are reset before the task is queued, so a stale result
            // from an earlier load is never reported as ready.
            roomStartupReady = false
            roomStartupJson = null
            pdbIoExecutor.execute {
                val payload = try {
                    runBlocking { beginRoomStartupLoadJson(this@MainActivity) }
                } catch (e: Exception) {
                    android.util.Log.e("PDB", "beginRoomStartupLoad", e)
                    ""
                }
                // The payload is stored before the ready flag is set. A caller that sees ready as
                // true therefore also sees the payload.
                roomStartupJson = payload
                roomStartupReady = true
            }
        }

        @JavascriptInterface
        fun roomStartupLoadLength(): Int {
            // -1 means the load is still running. 0 means it finished with an empty or failed
            // payload.
            if (!roomStartupReady) return -1
            return roomStartupJson?.length ?: 0
        }

        @JavascriptInterface
        fun readRoomStartupLoadChunk(offset: Int, size: Int): String {
            // The payload is read once into a local, so a concurrent clear cannot null it between
            // the checks and the substring.
            val full = roomStartupJson ?: return ""
            // An offset at or past the end returns "", which is how the chunked reader can tell it
            // has finished.
            if (!roomStartupReady || offset < 0 || offset >= full.length) return ""
            // The requested chunk size is clamped to 1..2 MiB of characters. For a
            // 5,000,000-character payload read with size 2097152, chunks start at 0, 2097152 and
            // 4194304, and the last one holds 805696 characters.
            val safeSize = size.coerceIn(1, 2 * 1024 * 1024)
            return full.substring(offset, minOf(offset + safeSize, full.length))
        }

        @JavascriptInterface
        fun clearRoomStartupLoad() {
            roomStartupJson = null
            roomStartupReady = false
        }

        /** Vrátí počet holubů uložených v Room. */
        @JavascriptInterface
        fun getRoomPigeonCount(): Int {
            return runBlocking(Dispatchers.IO) {
                getRoomPigeonCountTask(this@MainActivity)
            }
        }

        // ── Room – fotky jednotlivých holubů ────

        /**
         * Spustí načítání textu fotografie konkrétního holuba z Room na pozadí
         * (pdbPhotoExecutor). Stav čtení vrací [pigeonPhotoReadLength].
         *
         * @param pigeonId id holuba
         * @param slot     slot fotografie, výchozí "photo"
         */
        @JavascriptInterface
        fun beginPigeonPhotoRead(pigeonId: String?, slot: String?) {
            // The flag and text are reset before the task is queued, so a previous photo's text is
            // never read as this one's.
            pigeonPhotoReady = false
            pigeonPhotoText = null
            // A null id becomes "" and a null slot falls back to "photo".
            val id = pigeonId ?: ""
            val slotKey = slot ?: "photo"
            pdbPhotoExecutor.execute {
                val result = try {
                    runBlocking { beginPigeonPhotoReadText(this@MainActivity, id, slotKey) }
                } catch (e: Exception) {
                    android.util.Log.e("PDB", "beginPigeonPhotoRead", e)
                    ""
                }
                pigeonPhotoText = result
                pigeonPhotoReady = true
            }
        }

        /** @return délka načteného textu, -1 pokud čtení ještě neskončilo. */
        @JavascriptInterface
        fun pigeonPhotoReadLength(): Int {
            // -1 means the read is still running. 0 means it finished with empty text or failed.
            if (!pigeonPhotoReady) return -1
            return pigeonPhotoText?.length ?: 0
        }

    }

}
