/*
 * Bridges Android GATT callbacks into coroutine completion. Connection, MTU and service-discovery
 * events complete the three deferreds passed in, while read and write results complete whichever
 * pending deferreds the client holds at that moment. A disconnect updates the client's state flows
 * and fails every setup deferred still open, so a coroutine awaiting any setup step resumes with
 * an exception instead of waiting forever. Notifications go to client.dispatchNotify, keyed by
 * characteristic UUID. The deprecated overloads act only below API 33 and feed the same paths as
 * the newer signatures.
 */
package uk.co.beltebex.tripwire.data.link

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.Build

import kotlinx.coroutines.CompletableDeferred

class NodeGattCallback(
    private val connected: CompletableDeferred<Unit>,
    private val client: BleClient,
    private val mtuSettled: CompletableDeferred<Unit>,
    private val servicesReady: CompletableDeferred<Unit>
) : BluetoothGattCallback() {
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        when (newState) {
            // Only these two states are handled; other newState values fall through with no
            // effect.
            BluetoothProfile.STATE_CONNECTED -> connected.complete(Unit)
            BluetoothProfile.STATE_DISCONNECTED -> {
                client._state.value = LinkState.Disconnected
                client._status.value = null
                val err = IllegalStateException("disconnected (status $status)")
                // Only deferreds not yet completed are failed. For example, if the connection
                // succeeded but the MTU has not settled, connected keeps its success while
                // mtuSettled and servicesReady receive err.
                if (!connected.isCompleted) connected.completeExceptionally(err)
                if (!mtuSettled.isCompleted) mtuSettled.completeExceptionally(err)
                if (!servicesReady.isCompleted) servicesReady.completeExceptionally(err)
            }
        }
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        // Completes whatever the status, so setup continues even if the MTU request is rejected;
        // the mtu value itself is not kept.
        mtuSettled.complete(Unit)
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            servicesReady.complete(Unit)
        } else {
            servicesReady.completeExceptionally(IllegalStateException("service discovery failed ($status)"))
        }
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic,
        value: ByteArray, status: Int
    ) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // With no read pending, pendingRead is null and the value is dropped.
            client.pendingRead?.complete(value)
        } else {
            client.pendingRead?.completeExceptionally(
                IllegalStateException("read of ${characteristic.uuid} failed (status $status)")
            )
        }
    }

    // Pre-API-33 read callback; on API 33+ the overload above delivers the value.
    @Suppress("DEPRECATION")
    @Deprecated("Pre-33 callback; delegates to the modern one.")
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        if (Build.VERSION.SDK_INT < 33) {
            // A null cached value is passed on as an empty array.
            onCharacteristicRead(gatt, characteristic, characteristic.value ?: byteArrayOf(), status)
        }
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int
    ) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            client.pendingWrite?.complete(Unit)
        } else {
            client.pendingWrite?.completeExceptionally(IllegalStateException("write failed ($status)"))
        }
    }

    // A descriptor (CCCD) write is acknowledged here; enableNotifications waits for it.
    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        // Shares the pendingWrite slot with characteristic writes and completes it whatever the
        // status.
        client.pendingWrite?.complete(Unit)
    }

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray
    ) {
        client.dispatchNotify(characteristic.uuid, value)
    }

    // Older callback signature, only acted on for API < 33 devices.
    @Suppress("DEPRECATION")
    @Deprecated("Pre-33 callback; delegates to the modern one.")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        if (Build.VERSION.SDK_INT < 33) {
            client.dispatchNotify(characteristic.uuid, characteristic.value ?: byteArrayOf())
        }
    }
}
