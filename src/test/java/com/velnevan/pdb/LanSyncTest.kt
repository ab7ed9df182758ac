package com.velnevan.pdb

import android.net.DhcpInfo
import android.net.wifi.WifiManager
import lansync.LanSyncServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress

/** Jobs 24 and 25: the PC sync server found on the Wi-Fi and talked to (here the Wi-Fi is loopback). */
@RunWith(RobolectricTestRunner::class)
class LanSyncTest {
    private val app = AppHarness()

    @Before
    fun wifiOnLoopback() {
        val wifi = app.activity.applicationContext.getSystemService(WifiManager::class.java)
        val info = ShadowWifiInfo.newInstance().also { shadowOf(it).setInetAddress(InetAddress.getByName("127.0.0.1")) }
        shadowOf(wifi).setConnectionInfo(info)
    }

    @Test
    fun serverIsFoundOnTheSubnetAndAnswers() {
        LanSyncServer("127.0.0.9").use {
            val found = JSONObject(app.bridge.discoverLanSyncServerOnWifi())
            assertEquals("127.0.0.9", found.getString("host"))
            val url = found.getString("url")
            assertEquals("http://127.0.0.9:38471", url)

            val posted = JSONObject(app.bridge.lanSyncHttp("$url/loft", "post", "{\"pigeons\":[]}", "Bearer t"))
            assertEquals(200, posted.getInt("status"))
            app.bridge.lanSyncHttpAsync("$url/loft", "GET", null, null, "onSync")
            val got = JSONObject(app.callbackArg("onSync"))
            assertEquals("{\"pigeons\":[]}", got.getString("body"))
            assertEquals(404, JSONObject(app.bridge.lanSyncHttp("$url/none", "GET", null, null)).getInt("status"))
        }
    }

    @Test
    fun noServerMeansNotFoundAfterScanningTheSubnetLessLocalAndGateway() {
        val wifi = app.activity.applicationContext.getSystemService(WifiManager::class.java)
        // DhcpInfo holds addresses in the byte order of WifiInfo: 127.0.0.254.
        shadowOf(wifi).setDhcpInfo(DhcpInfo().apply { gateway = (254 shl 24) or 127 })
        val r = JSONObject(app.bridge.discoverLanSyncServerOnWifi())
        assertFalse(r.getBoolean("ok"))
        assertEquals("not_found", r.getString("error"))
        assertEquals("127.0.0.254", r.getString("gatewayIp"))
        assertEquals(252, r.getInt("scanned"))
        assertEquals("unsupported_protocol", JSONObject(app.bridge.lanSyncHttp("ftp://127.0.0.9/x", "GET", null, null)).getString("error"))
    }
}
