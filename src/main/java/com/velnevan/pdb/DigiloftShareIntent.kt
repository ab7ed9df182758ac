/*
 * Turns an incoming share or view intent into either a snippet string or a file staged in the app
 * cache. stageIncomingShare tries three sources in order: a deep-link query snippet, an import
 * link inside shared text, then a content or file URI. A URI is copied into
 * cache/incoming-share/incoming.json and its first bytes are inspected to decide between snippet
 * and backup. Every staging call writes that same single file, so a newer share replaces the
 * previous one. putStagedShareOnMainIntent records the result as extras, and
 * takeStagedShareFromIntent rebuilds it. extractSnippet is a separate path that returns snippet
 * text directly through a throwaway temp file.
 */
package com.velnevan.pdb

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

internal object DigiloftShareIntent {
  /**
   * 48 MiB, which is 50,331,648 bytes; staging copies up to this plus one byte so that an
   * oversized source can be told apart from one of exactly this size.
   */
  const val MAX_OPEN_BYTES = 48L * 1024L * 1024L
  /**
   * 256 KiB, which is 262,144. It caps bytes in extractSnippet but caps String characters in
   * takeSmallSnippetExtra.
   */
  const val MAX_SNIPPET_BRIDGE_BYTES = 256 * 1024L
  private const val CACHE_DIR_NAME = "incoming-share"
  private const val CACHE_FILE_NAME = "incoming.json"
  /**
   * Only this many leading bytes are classified, so markers that appear later in a large file are
   * not seen.
   */
  private const val PEEK_BYTES = 64 * 1024

  const val EXTRA_SNIPPET = "digiloft_pending_share_snippet"
  const val EXTRA_SNIPPET_FILE = "digiloft_pending_share_snippet_file"
  const val EXTRA_SHARE_KIND = "digiloft_pending_share_kind"
  const val EXTRA_SHARE_SIZE = "digiloft_pending_share_size"
  const val EXTRA_SHARE_TOO_LARGE = "digiloft_pending_share_too_large"

  const val KIND_SNIPPET = "snippet"
  const val KIND_BACKUP = "backup"

  const val INCOMING_SHARE_URL_PATH = "/incoming/share.json"
  const val INCOMING_SHARE_URL = "https://appassets.androidplatform.net$INCOMING_SHARE_URL_PATH"

  /**
   * size is the count returned by copyUriToFile, which for a too-large share can exceed what the
   * file actually holds.
   */
  data class StagedShare(
    val file: File,
    val kind: String,
    val size: Long,
    val tooLarge: Boolean = false,
  )

  fun looksLikeExternalFileIntent(intent: Intent?): Boolean {
    if (intent == null) return false
    return when (intent.action) {
      Intent.ACTION_SEND -> streamUriFromIntent(intent) != null
      Intent.ACTION_VIEW -> {
        val data = intent.data ?: return false
        val scheme = data.scheme?.trim().orEmpty().lowercase(Locale.US)
        scheme == ContentResolver.SCHEME_CONTENT || scheme == ContentResolver.SCHEME_FILE
      }
      else -> false
    }
  }

  fun incomingCacheFile(context: Context): File {
    val dir = File(context.cacheDir, CACHE_DIR_NAME)
    if (!dir.exists()) dir.mkdirs()
    return File(dir, CACHE_FILE_NAME)
  }

  /**
   * Returns null when no source yields anything. Any Throwable, including a failing resolver or
   * cache write, is logged and also turns into null.
   */
  fun stageIncomingShare(context: Context, intent: Intent?, resolver: ContentResolver): StagedShare? {
    if (intent == null) return null
    try {
      extractDeepLinkSnippet(intent)?.let { snippet ->
        if (snippet.isNotBlank()) return writeSmallText(context, snippet, KIND_SNIPPET)
      }

      // With no URI, a SEND intent may still carry an import link in EXTRA_TEXT. The return inside
      // run leaves the whole function rather than only the block.
      val uri = incomingUri(intent) ?: run {
        if (intent.action == Intent.ACTION_SEND) {
          val text = intent.getStringExtra(Intent.EXTRA_TEXT)?.trim().orEmpty()
          extractSnippetFromPlainText(text)?.let { snippet ->
            return writeSmallText(context, snippet, KIND_SNIPPET)
          }
        }
        return null
      }

      val dest = incomingCacheFile(context)
      // Copy one byte past the limit so oversized shares can be detected.
      val copied = copyUriToFile(resolver, uri, dest, MAX_OPEN_BYTES + 1)
      // Zero means either an empty stream or a resolver that gave no stream.
      if (copied <= 0L) return null
      if (copied > MAX_OPEN_BYTES) {
        // The partial file is kept and returned without classification, so its kind is always
        // backup.
        return StagedShare(dest, KIND_BACKUP, copied, tooLarge = true)
      }

      val peek = peekFile(dest, PEEK_BYTES)
      // A JSON or text/plain MIME type alone is enough, even when the content matches neither
      // marker check.
      val looksShare = uriLooksLikeDigiloftShare(uri, resolver) ||
        textLooksLikePigeonShareSnippet(peek) ||
        textLooksLikePortableBackup(peek)
      if (!looksShare) {
        dest.delete()
        return null
      }
      // The snippet markers decide the kind. Anything else that passed, including a file accepted
      // only by its URI, becomes a backup.
      val kind = if (textLooksLikePigeonShareSnippet(peek)) KIND_SNIPPET else KIND_BACKUP
      return StagedShare(dest, kind, copied, tooLarge = false)
    } catch (err: Throwable) {
      Log.e("PDB", "stageIncomingShare failed", err)
      return null
    }
  }

  fun putStagedShareOnMainIntent(intent: Intent, staged: StagedShare) {
    intent.putExtra(EXTRA_SNIPPET_FILE, staged.file.absolutePath)
    intent.putExtra(EXTRA_SHARE_KIND, staged.kind)
    intent.putExtra(EXTRA_SHARE_SIZE, staged.size)
    intent.putExtra(EXTRA_SHARE_TOO_LARGE, staged.tooLarge)
  }

  fun takeStagedShareFromIntent(intent: Intent?): StagedShare? {
    if (intent == null) return null
    val filePath = intent.getStringExtra(EXTRA_SNIPPET_FILE)?.trim().orEmpty()
    if (filePath.isNotBlank()) {
      // The path is checked against the expected cache location before use. If the check fails,
      // the share is dropped.
      val file = stagedCacheFileOrNull(filePath) ?: return null
      if (!file.isFile) return null
      return StagedShare(
        file = file,
        kind = intent.getStringExtra(EXTRA_SHARE_KIND)?.trim().orEmpty().ifBlank { KIND_BACKUP },
        size = intent.getLongExtra(EXTRA_SHARE_SIZE, file.length()),
        tooLarge = intent.getBooleanExtra(EXTRA_SHARE_TOO_LARGE, false),
      )
    }
    // Inline snippet extras are not staged to a file.
    return null
  }

  fun takeSmallSnippetExtra(intent: Intent?): String? {
    val text = intent?.getStringExtra(EXTRA_SNIPPET)?.trim().orEmpty()
    // length counts chars, so a 256 KiB byte constant is being compared with a character count.
    if (text.isBlank() || text.length > MAX_SNIPPET_BRIDGE_BYTES) return null
    return text
  }

  fun extractSnippet(intent: Intent?, resolver: ContentResolver): String? {
    if (intent == null) return null
    try {
      extractDeepLinkSnippet(intent)?.let { snippet ->
        if (snippet.isNotBlank()) return snippet
      }
      if (intent.action == Intent.ACTION_SEND) {
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)?.trim().orEmpty()
        val fromText = extractSnippetFromPlainText(text)
        if (!fromText.isNullOrBlank()) return fromText
      }
      val uri = incomingUri(intent) ?: return null
      // createTempFile uses the default temp directory, not incoming-share, so a snippet peek
      // never overwrites a staged share.
      val tmp = File.createTempFile("dl-share-peek", ".json")
      return try {
        val copied = copyUriToFile(resolver, uri, tmp, MAX_SNIPPET_BRIDGE_BYTES + 1)
        // Anything over 256 KiB is rejected outright rather than truncated.
        if (copied <= 0L || copied > MAX_SNIPPET_BRIDGE_BYTES) return null
        val text = tmp.readText(Charsets.UTF_8).trim()
        text.takeIf { textLooksLikePigeonShareSnippet(it) }
      } finally {
        tmp.delete()
      }
    } catch (err: Throwable) {
      Log.e("PDB", "extractSnippet failed", err)
      return null
    }
  }

  private fun stagedCacheFileOrNull(path: String): File? {
    val canonical = try {
      // canonicalFile resolves ".." and symlinks, so the name checks below apply to the real
      // target.
      File(path).canonicalFile
    } catch (_: IOException) {
      return null
    }
    // Any canonical path whose last two components are incoming-share/incoming.json passes,
    // wherever its root is.
    if (canonical.name != CACHE_FILE_NAME) return null
    if (canonical.parentFile?.name != CACHE_DIR_NAME) return null
    return canonical
  }

  private fun writeSmallText(context: Context, text: String, kind: String): StagedShare {
    val out = incomingCacheFile(context)
    // Overwrites the shared cache file. The size recorded is its length in bytes, not characters.
    out.writeText(text, Charsets.UTF_8)
    return StagedShare(out, kind, out.length(), false)
  }

  private fun incomingUri(src: Intent): Uri? {
    // A VIEW intent with another scheme falls through both branches and yields null.
    if (src.action == Intent.ACTION_VIEW) {
      val data = src.data ?: return null
      val scheme = data.scheme?.trim().orEmpty().lowercase(Locale.US)
      if (scheme == ContentResolver.SCHEME_CONTENT || scheme == ContentResolver.SCHEME_FILE) {
        return data
      }
    }
    if (src.action == Intent.ACTION_SEND) {
      return streamUriFromIntent(src)
    }
    return null
  }

  private fun streamUriFromIntent(src: Intent): Uri? {
    // The typed overload exists from Android 13. Older releases need the deprecated generic call.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      src.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
    } else {
      @Suppress("DEPRECATION")
      src.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
    }
  }

  private fun extractDeepLinkSnippet(src: Intent): String? {
    if (src.action != Intent.ACTION_VIEW) return null
    val data = src.data ?: return null
    val scheme = data.scheme?.trim().orEmpty().lowercase(Locale.US)
    val host = data.host?.trim().orEmpty().lowercase(Locale.US)
    val path = data.path?.trim().orEmpty().lowercase(Locale.US)
    val isDigiloftApp = scheme == "digiloft" && host == "import"
    val isIntentImport = scheme == "intent" && host == "import"
    val isWebImport = scheme == "https" && host == "digiloft.app" && path.startsWith("/import")
    if (!isDigiloftApp && !isIntentImport && !isWebImport) return null
    val snippet = data.getQueryParameter("snippet")?.trim().orEmpty()
    return snippet.takeIf { it.isNotBlank() }
  }

  /**
   * Returns 0 when openInputStream gives null.
   */
  private fun copyUriToFile(resolver: ContentResolver, uri: Uri, dest: File, maxBytes: Long): Long {
    dest.parentFile?.mkdirs()
    var total = 0L
    resolver.openInputStream(uri)?.use { input ->
      FileOutputStream(dest).use { out ->
        val buf = ByteArray(64 * 1024)
        while (true) {
          val read = input.read(buf)
          if (read <= 0) {
            out.flush()
            break
          }
          total += read
          // The chunk that crosses the limit is counted but not written. With a limit of 10 and
          // reads of 8 then 5, the file holds 8 bytes and 13 is returned.
          if (total > maxBytes) break
          out.write(buf, 0, read)
        }
      }
    } ?: return 0L
    return total
  }

  private fun peekFile(file: File, maxBytes: Int): String {
    return try {
      file.inputStream().use { input ->
        val buf = ByteArray(maxBytes)
        // A single read may return fewer bytes than requested. A multibyte character cut at the
        // end decodes as a replacement character.
        val read = input.read(buf)
        if (read <= 0) "" else String(buf, 0, read, Charsets.UTF_8)
      }
    } catch (_: Throwable) {
      ""
    }
  }

  private fun extractSnippetFromPlainText(text: String): String? {
    val prefixes = listOf(
      "https://digiloft.app/import?snippet=",
      "intent://import?snippet=",
      "digiloft://import?snippet=",
    )
    for (prefix in prefixes) {
      // Prefixes match case-insensitively, but the "#Intent" cut below is case-sensitive.
      val idx = text.indexOf(prefix, ignoreCase = true)
      if (idx < 0) continue
      var raw = text.substring(idx + prefix.length)
      val stop = raw.indexOf("#Intent")
      if (stop >= 0) raw = raw.substring(0, stop)
      raw = raw.takeWhile { !it.isWhitespace() && it != '"' && it != '\'' && it != '<' && it != '>' }
      raw = raw.trim()
      if (raw.isNotBlank()) return raw
    }
    return null
  }

  private fun textLooksLikePigeonShareSnippet(text: String): Boolean {
    val trimmed = text.trim()
    // This is a plain substring test with no JSON parsing; both quoted keys must appear somewhere
    // in the text.
    return trimmed.contains("\"pdb_pigeon_snippet_v1\"") && trimmed.contains("\"pigeons\"")
  }

  private fun textLooksLikePortableBackup(text: String): Boolean {
    val trimmed = text.trim()
    // A leading byte-order mark before the brace is accepted.
    if (!trimmed.startsWith("{") && !trimmed.startsWith("\uFEFF{")) return false
    // The snippet marker excludes a backup match, so the two checks never both hold for the same
    // text.
    if (trimmed.contains("\"pdb_pigeon_snippet_v1\"")) return false
    return trimmed.contains("\"pdb_offline_v1\"") ||
      trimmed.contains("\"pdb_settings_v1\"") ||
      (trimmed.contains("\"pigeons\"") && (trimmed.contains("\"olrRaces\"") || trimmed.contains("\"breedingLoft\"")))
  }

  private fun uriLooksLikeDigiloftShare(uri: Uri, resolver: ContentResolver): Boolean {
    // MIME type first, then the last path segment, then the provider's display name. The first
    // match wins.
    val mime = resolver.getType(uri)?.lowercase(Locale.US).orEmpty()
    if (mime.contains("digiloft")) return true
    if (mime == "application/json" || mime == "text/plain") return true

    val last = uri.lastPathSegment?.lowercase(Locale.US).orEmpty()
    if (last.endsWith(".digiloft") || last.endsWith(".json")) return true

    return try {
      resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (!cursor.moveToFirst()) return false
        val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (idx < 0) return false
        val name = cursor.getString(idx)?.lowercase(Locale.US).orEmpty()
        name.endsWith(".digiloft") || name.endsWith(".json") || name.contains("backup")
      } ?: false
    } catch (_: Exception) {
      false
    }
  }
}
