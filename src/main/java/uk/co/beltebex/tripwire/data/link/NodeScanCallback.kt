/*
 * Collects BLE scan hits into a map keyed by device address and, after each hit, sends a snapshot
 * list of every node found so far into a producer channel. A scan failure closes the channel with
 * an error.
 */
package uk.co.beltebex.tripwire.data.link

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

import kotlinx.coroutines.channels.ProducerScope

class NodeScanCallback(
    private val found: LinkedHashMap<String, DiscoveredNode>,
    private val scope: ProducerScope<List<DiscoveredNode>>
) : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        // Name from the device, else from the advertisement.
        val name = result.device.name ?: result.scanRecord?.deviceName ?: "Unnamed node"
        // Seeing an address again replaces its entry in place and keeps first-seen order; for
        // example, hits A, B, A give [A, B] with A's newer name.
        found[result.device.address] = DiscoveredNode(name, result.device.address)
        // trySend does not suspend; if the channel is full or closed, this snapshot is dropped.
        scope.trySend(found.values.toList())
    }

    override fun onScanFailed(errorCode: Int) {
        scope.close(IllegalStateException("BLE scan failed ($errorCode)"))
    }
}
