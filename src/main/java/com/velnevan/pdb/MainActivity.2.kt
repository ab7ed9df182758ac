package com.velnevan.pdb

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

// This excerpt holds the private helpers that sanitize keys and callback ids, inject the
// benzing pick script, purge WebView caches, write and read crash logs, and pass shared
// content and chunked data to the WebView.
class MainActivity : AppCompatActivity() {
  @Volatile private var activityDestroyed = false
  private var nativeSplash: View? = null
  @Volatile private var pendingIncomingShareFile: File? = null
  @Volatile private var pendingIncomingShareSnippet: String? = null
  @Volatile private var pendingIncomingShareTooLarge = false
  private lateinit var webView: WebView
  @Volatile private var pendingIncomingShareKind: String = ""

  companion object {
    /** مفتاح تخزين عدّ التجربة في الواجهة */
    private const val FREE_TRIAL_STORAGE_KEY = "pdb_free_trial_v1"
    private const val TRIAL_ANCHOR_STORAGE_KEY = "pdb_free_trial_anchor_v1"
    private const val MAX_CRASH_LOG_FILES = 10

    /** سكربت التقاط الصف في صفحات oneloftrace.live (Android WebView) */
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
  }

  private fun dispatchDigiloftPickCallback(callbackId: String, snippet: String) {
    // Before the WebView exists the call is dropped, and the page callback never fires.
    if (!::webView.isInitialized) return
    val safeId = sanitizeBridgeCallbackId(callbackId)
    // quote turns the snippet into a JS string literal, so quotes and newlines in it cannot break
    // the script.
    val payload = JSONObject.quote(snippet)
    runOnUiThread {
      try {
        webView.evaluateJavascript(
            "try{var cb=window['$safeId'];if(typeof cb==='function')cb($payload);}catch(e){console.error(e);}",
            null)
      } catch (_: Exception) {}
    }
  }

  /**
   * Trims first, maps an empty key to "k", replaces every character outside [a-zA-Z0-9_-] with
   * "_", then caps it at 120 characters. For example, " my key!" becomes "my_key_".
   */
  private fun sanitizeStorageKey(key: String): String {
    return key.trim().ifEmpty { "k" }.replace(Regex("[^a-zA-Z0-9_-]"), "_").take(120)
  }

  private fun isTrialPersistentKey(key: String?): Boolean {
    val k = key?.trim().orEmpty()
    return k == FREE_TRIAL_STORAGE_KEY || k == TRIAL_ANCHOR_STORAGE_KEY
  }

  private fun isLayoutPersistentKey(key: String?): Boolean {
    val k = key?.trim().orEmpty()
    if (k.isEmpty()) return false
    // Any key with this prefix counts as a layout key, whatever its suffix.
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

  private fun crashLogsDir(): File = File(filesDir, "crash-logs")

  private fun hideNativeSplash() {
    nativeSplash?.visibility = View.GONE
  }

  private fun showNativeSplash() {
    nativeSplash?.visibility = View.VISIBLE
  }

  private fun installBenzingPagePickScript(target: WebView) {
    // On WebViews without document-start script support, nothing is injected and the pick menu is
    // unavailable. The origin set limits injection to that origin, and the script also checks the
    // hostname itself.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return
    WebViewCompat.addDocumentStartJavaScript(
        target,
        BENZING_PICK_USER_SCRIPT,
        setOf("https://oneloftrace.live"))
  }

  private fun purgeWebViewHttpCaches() {
    // Each step has its own try, so one failure does not skip the later steps.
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
      // Only session cookies are removed; persistent cookies survive.
      CookieManager.getInstance().removeSessionCookies(null)
    } catch (_: Exception) {}
    try {
      // Stores 18287, the same version code written into crash logs, under purged_version.
      getSharedPreferences("pdb_webview_boot", MODE_PRIVATE)
          .edit()
          .putInt("purged_version", 18287)
          .apply()
    } catch (_: Exception) {}
  }

  private fun nowCrashStamp(): String {
    // Locale.US keeps the digits ASCII in file names. With one-second resolution, two crashes in
    // the same second write to the same file.
    val fmt = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US)
    return fmt.format(Date())
  }

  private fun writeCrashLogToFile(threadName: String, throwable: Throwable) {
    // All errors are swallowed so that writing a crash log can never throw on its own.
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

      // Keeps the newest MAX_CRASH_LOG_FILES by modification time, counting the file just written,
      // and deletes the rest.
      val files = dir.listFiles()?.filter { it.isFile }?.sortedByDescending { it.lastModified() } ?: emptyList()
      files.drop(MAX_CRASH_LOG_FILES).forEach {
        try {
          it.delete()
        } catch (_: Exception) {}
      }
    } catch (_: Exception) {}
  }

  private fun readLatestCrashLogFile(): File? {
    val dir = crashLogsDir()
    // Returns null when the directory is missing or holds no files.
    return dir.listFiles()?.filter { it.isFile }?.maxByOrNull { it.lastModified() }
  }

  private fun enqueueIncomingShareFromIntent(src: Intent) {
    // A staged file takes precedence over a text snippet. Each branch resets the other fields, so
    // only one kind is pending at a time. If neither is present, any existing pending share is
    // left as it was.
    val staged =
        DigiloftShareIntent.takeStagedShareFromIntent(src)
            ?: DigiloftShareIntent.stageIncomingShare(this, src, contentResolver)
    if (staged != null) {
      pendingIncomingShareFile = staged.file
      pendingIncomingShareKind = staged.kind
      pendingIncomingShareTooLarge = staged.tooLarge
      pendingIncomingShareSnippet = null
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

  private fun hasPendingIncomingShare(): Boolean {
    // An oversized share still counts as pending even without a file.
    if (pendingIncomingShareTooLarge) return true
    // The staged file must still exist on disk.
    if (pendingIncomingShareFile?.isFile == true) return true
    return !pendingIncomingShareSnippet.isNullOrBlank()
  }

  private fun clearPendingIncomingShare() {
    pendingIncomingShareSnippet = null
    pendingIncomingShareKind = ""
    pendingIncomingShareTooLarge = false
    pendingIncomingShareFile = null
  }

  private fun dispatchPendingShareSnippetToWebView() {
    // The event carries only pending:true; the content itself is not sent with it.
    if (!hasPendingIncomingShare() || !::webView.isInitialized) return
    runOnUiThread {
      try {
        webView.evaluateJavascript(
            "try{window.dispatchEvent(new CustomEvent(\"pdb-android-import-snippet\",{detail:{pending:true}}));}catch(e){}",
            null)
      } catch (_: Exception) {}
    }
  }

  private fun dispatchTreeFolderToWeb(target: String, uriString: String) {
    // Both values are quoted so they are embedded as JS string literals.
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
   * Sends s to the page in batches and calls window[callbackId] with the joined text at the end.
   * Each batch is started only from the previous batch's evaluation callback, so the parts arrive
   * in order. For example, chunkSize 1000 and a 9500-char s give batches 0–4000, 4000–8000 and
   * 8000–9500, then a final call with start 9500.
   */
  private fun dispatchRoomLoadChunksToWebView(s: String, chunkKey: String, callbackId: String, chunkSize: Int, start: Int) {
    // Final step: reads what the batches appended under chunkKey, deletes that entry and passes it
    // to the callback. It passes an empty string if nothing was stored.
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
      // The last part of a batch is clamped to batchEnd, so it may be shorter than chunkSize.
      val end = (cursor + chunkSize).coerceAtMost(batchEnd)
      val part = s.substring(cursor, end)
      val quoted = JSONObject.quote(part)
      sb.append("window.__pdbBridgeChunks[__k]+=").append(quoted).append(';')
      cursor = end
    }
    sb.append("}catch(e){console.error(e);}")
    // The next batch is posted rather than called directly inside the result callback. The chain
    // stops once the activity is destroyed.
    webView.evaluateJavascript(sb.toString()) { _ ->
      webView.post {
        if (!activityDestroyed) {
          dispatchRoomLoadChunksToWebView(s, chunkKey, callbackId, chunkSize, batchEnd)
        }
      }
    }
  }

  /**
   * The id is placed inside script source as window['…']. Anything that is not a plain identifier
   * of at most 80 characters is replaced with "pdbCb".
   */
  private fun sanitizeBridgeCallbackId(raw: String): String {
    val c = raw.trim()
    return if (c.matches(Regex("^[a-zA-Z_][a-zA-Z0-9_]*$")) && c.length <= 80) c else "pdbCb"
  }

  private fun whatsAppPackageNames(): List<String> =
      listOf("com.whatsapp", "com.whatsapp.w4b")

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

  private fun grantStreamUriToIntentTargets(intent: Intent, streamUri: Uri) {
    // Read access to the stream is granted to every package that can resolve the intent. A failed
    // grant is logged and the loop continues with the next package.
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
}
