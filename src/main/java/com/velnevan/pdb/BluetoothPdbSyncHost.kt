/*
 * Runs a BLE GATT peripheral that offers one gzip-compressed JSON snapshot to a connected peer and
 * accepts one back. Both directions use framed packets: a META packet with the 32-bit total byte
 * length, CHUNK packets with 16-bit index and count headers, and a one-byte END. start compresses
 * the snapshot, opens the GATT server with a write and a notify characteristic, and begins
 * advertising; it calls stop first, and stop tears all of this down. Inbound writes are
 * acknowledged in the GATT callback and processed on the main looper, where ReceiveBuffer collects
 * chunks until END triggers reassembly, inflation and a JavaScript call in the web view. Outbound
 * notifications run on a separate HandlerThread, so their pacing sleeps stay off the main thread,
 * and each connection starts a two-minute timer that calls stop unless END arrives first.
 */
package com.velnevan.pdb

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import org.json.JSONException
import org.json.JSONObject

/**
 * BLE sync host using gzip-compressed JSON blobs.
 *
 * - This app advertises as a GATT peripheral.
 * - On request, the stored snapshot is sent as chunked notifications.
 * - Chunked writes from the peer are reassembled and handed to the web view.
 */
class BluetoothPdbSyncHost(
    private val activity: AppCompatActivity,
    private val webView: WebView,
) {
    companion object {
        private const val TAG = "PDB-BT"
        private const val DEFAULT_PAYLOAD_MAX = 100
        /**
         * Upper bound applied in getPayloadMax. With the 5-byte chunk header and 3 bytes of
         * notification overhead, 509 matches an MTU of 517, and any larger MTU still yields
         * 509-byte payloads.
         */
        private const val MAX_PAYLOAD_MAX = 509
        /** Cap on buffered inbound chunks and on the announced chunk count. */
        private const val MAX_RECEIVE_CHUNKS = 50000
        /**
         * [SESSION_TIMEOUT_MS] caps a connected BLE session at 2 min so an aborted phone session doesn't
         * keep the host open forever.
         */
        private const val SESSION_TIMEOUT_MS = 120_000L

        /**
         * The three UUIDs differ only in the last digit of the first group: the service, the write
         * characteristic the peer sends into, and the notify characteristic this host sends out
         * on.
         */
        val SERVICE_UUID: UUID = UUID.fromString("6faf4ef0-c8cc-4aea-b172-d8e127f81812")
        val CHAR_WRITE_UUID: UUID = UUID.fromString("6faf4ef1-c8cc-4aea-b172-d8e127f81812")
        val CHAR_NOTIFY_UUID: UUID = UUID.fromString("6faf4ef2-c8cc-4aea-b172-d8e127f81812")
        /**
         * The only descriptor added, on the notify characteristic; descriptor writes are accepted
         * only for this UUID.
         */
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * Every packet's first byte is one of these opcodes. META, CHUNK and END are used in both
         * directions, while OP_REQUEST_PHONE is only read from the peer and triggers the outbound
         * send.
         */
        private const val OP_META: Byte = 0x10
        private const val OP_CHUNK: Byte = 0x11
        private const val OP_END: Byte = 0x12
        private const val OP_REQUEST_PHONE: Byte = 0x03

        @Throws(IOException::class)
        fun compressedUtf8(json: String): ByteArray {
            val bos = ByteArrayOutputStream()
            // use closes the gzip stream, which writes the gzip trailer before bos is read;
            // reading bos inside the block would give a truncated stream.
            GZIPOutputStream(bos).use { it.write(json.toByteArray(StandardCharsets.UTF_8)) }
            return bos.toByteArray()
        }

        /** The JSON is inflated up to the size of a backup file that the app opens, no further. */
        @Throws(IOException::class)
        fun decompressToString(gzip: ByteArray): String {
            GZIPInputStream(ByteArrayInputStream(gzip)).use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(64 * 1024)
                var n = input.read(buf)
                while (n >= 0) {
                    out.write(buf, 0, n)
                    // The size is checked after each write, so the buffer can pass the limit by
                    // less than one 64 KiB read before the exception stops it. Corrupt or
                    // truncated input surfaces as an IOException from read.
                    if (out.size() > DigiloftShareIntent.MAX_OPEN_BYTES) throw IOException("inflated JSON too large")
                    n = input.read(buf)
                }
                return String(out.toByteArray(), StandardCharsets.UTF_8)
            }
        }

        /**
         * Builds 5 bytes: the opcode, then total as big-endian. For example, total 70000
         * (0x00011170) becomes 10 00 01 11 70, which u32be reads back.
         */
        private fun makeMetaPacket(total: Int): ByteArray {
            return byteArrayOf(
                OP_META,
                ((total shr 24) and 0xff).toByte(),
                (total shr 16 and 0xff).toByte(),
                (total shr 8 and 0xff).toByte(),
                (total and 0xff).toByte(),
            )
        }

        /**
         * Header is opcode, idx high/low, n high/low, then len payload bytes; idx and n keep only
         * their low 16 bits. For example, chunk 3 of 300 (0x012C) starts 11 00 03 01 2C, and len 0
         * gives a bare 5-byte header.
         */
        private fun makeChunkPacket(idx: Int, n: Int, payload: ByteArray, off: Int, len: Int): ByteArray {
            val pl = ByteArray(len)
            System.arraycopy(payload, off, pl, 0, len)
            return ByteArray(5 + pl.size).apply {
                this[0] = OP_CHUNK
                this[1] = ((idx shr 8) and 0xff).toByte()
                this[2] = (idx and 0xff).toByte()
                this[3] = ((n shr 8) and 0xff).toByte()
                this[4] = (n and 0xff).toByte()
                if (pl.isNotEmpty()) System.arraycopy(pl, 0, this, 5, pl.size)
            }
        }

        /**
         * END carries no data; the receiver judges completeness from the META total and the chunks
         * it holds.
         */
        private fun makeEndPacket(): ByteArray = byteArrayOf(OP_END)

        /**
         * Caller must ensure off + 1 is in range; handleWritePayload checks for at least 5 bytes
         * first.
         */
        private fun u16be(b: ByteArray, off: Int): Int =
            ((b[off].toInt() and 0xff) shl 8) or (b[off + 1].toInt() and 0xff)

        /**
         * Result is a signed Int, so a first byte of 0x80 or more gives a negative total, which
         * finishReceivingFromPc treats as having no META.
         */
        private fun u32be(b: ByteArray, off: Int): Int =
            ((b[off].toInt() and 0xff) shl 24) or
                    ((b[off + 1].toInt() and 0xff) shl 16) or
                    ((b[off + 2].toInt() and 0xff) shl 8) or
                    (b[off + 3].toInt() and 0xff)
    }

    /**
     * Runs write processing, the session timeout and every delayed advertising start, so stop can
     * cancel all of them with one removeCallbacksAndMessages call.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Reuses a live thread. After quitSendThread nulls both fields, the next call creates a fresh
     * thread and handler.
     */
    private fun ensureSendThread() {
        if (sendThread != null && sendThread!!.isAlive) return
        sendThread = HandlerThread("PDB-BLE-Send").also { it.start() }
        sendHandler = Handler(sendThread!!.looper)
    }

    private fun quitSendThread() {
        // Pending sends are removed before quitting so that queued snapshots don't run after stop.
        sendHandler?.removeCallbacksAndMessages(null)
        sendThread?.quitSafely()
        sendHandler = null
        sendThread = null
    }

    /**
     * Written in onMtuChanged and read through getPayloadMax when a send is set up. 23 is the
     * default BLE ATT MTU, giving a payload of 23 - 3 - 5 = 15 bytes until a larger MTU is
     * negotiated.
     */
    @Volatile
    private var negotiatedMtu = 23

    private var gattServer: BluetoothGattServer? = null
    private var advertiser: BluetoothLeAdvertiser? = null
    private var advertiseCallback: AdvertiseCallback? = null
    private var notifyChar: BluetoothGattCharacteristic? = null
    private var connectedDevice: BluetoothDevice? = null
    private var lastAdapter: BluetoothAdapter? = null
    private var sendHandler: Handler? = null
    private var sendThread: HandlerThread? = null

    /**
     * Non-null while a session is offering a snapshot. It gates re-advertising, the send loop and
     * the fallback advertising start.
     */
    private var outboundCompressed: ByteArray? = null

    private val receiving = ReceiveBuffer()

    /** Fires if an active session produces no complete receive within the session window. */
    private val sessionTimeoutRunnable = Runnable {
        if (connectedDevice != null) {
            Log.w(TAG, "BLE session timed out — no complete transfer received")
            stop()
        }
    }

    /**
     * Only write-request payloads are re-posted to mainHandler, so ReceiveBuffer changes happen in
     * arrival order on the main looper.
     */
    private val serverCallback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Compares addresses, so a disconnect from another device leaves the current one
                // set. The timer is cancelled, and advertising resumes after 400 ms if a snapshot
                // is still loaded.
                if (connectedDevice?.address == device.address) connectedDevice = null
                mainHandler.removeCallbacks(sessionTimeoutRunnable)
                lastAdapter?.let { tryAdvertiseAgain(it) }
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A new connection replaces connectedDevice and stops advertising. Restarting the
                // timer gives each connection its own two-minute window.
                connectedDevice = device
                stopAdvertisingOnly()
                mainHandler.removeCallbacks(sessionTimeoutRunnable)
                mainHandler.postDelayed(sessionTimeoutRunnable, SESSION_TIMEOUT_MS)
            }
        }

        override fun onMtuChanged(device: BluetoothDevice?, mtu: Int) {
            // Affects only sends started later, because sendOutboundSnapshot computes the chunk
            // size once before posting its loop.
            negotiatedMtu = mtu
            Log.d(TAG, "MTU negotiated: $mtu → payloadMax: ${getPayloadMax()}")
        }

        override fun onServiceAdded(status: Int, service: BluetoothGattService?) {
            // Advertising starts from this callback only on API 33 and later; on older versions
            // start schedules advertising after 1200 ms instead, so the callback is ignored there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.e(TAG, "onServiceAdded status=$status")
                    return
                }
                if (service?.uuid == SERVICE_UUID) {
                    lastAdapter?.let { startAdvertising(it) }
                }
            }
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray,
        ) {
            // Writes to any other characteristic are refused and their payloads dropped.
            if (characteristic.uuid != CHAR_WRITE_UUID) {
                if (responseNeeded) {
                    gattServer?.sendResponse(
                        device,
                        requestId,
                        BluetoothGatt.GATT_FAILURE,
                        offset,
                        null,
                    )
                }
                return
            }
            // Nonzero offsets come from long or prepared writes and are rejected, so every packet
            // must arrive in one write at offset 0.
            if (offset != 0) {
                if (responseNeeded) {
                    gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null)
                }
                return
            }
            // Success is sent before the payload is parsed, so malformed packets are still
            // acknowledged; their problems only appear in the log.
            if (responseNeeded) {
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)
            }
            mainHandler.post {
                handleWritePayload(device, value)
            }
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray,
        ) {
            // Stores the peer's value on the descriptor and echoes it in the response; writes to
            // any other descriptor get GATT_FAILURE.
            if (descriptor.uuid == CCCD_UUID) {
                descriptor.value = value
                if (responseNeeded) {
                    gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
                }
                return
            }
            if (responseNeeded) {
                gattServer?.sendResponse(
                    device,
                    requestId,
                    BluetoothGatt.GATT_FAILURE,
                    offset,
                    null,
                )
            }
        }
    }

    /** A chunk's payload with its 5-byte header fits one notification of MTU - 3 bytes. */
    private fun getPayloadMax(): Int =
        (negotiatedMtu - 3 - 5).coerceIn(1, MAX_PAYLOAD_MAX)

    /**
     * Dispatches on the opcode byte; an empty write is ignored.
     */
    private fun handleWritePayload(device: BluetoothDevice, data: ByteArray) {
        if (data.isEmpty()) return
        when (data[0]) {
            OP_REQUEST_PHONE -> {
                // Posting again lets the current write finish first; the send itself is queued on
                // the send thread.
                mainHandler.post { sendOutboundSnapshot(device) }
            }
            OP_META -> {
                // A META shorter than 5 bytes is ignored. A valid one discards any buffered chunks
                // and starts a new transfer with the announced total.
                if (data.size >= 5) {
                    receiving.resetMeta(u32be(data, 1))
                }
            }
            OP_CHUNK -> {
                if (data.size < 5) return
                // Counts distinct indexes held. On overflow, resetMeta(-1) clears the buffer and
                // marks the total unknown, so END is ignored until a new META arrives.
                if (receiving.chunks.size >= MAX_RECEIVE_CHUNKS) {
                    Log.e(
                        TAG,
                        "ReceiveBuffer overflow (${receiving.chunks.size} chunks) — aborting transfer",
                    )
                    receiving.resetMeta(-1)
                    return
                }
                val idx = u16be(data, 1)
                val n = u16be(data, 3)
                // For example, idx 4 with n 5 is stored but idx 5 with n 5 is dropped. n 0 passes
                // this check, but finishReceivingFromPc then refuses to assemble.
                if (n > MAX_RECEIVE_CHUNKS || (n > 0 && idx >= n)) {
                    Log.e(TAG, "Invalid chunk idx=$idx n=$n — ignoring")
                    return
                }
                // The latest chunk's count wins, and a repeated index overwrites the earlier
                // bytes.
                receiving.expectedN = n
                receiving.chunks[idx] = data.copyOfRange(5, data.size)
            }
            OP_END -> {
                // Cancel the session timer now so it can't fire after the transfer completes.
                mainHandler.removeCallbacks(sessionTimeoutRunnable)
                finishReceivingFromPc()
            }
            else -> Log.w(TAG, "unknown op ${data[0].toInt() and 0xff}")
        }
    }

    /**
     * Makes two passes over indexes 0 until expectedN. The first returns quietly if any chunk is
     * missing or the sizes don't add up to the META total; the second copies in order. For
     * example, total 250 with N 3 accepts chunks of 100, 100 and 50. Chunks at indexes of N or
     * above are not used.
     */
    private fun finishReceivingFromPc() {
        if (receiving.expectedTotal < 0 || receiving.expectedN <= 0) return
        try {
            var received = 0L
            for (i in 0 until receiving.expectedN) {
                val c = receiving.chunks[i] ?: return
                received += c.size
            }
            if (received != receiving.expectedTotal.toLong()) return
            // Safe to allocate because the check above rejects a negative expectedTotal.
            val gzip = ByteArray(receiving.expectedTotal)
            var p = 0
            for (i in 0 until receiving.expectedN) {
                val c = receiving.chunks[i] ?: return
                System.arraycopy(c, 0, gzip, p, c.size)
                p += c.size
            }
            if (p != receiving.expectedTotal) return
            val json = decompressToString(gzip)
            deliverJsonToWebView(json)
            // The buffer resets only after delivery. On a gap, a size mismatch or an inflate
            // failure it keeps its state, so a later chunk and END can complete the transfer.
            receiving.expectedTotal = -1
            receiving.expectedN = 0
            receiving.chunks.clear()
        } catch (e: Exception) {
            Log.e(TAG, "receive from PC", e)
        }
    }

    private fun deliverJsonToWebView(json: String) {
        // quote turns the JSON text into an escaped, double-quoted string literal, so the page
        // function receives the raw JSON text as a string, not a parsed object. The script skips
        // the call when the function isn't defined and logs any thrown error to the console.
        val lit = JSONObject.quote(json)
        webView.evaluateJavascript(
            "try{if(typeof window.__pdbBluetoothInboundFromPc==='function')window.__pdbBluetoothInboundFromPc($lit);}catch(e){console.error(e);}",
            null,
        )
    }

    private fun sendOutboundSnapshot(device: BluetoothDevice) {
        val payload = outboundCompressed ?: return
        val payloadMax = getPayloadMax()
        // Ceiling division. For example, a 1000-byte payload at MTU 185 gives payloadMax 177 and n
        // = 1176 / 177 = 6: five 177-byte chunks (885 bytes) plus a final 115.
        val n = (payload.size + payloadMax - 1) / payloadMax
        // An empty payload would still send one header-only chunk, since len becomes 0.
        val chunkCount = if (n < 1) 1 else n
        val ch = notifyChar ?: return
        val srv = gattServer ?: return

        ensureSendThread()
        val handler = sendHandler ?: return
        handler.post {
            try {
                notifyWithValue(srv, device, ch, makeMetaPacket(payload.size))
                // Notifications are not matched to any sent callback here; the fixed 35 ms sleep
                // after each packet is the only pacing. Six chunks take about 7 × 35 = 245 ms of
                // sleeps.
                Thread.sleep(35)
                var i = 0
                // stop nulls outboundCompressed, which ends this loop early. Execution then
                // reaches the END notification, and anything it throws is caught and logged.
                while (i < chunkCount && outboundCompressed != null) {
                    val off = i * payloadMax
                    val len = minOf(payloadMax, payload.size - off)
                    notifyWithValue(srv, device, ch, makeChunkPacket(i, chunkCount, payload, off, len))
                    Thread.sleep(35)
                    i++
                }
                notifyWithValue(srv, device, ch, makeEndPacket())
            } catch (e: Exception) {
                Log.e(TAG, "send outbound", e)
            }
        }
    }

    /**
     * From API 33 the value is passed directly; older versions set it on the characteristic first.
     * false requests a notification rather than an indication.
     */
    @Suppress("DEPRECATION")
    private fun notifyWithValue(
        srv: BluetoothGattServer,
        device: BluetoothDevice,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            srv.notifyCharacteristicChanged(device, characteristic, false, value)
        } else {
            characteristic.value = value
            srv.notifyCharacteristicChanged(device, characteristic, false)
        }
    }

    @SuppressLint("MissingPermission")
    private fun stopAdvertisingOnly() {
        try {
            val cb = advertiseCallback
            // Leaves the GATT server and any connection open. Clearing advertiseCallback is what
            // the API 33 fallback in start checks to see that advertising is not running.
            if (cb != null && advertiser != null) advertiser?.stopAdvertising(cb)
        } catch (_: Exception) {
        }
        advertiseCallback = null
    }

    private fun tryAdvertiseAgain(adapter: BluetoothAdapter) {
        // The 400 ms delay recheck runs on the main looper and skips advertising if a device
        // connected meanwhile or stop cleared the snapshot.
        if (outboundCompressed == null || gattServer == null) return
        mainHandler.postDelayed({
            if (connectedDevice == null && outboundCompressed != null) {
                startAdvertising(adapter)
            }
        }, 400)
    }

    @SuppressLint("MissingPermission")
    fun stop() {
        // Cancels the session timer, pending delayed advertising starts and any write payloads not
        // yet processed.
        mainHandler.removeCallbacksAndMessages(null)
        quitSendThread()
        stopAdvertisingOnly()
        try {
            gattServer?.close()
        } catch (_: Exception) {
        }
        gattServer = null
        connectedDevice = null
        outboundCompressed = null
        lastAdapter = null
        // Resets the MTU and the receive state so the next start begins from the same defaults.
        negotiatedMtu = 23
        receiving.expectedTotal = -1
        receiving.chunks.clear()
    }

    @SuppressLint("MissingPermission")
    @Throws(JSONException::class)
    fun start(jsonUtf8: String): String {
        // Calling stop first makes a repeated start replace the previous session instead of
        // running two servers.
        stop()
        ensureSendThread()
        val manager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = manager.adapter
        if (adapter == null) {
            // Every outcome is returned as a JSON status string. ok true means the server is open,
            // while advertising is still pending on a delayed post or onServiceAdded.
            return JSONObject().put("ok", false).put("error", "no_bluetooth").toString()
        }
        lastAdapter = adapter
        if (!adapter.isEnabled) {
            return JSONObject().put("ok", false).put("error", "bluetooth_off").toString()
        }

        return try {
            // Compression failure throws IOException, which the catch below turns into an error
            // result after calling stop.
            outboundCompressed = compressedUtf8(jsonUtf8)
            negotiatedMtu = 23

            gattServer = manager.openGattServer(activity, serverCallback)
                ?: return JSONObject()
                    .put("ok", false)
                    .put("error", "no_gatt_server")
                    .toString()

            val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            // Accepts writes with and without response. PERMISSION_WRITE_ENCRYPTED makes Android
            // require an encrypted link before a write is accepted.
            val w = BluetoothGattCharacteristic(
                CHAR_WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE or
                        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED,
            )
            val notifyChar = BluetoothGattCharacteristic(
                CHAR_NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ,
            )
            notifyChar.addDescriptor(
                BluetoothGattDescriptor(
                    CCCD_UUID,
                    BluetoothGattDescriptor.PERMISSION_WRITE,
                ),
            )
            service.addCharacteristic(w)
            service.addCharacteristic(notifyChar)

            if (!gattServer!!.addService(service)) {
                stop()
                return JSONObject().put("ok", false).put("error", "add_service_failed").toString()
            }

            // Set only after addService succeeds; until then sendOutboundSnapshot returns without
            // sending.
            this.notifyChar = notifyChar

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mainHandler.postDelayed({
                    // Fallback for API 33 and later in case onServiceAdded hasn't started
                    // advertising within 3.5 s. Each condition skips it when advertising is
                    // running, a peer is connected or the session has ended.
                    if (advertiseCallback == null && connectedDevice == null && outboundCompressed != null && gattServer != null) {
                        Log.w(TAG, "fallback startAdvertising (onServiceAdded may be delayed)")
                        startAdvertising(adapter)
                    }
                }, 3500)
            } else {
                mainHandler.postDelayed({ startAdvertising(adapter) }, 1200)
            }

            JSONObject().put("ok", true).put("message", "listening").toString()
        } catch (e: Exception) {
            Log.e(TAG, "start", e)
            stop()
            JSONObject().put("ok", false).put("error", e.message ?: "start_failed").toString()
        }
    }

    @SuppressLint("MissingPermission")
    private fun startAdvertising(adapter: BluetoothAdapter) {
        // Each call installs a new callback that only logs failures. The advertisement carries the
        // service UUID, while the scan response carries the device name.
        val adv = adapter.bluetoothLeAdvertiser ?: return
        advertiser = adv
        val cb = object : AdvertiseCallback() {
            override fun onStartFailure(errorCode: Int) {
                Log.e(TAG, "advertise fail $errorCode")
            }
        }
        advertiseCallback = cb
        adv.startAdvertising(
            AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(true)
                .build(),
            AdvertiseData.Builder().addServiceUuid(ParcelUuid(SERVICE_UUID)).setIncludeDeviceName(false).build(),
            AdvertiseData.Builder()
                .setIncludeDeviceName(true)
                .build(),
            cb,
        )
    }

    private class ReceiveBuffer {
        /**
         * -1 means no valid META has arrived. Chunks are keyed by index, so they may arrive in any
         * order.
         */
        var expectedTotal: Int = -1
        var expectedN: Int = 0
        val chunks = hashMapOf<Int, ByteArray>()

        /**
         * Used both for a new META and, with -1, to abort after overflow.
         */
        fun resetMeta(total: Int) {
            expectedTotal = total
            expectedN = 0
            chunks.clear()
        }
    }
}
