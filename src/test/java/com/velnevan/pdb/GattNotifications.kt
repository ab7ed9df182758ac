package com.velnevan.pdb

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothStatusCodes
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothGattServer
import java.util.concurrent.CopyOnWriteArrayList

/** Robolectric's GATT server, which also keeps the notifications that the host sends to the peer. */
@Implements(BluetoothGattServer::class)
class GattNotifications : ShadowBluetoothGattServer() {
    @Implementation
    fun notifyCharacteristicChanged(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, confirm: Boolean, value: ByteArray): Int {
        sent += value
        return BluetoothStatusCodes.SUCCESS
    }

    companion object {
        val sent = CopyOnWriteArrayList<ByteArray>()
    }
}
