package com.velnevan.pdb

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.net.Inet4Address
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking

// This file shows part of the class MainActivity: the AndroidBridge inner class, which
// offers LAN discovery, phone backup writing and callback delivery to the web page.
// Members of the class used here but declared elsewhere:
//   private fun sanitizeBridgeCallbackId(raw: String): String
//   private fun intToIpv4(ip: Int): String
//   private fun intToIpv4Network(ip: Int): String
//   private fun buildHostCandidates(localIpStr: String, gatewayIpStr: String, netmaskInt: Int): List<String>
//   private fun arpIpv4Candidates(): List<String>
//   private fun localIpv4FromNetworkInterfaces(): String
//   private fun probePdbLanHost(host: String): ProbeResult
//   private class ProbeResult(val host: String, val hit: Boolean, val reason: String)
class MainActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "PDB"
        private const val LAN_DISCOVERY_PORT = 38471
        private const val PHONE_BACKUP_PERMISSION_REQUEST = 4702
        private const val PDB_ROOM_BACKUP_FILE = "DIGI-LOFT-backup.json"
        private const val PDB_ROOM_BACKUP_FOLDER = "DIGILOFT"
    }

    private lateinit var webView: WebView
    /**
     * Read from executor threads as well as the UI thread.
     */
    @Volatile
    private var activityDestroyed = false
    private val pdbIoExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val pdbDiscoveryExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    inner class AndroidBridge {

        /**
         * Runs LAN sync host discovery on the calling thread and returns the JSON result.
         * Blocks while candidate hosts are probed.
         */
        @JavascriptInterface
        fun discoverLanSyncServerOnWifi(): String {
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
            // The id is spliced into script source, so only the sanitized form is used.
            val safeCallbackId = sanitizeBridgeCallbackId(callbackId)
            pdbDiscoveryExecutor.execute {
                val resultJson = performLanDiscoveryOnCurrentThread()
                // Checked on the worker to avoid posting once the activity is gone, and again on
                // the UI thread because destruction can happen in between.
                if (activityDestroyed) return@execute
                runOnUiThread {
                    if (activityDestroyed) return@runOnUiThread
                    // quote() makes a JavaScript string literal, and JSON.parse on the page turns
                    // it back into an object. The callback therefore receives an object.
                    val jsonQuoted = org.json.JSONObject.quote(resultJson)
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
                // Takes the first non-loopback IPv4 address without the site-local filter used for
                // localIp, and assumes /24 when there is none.
                val netmask = linkProps.linkAddresses.firstOrNull { it.address is Inet4Address && !it.address.isLoopbackAddress }?.prefixLength ?: 24
                // Prefix length becomes a mask with the top bits set, e.g. /24 gives -1 shl 8 =
                // 0xFFFFFF00. /0 is handled apart because Int shifts use only the low five bits,
                // so -1 shl 32 would give -1 (all ones) instead of 0.
                val netmaskInt = if (netmask == 0) 0 else (-1 shl (32 - netmask))
                val gateway = linkProps.routes.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }?.gateway?.hostAddress ?: ""

                // Gateway and mask are returned only together with a site-local address; otherwise
                // all three come from WifiManager.
                if (localIp.isNotEmpty()) {
                    return Triple(localIp, gateway, netmaskInt)
                }
            }

            // Fallback to WifiManager when LinkProperties give no local address
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            val wifiInfo = wifiManager?.connectionInfo
            val dhcpInfo = wifiManager?.dhcpInfo
            // WifiInfo reports 0 when there is no address, which is mapped to an empty string.
            val localIp = wifiInfo?.ipAddress?.let { if (it != 0) intToIpv4(it) else "" } ?: ""
            val gateway = dhcpInfo?.let { if (it.gateway != 0) intToIpv4Network(it.gateway) else "" } ?: ""
            // Zero when DhcpInfo is unavailable; this value is passed on unchanged.
            val netmaskInt = dhcpInfo?.netmask ?: 0

            return Triple(localIp, gateway, netmaskInt)
        }

        private fun performLanDiscoveryOnCurrentThread(): String {
            return try {
                val (local, gw, netmaskInt) = resolveLocalNetworkInfo()
                var resolvedLocal = local
                val resolvedGw = gw
                val resolvedNetmask = netmaskInt

                // Third source for the local address, after LinkProperties and WifiManager.
                if (resolvedLocal.isBlank()) {
                    resolvedLocal = localIpv4FromNetworkInterfaces()
                }

                if (resolvedLocal.isBlank()) {
                    return org.json.JSONObject()
                        .put("ok", false)
                        .put("error", "wifi_ip_unavailable")
                        .toString()
                }

                // Insertion order puts ARP hosts ahead of subnet hosts and drops duplicates, so
                // known neighbours are probed first and fall inside the 256 cap.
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
                val samples = org.json.JSONArray()
                var sampledCount = 0
                for (c in candidates) {
                    // Keeps the first 16 candidates, in probe order, for the diagnostic "samples"
                    // field.
                    if (sampledCount >= 16) break
                    samples.put(c)
                    sampledCount++
                }
                val maxCandidates = candidates.take(256)
                // A new pool per call. At most 16 probes run at once and at most 256 are queued.
                val executor = Executors.newFixedThreadPool(16)
                val completionService = ExecutorCompletionService<ProbeResult>(executor)
                var submitted = 0
                for (host in maxCandidates) {
                    completionService.submit(Callable {
                        // A worker already interrupted by shutdownNow reports "interrupted"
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
                // Results arrive in completion order. Taking exactly as many as were submitted
                // means take() cannot wait for a task that was never queued.
                for (taken in 0 until submitted) {
                    val future = completionService.take()
                    val result = try {
                        future.get()
                    } catch (_: Exception) {
                        // A failed probe has no host, so it is counted under "future_error" but
                        // never added to the host samples.
                        ProbeResult(host = "", hit = false, reason = "future_error")
                    }
                    if (result.hit && result.host.isNotBlank()) {
                        found = result.host
                        // Stops at the first hit. Probes still outstanding are not tallied, so
                        // probeResults counts only results received before the hit.
                        break
                    }
                    val key = result.reason.ifBlank { "unknown" }
                    probeResults[key] = (probeResults[key] ?: 0) + 1
                    if (result.host.isNotBlank()) {
                        val arr = probeHostSamples.getOrPut(key) { org.json.JSONArray() }
                        // At most 8 example hosts are kept per reason.
                        if (arr.length() < 8) arr.put(result.host)
                    }
                }
                // Interrupts probes still running and discards queued ones so the pool's threads
                // end.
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

        private fun canWriteDigiloftPhoneFolder(): Boolean {
            // Android 11 and later need all-files access; earlier versions need
            // WRITE_EXTERNAL_STORAGE.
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
                        // Opens this app's settings page and returns no result. The page must call
                        // the write again and check needsPermission.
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
                // Blocks the bridge thread until the backup JSON is built.
                val json = runBlocking { digiloftPhoneBackupJson(this@MainActivity) }
                val safeName = (fileName ?: PDB_ROOM_BACKUP_FILE)
                    .trim()
                    .replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f]"), "_")
                    .ifBlank { PDB_ROOM_BACKUP_FILE }
                    .take(180)
                val folder = File(Environment.getExternalStorageDirectory(), PDB_ROOM_BACKUP_FOLDER)
                // mkdirs() returns false for an existing folder, so existence is checked first.
                if (!folder.exists() && !folder.mkdirs()) {
                    return org.json.JSONObject()
                        .put("ok", false)
                        .put("error", "Could not create the DIGILOFT folder on this phone.")
                        .toString()
                }
                val output = File(folder, safeName)
                // Replaces any existing file with the same name.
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

        private fun safePhoneBackupFolderName(raw: String?): String =
            (raw ?: "")
                .trim()
                .replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f]"), "_")
                .trim('.', ' ')
                .take(80)
                .ifBlank { "Digiloft backup" }

        private fun writeNamedPhoneBackupFromRoomBlocking(folderName: String?, fileName: String?): String {
            if (!canWriteDigiloftPhoneFolder()) {
                return org.json.JSONObject()
                    .put("ok", false)
                    .put("needsPermission", true)
                    .put("error", "needs_permission")
                    .toString()
            }
            return try {
                val json = runBlocking { namedPhoneBackupJson(this@MainActivity) }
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
                // "{}" and "[]" are two bytes, so anything shorter counts as empty. The file
                // itself stays on disk.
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
            // A null id becomes empty before sanitizing.
            val safeCallbackId = sanitizeBridgeCallbackId(callbackId ?: "")
            // The single-thread executor runs backups one after another, apart from discovery.
            pdbIoExecutor.execute {
                val resultJson = writeNamedPhoneBackupFromRoomBlocking(folderName, fileName)
                runOnUiThread {
                    if (activityDestroyed) return@runOnUiThread
                    val quoted = org.json.JSONObject.quote(resultJson)
                    // Unlike discovery, the callback receives the raw JSON text as a string, not a
                    // parsed object.
                    webView.evaluateJavascript(
                        "try{if(typeof window['" + safeCallbackId + "']==='function')window['" + safeCallbackId + "'](" + quoted + ");}catch(e){console.error(e);}",
                        null,
                    )
                }
            }
        }
    }
}
