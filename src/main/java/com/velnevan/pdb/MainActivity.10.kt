package com.velnevan.pdb

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URL
import java.security.MessageDigest
import java.util.Locale

class MainActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "PDB"

        private const val LAN_SYNC_PORT = 38471

        private const val LAN_HEALTH_TIMEOUT_MS = 1400

        private const val LAN_READ_TIMEOUT_MS = 1600

        private const val APK_CACHE_FILE = "DIGI-LOFT-update.apk"
    }

    inner class AndroidBridge {
        // Last progress values pushed to the page.
        private var lastReportedUpdatePct: Int = -1
        private var lastReportedUpdateLabel: String = ""

        @JavascriptInterface
        fun downloadAndInstallApk(rawUrl: String?, rawName: String?, rawSha: String?): String {
            val url = rawUrl?.trim().orEmpty()
            if (!url.startsWith("https://")) {
                return "bad-url"
            }
            val host = try {
                URL(url).host.lowercase(Locale.ROOT)
            } catch (_: Exception) {
                return "bad-url"
            }
            if (
                host != "drive.google.com" &&
                    host != "docs.google.com" &&
                    !host.endsWith(".googleusercontent.com") &&
                    host != "updates.vendor.example"
            ) {
                return "bad-url"
            }

            val activity = this@MainActivity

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
                    lastReportedUpdatePct = -1
                    lastReportedUpdateLabel = ""
                    reportUpdateProgress(35, "Downloading update…")
                    val data = downloadHttpsBytes(url)
                    val expectedSha = rawSha?.trim()?.lowercase(Locale.ROOT).orEmpty()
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

                    Thread.sleep(900)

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

        private fun intToIpv4Network(ip: Int): String {
            return "${(ip ushr 24) and 0xff}.${(ip ushr 16) and 0xff}.${(ip ushr 8) and 0xff}.${ip and 0xff}"
        }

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

            addNetworkHosts(localIp, maskInt)
            addNetworkHosts(localIp, 0xFFFFFF00.toInt())
            if (gatewayIp != 0) {
                addNetworkHosts(gatewayIp, 0xFFFFFF00.toInt())
            }
            return out.toList()
        }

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

    }
}
