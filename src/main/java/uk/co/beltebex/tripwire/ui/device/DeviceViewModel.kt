/*
 * Backs the Device screen by re-exposing the Bluetooth client's link and node status and the sync
 * repository's state as StateFlows, and by turning user actions into coroutines in viewModelScope.
 * A scan clears the found list and runs the client's scan through ScanResultsCollector until
 * stopped or until it ends. Connecting stops any scan, waits briefly, then stores the pairing,
 * refreshes sync state and loads the config draft. Zone sync actions need a Connected link to
 * supply a device id. Config saves and relay tests report a one-line result through command until
 * the screen clears it.
 */
package uk.co.beltebex.tripwire.ui.device

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import uk.co.beltebex.tripwire.data.link.BleClient
import uk.co.beltebex.tripwire.data.link.DiscoveredNode
import uk.co.beltebex.tripwire.data.link.LinkState
import uk.co.beltebex.tripwire.data.link.NodeConfig
import uk.co.beltebex.tripwire.data.link.NodeStatus
import uk.co.beltebex.tripwire.data.local.AppPrefs
import uk.co.beltebex.tripwire.data.sync.SyncRepository
import uk.co.beltebex.tripwire.data.sync.SyncState
import uk.co.beltebex.tripwire.data.sync.TransferState
import uk.co.beltebex.tripwire.data.update.UpdateRepository

/**
 * Drives the Device screen: scanning, connecting, live status, and manual
 * sync triggers.
 */
class DeviceViewModel @Inject constructor(
    private val ble: BleClient,
    private val sync: SyncRepository,
    private val prefs: AppPrefs,
    private val updates: UpdateRepository,
) : ViewModel() {

    val link: StateFlow<LinkState> = ble.state
    val status: StateFlow<NodeStatus?> = ble.status
    val syncState: StateFlow<SyncState> = sync.syncState
    val transfer: StateFlow<TransferState> = sync.transfer
    /**
     * Read from the client on every access rather than observed, so the screen sees a change only
     * when it reads this again.
     */
    val bluetoothEnabled: Boolean get() = ble.bluetoothEnabled

    /** The address of the node the app last paired with. */
    val pairedAddress: StateFlow<String?> = prefs.deviceAddress
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    private val _scanning = MutableStateFlow(false)
    val scanning: StateFlow<Boolean> = _scanning
    /**
     * Internal rather than private, unlike the other backing flows, so it can be written from
     * outside this class within the module.
     */
    internal val _found = MutableStateFlow<List<DiscoveredNode>>(emptyList())
    val found: StateFlow<List<DiscoveredNode>> = _found

    /** File name of a cached firmware build, or null if none is cached. */
    private val _firmwareReady = MutableStateFlow<String?>(null)
    val firmwareReady: StateFlow<String?> = _firmwareReady

    /** Editable draft of the node's configuration. Null until first fetched. */
    private val _config = MutableStateFlow<NodeConfig?>(null)
    val config: StateFlow<NodeConfig?> = _config
    private val _configSaving = MutableStateFlow(false)
    val configSaving: StateFlow<Boolean> = _configSaving

    /** One-line result surfaced from relay-test and config writes. */
    private val _command = MutableStateFlow<String?>(null)
    val command: StateFlow<String?> = _command

    private var scanJob: Job? = null

    init {
        // Surface a downloaded build that is waiting to go to the node.
        viewModelScope.launch {
            // Checked once when the view model is created; pushFirmware reads the cache again
            // itself.
            _firmwareReady.value = updates.cachedFirmwareFile()?.name
        }
    }

    fun startScan() {
        // Calling again while a scan runs does nothing, so the results are not cleared mid-scan.
        if (scanJob?.isActive == true) return
        _found.value = emptyList()
        _scanning.value = true
        scanJob = viewModelScope.launch {
            // Any scan failure or cancellation just ends the scan.
            runCatching {
                ble.scan().collect(ScanResultsCollector(this@DeviceViewModel))
            }
            // Runs after the flow completes or throws, so the flag drops even when the scan ends
            // by itself.
            _scanning.value = false
        }
    }

    fun stopScan() {
        scanJob?.cancel()
        // Clearing the job lets the next startScan begin without waiting on the guard.
        scanJob = null
        _scanning.value = false
    }

    fun connect(node: DiscoveredNode) {
        stopScan()
        viewModelScope.launch {
            // Brief pause between stopping the scan and connecting.
            delay(250)
            // If connecting throws, the coroutine ends quietly: the pairing, sync state and draft
            // stay as they were.
            val info = runCatching { ble.connect(node.address) }.getOrElse { return@launch }
            prefs.setPairedDevice(info.deviceId, node.address)
            sync.refreshSyncState(info.deviceId)
            // A failed fetch sets the draft to null, so saveConfig does nothing until a later
            // connect succeeds.
            _config.value = runCatching { ble.nodeConfig() }.getOrNull()
        }
    }

    fun disconnect() = ble.disconnect()

    /**
     * Null unless the link is Connected, which makes the sync actions below silent no-ops.
     */
    private val deviceId: String?
        get() = (link.value as? LinkState.Connected)?.info?.deviceId

    fun refreshSync() {
        deviceId?.let { id -> viewModelScope.launch { sync.refreshSyncState(id) } }
    }

    fun push() {
        deviceId?.let { id -> viewModelScope.launch { sync.pushZones(id) } }
    }

    fun pull() {
        deviceId?.let { id -> viewModelScope.launch { sync.pullZones(id) } }
    }

    fun fetchHistory() {
        // Unlike the zone actions, this does not need a connected device id.
        viewModelScope.launch { sync.pullEvents() }
    }

    /** Send the node the newest downloaded firmware build. */
    fun pushFirmware() {
        viewModelScope.launch {
            // Does nothing when no build is cached.
            val file = updates.cachedFirmwareFile() ?: return@launch
            sync.pushFirmware(file)
        }
    }

    fun updateConfigDraft(config: NodeConfig) {
        _config.value = config
    }

    fun saveConfig() {
        // The draft is captured here, so edits made while the write runs are replaced by the
        // result.
        val draft = _config.value ?: return
        viewModelScope.launch {
            _configSaving.value = true
            runCatching { ble.writeNodeConfig(draft) }
                .onSuccess {
                    // The draft becomes whatever writeNodeConfig returned, not the values that
                    // were sent.
                    _config.value = it
                    _command.value = "Settings saved to the node"
                }
                .onFailure { _command.value = "The node rejected the settings: ${it.message}" }
            // Reset after either outcome, so the saving indicator never stays on after a failure.
            _configSaving.value = false
        }
    }

    /** Pulses a relay using the client's default pulse length. */
    fun testRelay(channel: Int) {
        viewModelScope.launch {
            // Shown while the call runs, then replaced by the success or failure message.
            _command.value = "Pulsing relay $channel…"
            runCatching { ble.testRelay(channel) }
                .onSuccess {
                    _command.value =
                        "Sent pulse to relay $channel. If nothing clicked, or it was already on, the wiring is the next thing to check — not the app."
                }
                .onFailure { _command.value = "Relay $channel test failed: ${it.message}" }
        }
    }

    fun clearCommand() {
        _command.value = null
    }

    /**
     * Delegates to the repository, which holds the transfer state.
     */
    fun clearTransfer() = sync.clearTransfer()
}
