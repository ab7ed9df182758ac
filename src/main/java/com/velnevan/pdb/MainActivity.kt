package com.velnevan.pdb

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.util.Log
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.velnevan.pdb.data.PdbDatabase
import com.velnevan.pdb.data.StructuredStateRepository
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStreamWriter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    private var webView: WebView? = null

    /**
     * Volatile so a value written on a background executor is seen by the main thread.
     */
    @Volatile
    private var pigeonPhotoText: String? = null

    @Volatile
    private var pigeonPhotoReady: Boolean = false
    // Room database, built on first use.
    private val pdbDatabase: PdbDatabase by lazy {
        StructuredStateRepository.buildDatabase(this)
    }
    /**
     * Building the repository also builds pdbDatabase on first access.
     */
    internal val structuredStateRepository: StructuredStateRepository by lazy {
        StructuredStateRepository(this, pdbDatabase)
    }
    /** Single-threaded, so database work runs in order. */
    private val pdbIoExecutor = Executors.newSingleThreadExecutor()
    /**
     * Separate single threads keep discovery and photo work from queuing behind database writes on
     * pdbIoExecutor.
     */
    private val pdbDiscoveryExecutor = Executors.newSingleThreadExecutor()
    private val pdbPhotoExecutor = Executors.newSingleThreadExecutor()
    @Volatile
    private var roomStartupJson: String? = null

    @Volatile
    private var roomStartupReady: Boolean = false

    @Volatile
    private var activityDestroyed: Boolean = false

    private val roomSaveBuffers = ConcurrentHashMap<String, StringBuilder>()
    private val photoFolderWriteBuffers = ConcurrentHashMap<String, ByteArrayOutputStream>()
    private var expectingCameraThenCrop = false
    private var pendingCameraCaptureUri: Uri? = null
    /** Display name for the gallery copy of a camera photo. */
    @Volatile
    private var pendingCameraGalleryDisplayName: String? = null
    private var pendingAfterCropCallback: ValueCallback<Array<Uri>>? = null
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    private var lastBackPressMs: Long = 0L
    private var nativeSplash: View? = null
    /** WebView used for printing pedigrees. */
    private var pedigreePrintWebView: WebView? = null
    /**
     * Bound to the main looper so cleanup of the print WebView runs on the UI thread.
     */
    private val pedigreePrintCleanupHandler = Handler(Looper.getMainLooper())
    private var exitFallbackRunnable: Runnable? = null

    private var defaultCrashHandler: Thread.UncaughtExceptionHandler? = null
    private var bluetoothPdbSyncHost: BluetoothPdbSyncHost? = null

    /** Count of WebView renderer process terminations in this activity. */
    private var webViewRendererGoneCount: Int = 0

    @Volatile
    private var pendingIncomingShareFile: File? = null

    @Volatile
    private var pendingIncomingShareSnippet: String? = null

    @Volatile
    private var pendingIncomingShareKind: String = ""

    @Volatile
    private var pendingIncomingShareTooLarge: Boolean = false

    @Volatile
    private var pendingDigiloftPickCallback: String? = null
    private var pendingCommentSearchCallback: String? = null

    private var pendingCommentSearchUri: Uri? = null
    private var pendingTreePickTarget: String? = null
    private var pendingBackupJson: String? = null

    private val openDocumentTreeLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { uri ->
        val tgt = pendingTreePickTarget.orEmpty()
        // The target is cleared before dispatch, so a later pick cannot reuse it.
        pendingTreePickTarget = null
        // A cancelled picker sends an empty string to the page. A failed permission grant is only
        // logged, and the URI is still sent.
        val asStr = if (uri == null) {
            ""
        } else {
            try {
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
        pendingAfterCropCallback = null
        // With no waiting callback nothing can receive the image, so both cache files are still
        // removed.
        if (after == null) {
            deleteCaptureCacheFile()
            deleteCropCacheFile()
            return@registerForActivityResult
        }
        if (result.resultCode != RESULT_OK) {
            deleteCaptureCacheFile()
            deleteCropCacheFile()
            after.onReceiveValue(null)
            return@registerForActivityResult
        }
        val cropped = File(cacheDir, CROP_CACHE_FILE_NAME)
        if (!cropped.isFile || cropped.length() == 0L) {
            deleteCaptureCacheFile()
            deleteCropCacheFile()
            after.onReceiveValue(null)
            return@registerForActivityResult
        }
        val dest = createCameraImageUri()
        if (dest == null) {
            deleteCaptureCacheFile()
            deleteCropCacheFile()
            Toast.makeText(this, "Could not create gallery file.", Toast.LENGTH_SHORT).show()
            after.onReceiveValue(null)
            return@registerForActivityResult
        }
        // A null output stream becomes an exception so it counts as a failed copy.
        val ok = try {
            contentResolver.openOutputStream(dest).use { out ->
                if (out == null) throw IllegalStateException("no stream")
                cropped.inputStream().use { it.copyTo(out) }
            }
            true
        } catch (_: Exception) {
            false
        }
        if (ok) {
            deleteCaptureCacheFile()
            deleteCropCacheFile()
            after.onReceiveValue(arrayOf(dest))
        } else {
            // The gallery entry was created before the copy, so a failed copy deletes it and
            // leaves no empty image behind.
            try {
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
        val gotAny = (clip != null && clip.itemCount > 0) || single != null
        // A camera-and-crop launch still answers with a gallery pick if the result carries any
        // URI; that pick skips cropping and the camera cache file is discarded.
        if (expectingCameraThenCrop) {
            if (gotAny) {
                expectingCameraThenCrop = false
                pendingCameraCaptureUri = null
                deleteCaptureCacheFile()
                filePathCallback = null
                if (cb != null) {
                    // clipData wins over data, so a multi-select result returns every item and not
                    // only the first.
                    val uris = if (clip != null && clip.itemCount > 0) {
                        Array(clip.itemCount) { idx -> clip.getItemAt(idx).uri }
                    } else {
                        arrayOf(single!!)
                    }
                    cb.onReceiveValue(uris)
                }
                return@registerForActivityResult
            }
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
            // Only an OK result with no returned URI means the camera wrote to
            // pendingCameraCaptureUri. The callback moves to pendingAfterCropCallback so the crop
            // result can answer it.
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
            pendingAfterCropCallback = cb
            // If the crop screen cannot start, the callback is answered with null here. Every path
            // answers it exactly once and clears the field it came from.
            if (!launchCropAfterCapture(src)) {
                pendingAfterCropCallback = null
                deleteCaptureCacheFile()
                cb.onReceiveValue(null)
            }
            return@registerForActivityResult
        }
        filePathCallback = null
        if (cb == null) return@registerForActivityResult
        if (result.resultCode != RESULT_OK) {
            cb.onReceiveValue(null)
            return@registerForActivityResult
        }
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
        // A blank callback id means no page is waiting, so nothing is dispatched.
        if (cbId.isBlank()) return@registerForActivityResult
        var snippet = ""
        if (result.resultCode == RESULT_OK) {
            val uri = result.data?.data
            if (uri != null) {
                // The picked URI is wrapped as an ACTION_VIEW intent so extractSnippet can read it
                // like a shared file. A cancel still dispatches an empty snippet.
                val viewLike = Intent(Intent.ACTION_VIEW).apply { data = uri }
                snippet = DigiloftShareIntent.extractSnippet(viewLike, contentResolver)?.trim().orEmpty()
            }
        }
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
                pendingCommentSearchUri = uri
                // The page receives {"uri": ..., "name": ...}, or an empty string when the pick is
                // cancelled.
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
        // Cleared before writing, so a failed export does not leave the JSON held for a later one.
        pendingBackupJson = null
        if (uri == null || json == null) return@registerForActivityResult
        val ok = try {
            contentResolver.openOutputStream(uri)?.use { out ->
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
        const val CAPTURE_CACHE_FILE_NAME = "pdb_camera_capture.jpg"
        const val CROP_CACHE_FILE_NAME = "pdb_ucrop_out.jpg"

        /**
         * This count lives in the companion object, so unlike webViewRendererGoneCount it survives
         * activity recreation within the same process.
         */
        @Volatile
        var webViewRendererGoneSessionCount = 0
    }

    /**
     * Characters other than letters, digits, '.', '_', '-' and whitespace become '_', and the
     * result is cut to 120 characters. For example, "B 41/7" gives "B 41_7". Null or
     * all-whitespace input gives null.
     */
    private fun sanitizePigeonIdForGalleryFileName(raw: String?): String? {
        val t = raw?.trim() ?: return null
        if (t.isEmpty()) return null
        val safe = t.replace(Regex("[^a-zA-Z0-9._\\-\\s]"), "_").take(120)
        return safe.ifBlank { null }
    }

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
                        // The name falls back to "comments" when there is no row, no name column,
                        // a blank name, or the query throws.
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
     * Changing this file name or key would leave saved pedigree templates unread.
     */
    private val pedigreeTemplatesPrefs = "pdb_pedigree_templates"
    private val pedigreeTemplatesKey = "pdb_pedigree_templates_v1"
}
