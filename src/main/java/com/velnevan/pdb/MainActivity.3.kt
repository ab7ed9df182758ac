package com.velnevan.pdb

import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.MediaStore
import android.util.Log
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.yalantis.ucrop.UCrop
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity() {

  /**
   * This is read from background threads in runShareFromBridge.
   */
  @Volatile private var activityDestroyed = false

  @Volatile private var pendingCameraGalleryDisplayName: String? = null
  private lateinit var cropLauncher: ActivityResultLauncher<Intent>

  private var pedigreePrintWebView: WebView? = null
  private val pedigreePrintCleanupHandler = Handler(Looper.getMainLooper())

  /** Sends the share payload straight to an installed WhatsApp package, trying several MIME types. */
  private fun tryLaunchWhatsApp(intent: Intent, streamUri: Uri?): Boolean {
    // Stream shares try broad MIME types first; text shares use only text/plain.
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
              clipData = ClipData.newUri(contentResolver, "share", streamUri)
            } else {
              intent.getStringExtra(Intent.EXTRA_TEXT)?.let { putExtra(Intent.EXTRA_TEXT, it) }
              intent.getStringExtra(Intent.EXTRA_SUBJECT)?.let { putExtra(Intent.EXTRA_SUBJECT, it) }
            }
          }
        if (streamUri != null) {
          grantUriPermission(pkg, streamUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // If no activity resolves or startActivity throws, the next MIME type or package is tried.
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
        // Clearing the explicit target lets the chooser list every app that handles ACTION_SEND.
        component = null
        setPackage(null)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (streamUri != null) {
          // With a stream, text and subject are dropped and the type is widened, so the file alone
          // is shared.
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
    if (activityDestroyed || isFinishing) return false
    val streamUri = streamUriFromShareIntent(intent)

    // Direct launching is only attempted if the chooser itself throws.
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

  private fun runShareFromBridge(launcher: () -> Boolean): Boolean {
    if (activityDestroyed || isFinishing) return false
    // On the main thread the launch is deferred by 300 ms and true is returned at once, so the
    // caller never learns whether the launcher itself succeeded.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      Handler(Looper.getMainLooper()).postDelayed(
        {
          if (!activityDestroyed && !isFinishing) {
            launcher()
          } else {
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
    // If the UI thread has not run the launcher within 20 seconds, this returns false even though
    // the launch may still happen later.
    latch.await(20, TimeUnit.SECONDS)
    return ok
  }

  private fun printHtmlDocumentFromJs(defaultFileName: String?, htmlDocument: String?, forceLandscape: Boolean, sharePdf: Boolean): Boolean {
    val stem = (defaultFileName ?: "pedigree.pdf").trim().removeSuffix(".pdf")
    // For example, "My Loft/Birds.pdf" becomes "My Loft_Birds"; a stem that is blank after
    // replacement becomes "pedigree", and it is capped at 120 characters.
    val safeStem = stem.replace(Regex("[^a-zA-Z0-9._\\-\\s]"), "_").ifBlank { "pedigree" }.take(120)
    val html = htmlDocument ?: return false
    if (html.isBlank()) return false
    val landscape =
      forceLandscape ||
          safeStem.contains("breeding_list", ignoreCase = true) ||
          html.contains("A4 landscape", ignoreCase = true)
    return try {
      // True only means the job was posted to the UI thread; later failures are reported by
      // toasts.
      runOnUiThread { startHtmlPrintDocument(safeStem, html, landscape, sharePdf) }
      true
    } catch (e: Exception) {
      Log.e("PDB", "exportPedigreePdfDocument", e)
      false
    }
  }

  private fun sharePdfFile(file: File, safeStem: String) {
    val authority = packageName + ".fileprovider"
    val uri: Uri = FileProvider.getUriForFile(this, authority, file)
    // Grants are attempted for every listed package, and failures are ignored.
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

  private fun drawWebViewPdfPage(doc: PdfDocument, webView: WebView, pageNumber: Int) {
    // createBitmap throws on a zero dimension, which an unlaid-out WebView would report.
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

  private fun renderSharePdfPages(
    webView: WebView,
    parts: List<String>,
    index: Int,
    doc: PdfDocument,
    safeStem: String,
  ) {
    // Recursion ends once every part is drawn; the WebView is destroyed whether writing and
    // sharing succeed or fail.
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
          webView.post {
            // PDF pages are numbered from 1, so part index 0 becomes page 1.
            drawWebViewPdfPage(doc, view ?: webView, index + 1)
            renderSharePdfPages(webView, parts, index + 1, doc, safeStem)
          }
        }

        override fun onReceivedError(
          view: WebView?,
          request: android.webkit.WebResourceRequest?,
          error: android.webkit.WebResourceError?,
        ) {
          // Failed subresources are ignored, and only a main-frame failure aborts the whole PDF.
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

  private fun shareWebViewPdf(webView: WebView, safeStem: String, html: String) {
    // For example, "A<!--PDB_PAGE--> <!--PDB_PAGE-->B" yields ["A", "B"]; blank parts never become
    // pages.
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

  private fun startHtmlPrintDocument(safeStem: String, html: String, landscape: Boolean, sharePdf: Boolean = false) {
    try {
      // This must run before any WebView is created, so that draw() can capture the whole document
      // and not just the visible part.
      WebView.enableSlowWholeDocumentDraw()
      // Only one render WebView exists at a time; any earlier one is torn down first.
      destroyPedigreePrintWebView()
      val root = findViewById<ViewGroup>(android.R.id.content)
      // Nearly invisible WebView placed off-screen, used only to render the document.
      val webView = WebView(this)
      pedigreePrintWebView = webView
      webView.setBackgroundColor(Color.WHITE)
      // The view stays attached with a real size so it lays out and draws, but a negative left
      // margin equal to its width keeps it outside the visible area.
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
      val pageH = if (landscape) (resources.displayMetrics.ydpi * 210f / 25.4f).toInt().coerceIn(600, 2000) else (resources.displayMetrics.ydpi * 297f / 25.4f).toInt().coerceIn(800, 2400)
      root.addView(webView, FrameLayout.LayoutParams(pageW, pageH).apply { leftMargin = -pageW; topMargin = 0 })
      // startRunnable is scheduled from onPageFinished, from a main-frame error and from the 12 s
      // fallback; this flag makes only the first of these do any work.
      var pageCreated = false
      val startRunnable = Runnable {
        // A newer document replaces pedigreePrintWebView, so a runnable left over from an older
        // WebView does nothing.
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
          // Portrait jobs pass null attributes, so the print dialog's defaults apply.
          val attrs = if (landscape) builder.build() else null
          val job = printManager.print(jobName, adapter, attrs)
          val pollMs = 1000L
          // Releases the print WebView once the print job has finished.
          val pollRunnable =
            object : Runnable {
              override fun run() {
                // The WebView is kept alive until the job reaches completed, failed or cancelled,
                // checked once per second.
                if (job.isCompleted || job.isFailed || job.isCancelled) {
                  destroyPedigreePrintWebView()
                } else {
                  pedigreePrintCleanupHandler.postDelayed(this, pollMs)
                }
              }
            }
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
              webView.postDelayed(startRunnable, 350L)
            }
          }

          override fun onReceivedError(
            view: WebView?,
            request: android.webkit.WebResourceRequest?,
            error: android.webkit.WebResourceError?,
          ) {
            // After a main-frame error the print or share still goes ahead with whatever was
            // rendered.
            if (request?.isForMainFrame == true && !pageCreated) {
              webView.postDelayed(startRunnable, 350L)
            }
          }
        }
      // Start anyway if the page never reports that it has finished loading.
      pedigreePrintCleanupHandler.postDelayed(startRunnable, 12_000L)
      try {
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

  private fun createTempCaptureUri(): Uri? {
    return try {
      // Capture and crop reuse fixed cache file names, so the stale file is removed before a new
      // Uri is handed out.
      deleteCaptureCacheFile()
      val file = File(cacheDir, "pdb_camera_capture.jpg")
      FileProvider.getUriForFile(this, packageName + ".fileprovider", file)
    } catch (_: Exception) {
      null
    }
  }

  private fun createCropOutputUri(): Uri? {
    return try {
      deleteCropCacheFile()
      val file = File(cacheDir, "pdb_ucrop_out.jpg")
      FileProvider.getUriForFile(this, packageName + ".fileprovider", file)
    } catch (_: Exception) {
      null
    }
  }

  private fun deleteCaptureCacheFile() {
    try {
      File(cacheDir, "pdb_camera_capture.jpg").delete()
    } catch (_: Exception) {}
  }

  private fun deleteCropCacheFile() {
    try {
      File(cacheDir, "pdb_ucrop_out.jpg").delete()
    } catch (_: Exception) {}
  }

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
            // This keeps UCrop's extras but routes the intent to PdbUCropActivity.
            setClass(this@MainActivity, PdbUCropActivity::class.java)
            // The crop screen must read the source and write the destination Uri.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
          }
      cropLauncher.launch(cropIntent)
      true
    } catch (e: Exception) {
      Log.e("PDB", "launchCropAfterCapture", e)
      false
    }
  }

  private fun createCameraImageUri(): Uri? {
    // The pending name is consumed once, so a later capture falls back to a timestamped name.
    val pendingName = pendingCameraGalleryDisplayName
    pendingCameraGalleryDisplayName = null
    // For example, "Bird12" becomes "Bird12.jpg", "x.JPEG" is kept, and null or "" becomes
    // "pdb_photo_<millis>.jpg".
    val displayName =
      (pendingName?.ifEmpty { null }?.let { name ->
        if (name.endsWith(".jpg", ignoreCase = true) || name.endsWith(".jpeg", ignoreCase = true)) name
        else "$name.jpg"
      }) ?: ("pdb_photo_" + System.currentTimeMillis() + ".jpg")
    return try {
      val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
        put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
        // RELATIVE_PATH exists only from Android 10; older versions use the default images
        // location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/PigeonDB")
        }
      }
      // A failed insert yields null, just as a thrown exception does.
      contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    } catch (_: Exception) {
      null
    }
  }

}
