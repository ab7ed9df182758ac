package com.velnevan.pdb

import android.Manifest
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothManager
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Job 26: the Bluetooth sync host, with Robolectric's Bluetooth shadows as the radio and the test as the PC. */
@RunWith(RobolectricTestRunner::class)
class BluetoothSyncTest {
    private val app = AppHarness()

    @Test
    fun withoutBluetoothPermissionsTheHostAsksForThem() {
        val r = JSONObject(app.bridge.bluetoothSyncHostStart("{}"))
        assertEquals("grant_bluetooth_permissions_and_retry", r.getString("error"))
        assertTrue(shadowOf(app.activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.BLUETOOTH_ADVERTISE))
    }

    @Test
    @Config(shadows = [GattNotifications::class])
    fun hostListensTradesTheLoftWithThePc() {
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
        val adapter = app.activity.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(false)
        assertEquals("bluetooth_off", JSONObject(app.bridge.bluetoothSyncHostStart("{}")).getString("error"))
        shadowOf(adapter).setEnabled(true)
        adapter.name = "Galaxy A54 5G"
        assertEquals("listening", JSONObject(app.bridge.bluetoothSyncHostStart("{\"pigeons\":[]}")).getString("message"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(1, shadowOf(adapter.bluetoothLeAdvertiser).advertisementRequestCount)

        val host = MainActivity::class.java.getDeclaredField("bluetoothPdbSyncHost").apply { isAccessible = true }.get(app.activity)
        val server = BluetoothPdbSyncHost::class.java.getDeclaredField("gattServer").apply { isAccessible = true }.get(host) as BluetoothGattServer
        val write = server.getService(BluetoothPdbSyncHost.SERVICE_UUID).getCharacteristic(BluetoothPdbSyncHost.CHAR_WRITE_UUID)
        // Only a paired, encrypted link may write: Android refuses an unpaired peer's request.
        assertEquals(BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED, write.permissions)
        val pc = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(server).notifyConnection(pc)
        fun send(vararg bytes: Int, tail: ByteArray = ByteArray(0)) =
            shadowOf(server).notifyOnCharacteristicWriteRequest(pc, 1, write, false, false, 0, bytes.map { it.toByte() }.toByteArray() + tail)

        val json = """{"pigeons":[{"pigeonId":"PC 1"}]}"""
        val gz = BluetoothPdbSyncHost.compressedUtf8(json)
        val half = gz.size / 2
        send(0x10, 0, 0, gz.size shr 8, gz.size and 0xff)
        send(0x11, 0, 1, 0, 2, tail = gz.copyOfRange(half, gz.size))
        send(0x11, 0, 0, 0, 2, tail = gz.copyOfRange(0, half))
        send(0x12)
        app.waitFor { app.lastJs?.contains("__pdbBluetoothInboundFromPc(" + JSONObject.quote(json)) == true }

        send(0x03)
        app.waitFor { GattNotifications.sent.lastOrNull()?.contentEquals(byteArrayOf(0x12)) == true }
        val sent = GattNotifications.sent
        // At the default MTU of 23 a notification carries 20 bytes, the 5-byte chunk header included.
        assertTrue(sent.all { it.size <= 20 })
        val snapshot = sent.subList(1, sent.size - 1).fold(ByteArray(0)) { all, chunk -> all + chunk.copyOfRange(5, chunk.size) }
        assertEquals(0x10, sent[0][0].toInt())
        assertEquals(snapshot.size, sent[0][4].toInt() and 0xff)
        assertEquals("{\"pigeons\":[]}", BluetoothPdbSyncHost.decompressToString(snapshot))
        app.bridge.bluetoothSyncHostStop()
    }
}
