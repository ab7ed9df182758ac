package com.velnevan.pdb

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebViewAssetLoader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import kotlin.system.exitProcess

class MainActivity : AppCompatActivity() {
  private lateinit var webView: WebView
  private var filePathCallback: ValueCallback<Array<Uri>>? = null
  private var bluetoothPdbSyncHost: BluetoothPdbSyncHost? = null
  private var defaultCrashHandler: Thread.UncaughtExceptionHandler? = null
  /** Camera capture target for the current file-chooser session. */
  private var pendingCameraCaptureUri: Uri? = null
  private var expectingCameraThenCrop = false
  private var pendingCommentSearchUri: Uri? = null

  @Volatile
  private var pendingIncomingShareFile: File? = null

  private lateinit var fileChooserLauncher: ActivityResultLauncher<Intent>

  private lateinit var nativeSplash: View

  @Volatile
  private var activityDestroyed = false

  private var webViewRendererGoneCount = 0

  private var lastBackPressMs = 0L
  private var exitFallbackRunnable: Runnable? = null
  // Posts and cancels the exit fallback; both must go through the same Handler.
  private val exitHandler = Handler(Looper.getMainLooper())

  private companion object {
    /** Renderer losses across activity recreations in this process. */
    @Volatile
    var webViewRendererGoneSessionCount = 0
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Captured before the replacement below, so the new handler can chain to it.
    defaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler()
    // Log failures are swallowed so the crash still reaches the previous handler. With no previous
    // handler the process is killed and exits with status 10.
    Thread.setDefaultUncaughtExceptionHandler { t, e ->
      try {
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
    webView.setBackgroundColor(android.graphics.Color.TRANSPARENT)

    val rootFrame = FrameLayout(this).apply {
      setBackgroundColor(android.graphics.Color.TRANSPARENT)
    }
    // The margins leave top and bottom bands uncovered by the WebView. Both views are transparent,
    // so whatever lies behind them shows there.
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
    // Added after the WebView so the splash draws on top of it.
    rootFrame.addView(
      nativeSplash,
      FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT,
      ),
    )
    setContentView(rootFrame)

    val assetLoader =
      WebViewAssetLoader.Builder()
        .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
        .build()

    // Remote WebView debugging is enabled only in debuggable builds.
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
      mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
    }

    bluetoothPdbSyncHost = BluetoothPdbSyncHost(this, webView)
    // The name "androidBridge" must match the name used by the injected exit script.
    webView.addJavascriptInterface(AndroidBridge(), "androidBridge")
    installBenzingPagePickScript(webView)

    webView.webViewClient = object : WebViewClient() {
      override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val path = request.url?.path.orEmpty()
        // This always answers with a response, empty when no URI is pending or it cannot be
        // opened. The request never falls through to the asset loader. The path is matched
        // whatever the host.
        if (path == "/incoming/comment-search") {
          val uri = pendingCommentSearchUri
            ?: return WebResourceResponse(
              "application/octet-stream",
              null,
              ByteArrayInputStream(ByteArray(0)),
            )
          return try {
            contentResolver.openInputStream(uri)?.let { input ->
              WebResourceResponse("application/octet-stream", null, input)
            } ?: WebResourceResponse("application/octet-stream", null, ByteArrayInputStream(ByteArray(0)))
          } catch (_: Exception) {
            WebResourceResponse("application/octet-stream", null, ByteArrayInputStream(ByteArray(0)))
          }
        }
        // Only an existing file is served. Otherwise the request falls through to the asset
        // loader.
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
        // Runs after each page load, so the pending share reaches a loaded page.
        dispatchPendingShareSnippetToWebView()
      }

      /**
       * Logs the renderer loss, shows the native splash and recreates the activity; after more
       * than two losses the user is asked to restart the app instead.
       */
      override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // Returning false for another WebView lets the system kill the app, as it would with no
        // handler. Returning true below keeps the process alive.
        if (view !== webView) return false
        webViewRendererGoneCount += 1
        webViewRendererGoneSessionCount += 1
        try {
          writeCrashLogToFile(
            "webview-renderer",
            RuntimeException("WebView renderer gone crash=" + detail.didCrash() + " count=" + webViewRendererGoneCount),
          )
        } catch (_: Exception) {
        }
        showNativeSplash()
        // This counter lives on the activity instance, so it restarts at zero in each recreated
        // activity. Only the companion count carries losses across recreations, and only that
        // count picks the software layer.
        if (webViewRendererGoneCount <= 2 && !activityDestroyed) {
          Handler(Looper.getMainLooper()).post {
            // Posted to a later main-loop turn, so destruction is checked again before recreating.
            if (!activityDestroyed) recreate()
          }
          return true
        }
        Toast.makeText(
          this@MainActivity,
          "DIGI-LOFT could not start. Close the app and open it again.",
          Toast.LENGTH_LONG,
        ).show()
        // True is returned even without recreating, so the app stays alive behind the splash.
        return true
      }
    }
    webView.webChromeClient = object : WebChromeClient() {
      // Native dialogs for JS alert() and confirm().
      override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        AlertDialog.Builder(this@MainActivity)
          .setTitle("DIGI-LOFT")
          .setMessage(message.orEmpty())
          .setPositiveButton(android.R.string.ok) { _, _ -> result?.confirm() }
          .setOnCancelListener { result?.cancel() }
          .show()
        return true
      }

      override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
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
        // Any earlier callback is answered with null before being replaced, so the page's previous
        // file request ends.
        this@MainActivity.filePathCallback?.onReceiveValue(null)
        this@MainActivity.filePathCallback = filePathCallback
        this@MainActivity.pendingCameraCaptureUri = null
        this@MainActivity.expectingCameraThenCrop = false

        if (filePathCallback == null) return false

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
              putExtra(Intent.EXTRA_MIME_TYPES, acceptedMimes.toTypedArray())
            }
          }

        return try {
          val wantsCapture = fileChooserParams?.isCaptureEnabled == true
          // When capture is requested, the camera opens directly with no picker. Otherwise the
          // camera is offered as an extra chooser entry.
          if (imageOnly && wantsCapture) {
            val captureUri = createTempCaptureUri()
            // If no temp URI could be made, the picker is used alone, and the camera state cleared
            // above stays cleared.
            if (captureUri == null) {
              fileChooserLauncher.launch(pickIntent)
              return true
            }
            this@MainActivity.pendingCameraCaptureUri = captureUri
            this@MainActivity.expectingCameraThenCrop = true
            val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
              putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
              // These grants let the camera app write the photo into the app's capture URI.
              addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            fileChooserLauncher.launch(captureIntent)
          } else if (imageOnly) {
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
          // This resets the session so a later chooser call starts clean. Returning false reports
          // that no chooser was shown.
          this@MainActivity.filePathCallback = null
          this@MainActivity.pendingCameraCaptureUri = null
          this@MainActivity.expectingCameraThenCrop = false
          false
        }
      }
    }

    // Queue shared content before the first page load.
    enqueueIncomingShareFromIntent(intent)
    purgeWebViewHttpCaches()
    // Per-build URL so HTTP cache cannot replay an older shell.
    val build = "18.287".filter { ch ->
      ch.isLetterOrDigit() || ch == '.' || ch == '_' || ch == '-'
    }
    // This host is WebViewAssetLoader's default domain. /assets/www/app.html maps to
    // assets/www/app.html in the APK.
    webView.loadUrl("https://appassets.androidplatform.net/assets/www/app.html?v=$build")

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
    // Before the WebView exists or after destruction, back presses are ignored.
    if (::webView.isInitialized && !activityDestroyed) {
      webView.evaluateJavascript(
        "(function(){ try { return !!(window.appHandleNativeBack && window.appHandleNativeBack()); } catch(e){ return false; } })();"
      ) { s ->
        if (s != "true") {
          val now = System.currentTimeMillis()
          // A press at 1000 ms and another at 2500 ms are 1500 ms apart, within 1800, so the exit
          // flow starts.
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
      cancelPendingExitFallback()
      // Re-checks state when it fires, since the activity may already be finishing by then.
      val runnable = Runnable {
        if (!activityDestroyed && !isFinishing) {
          finish()
        }
      }
      exitFallbackRunnable = runnable
      // Fallback delay of 12000 ms. A cancelPendingExit call from the page removes it.
      exitHandler.postDelayed(runnable, 12000L)
      // window.__pdbExitConfirmed skips the confirm on a repeated exit attempt. A failed save asks
      // before exiting, and a rejected promise or thrown error still requests exit.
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
    // With no usable WebView, the activity finishes at once with no save step.
    finish()
  }
}
