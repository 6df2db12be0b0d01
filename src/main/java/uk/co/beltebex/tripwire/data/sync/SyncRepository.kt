package uk.co.beltebex.tripwire.data.sync

import java.io.File

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import uk.co.beltebex.tripwire.data.link.BleClient
import uk.co.beltebex.tripwire.data.link.NodeApi
import uk.co.beltebex.tripwire.data.link.NodeStatus
import uk.co.beltebex.tripwire.data.link.SoftApSession

/**
 * Orchestrates phone<->node synchronisation.
 *
 * Transfers go over the node's LAN address when it reports one in the BLE
 * status; otherwise, or when the LAN attempt fails, the phone joins the
 * node's SoftAP through SoftApSession for the transfer.
 */
@Singleton
class SyncRepository @Inject constructor(
    private val ble: BleClient,
    private val softAp: SoftApSession,
    private val zones: ZoneRepository,
) {
    private val _syncState = MutableStateFlow<SyncState>(SyncState.Unknown)
    val syncState: StateFlow<SyncState> = _syncState

    /**
     * This is internal rather than private so code elsewhere in the module can post transfer
     * progress.
     */
    internal val _transfer = MutableStateFlow<TransferState>(TransferState.Idle)
    val transfer: StateFlow<TransferState> = _transfer

    /** Compare phone and node zone state over BLE; Unknown on any failure. */
    suspend fun refreshSyncState(deviceId: String): SyncState {
        val state = runCatching {
            val meta = ble.zoneMeta()
            val local = zones.buildZoneSet(deviceId)
            when {
                // Both revision and hash must match for InSync. An equal revision with a different
                // hash falls through to Conflict, and so does a node revision ahead of the
                // phone's.
                meta.revision == local.revision && meta.hash == zones.hash(local) -> SyncState.InSync
                meta.revision > local.revision -> SyncState.Conflict(meta.revision, local.revision)
                meta.revision < local.revision -> SyncState.LocalAhead(local.revision - meta.revision)
                else -> SyncState.Conflict(meta.revision, local.revision)
            }
        }.getOrDefault(SyncState.Unknown)
        // Unknown is published too, so a failed check replaces any earlier state.
        _syncState.value = state
        return state
    }

    /** Push the rule set to the node. */
    suspend fun pushZones(deviceId: String): Result<String> {
        val result = runTransfer(label = "Pushing zones") { api ->
            val local = zones.buildZoneSet(deviceId)
            _transfer.value = TransferState.Working("Sending ${local.zones.size} zones")
            api.putZones(local)
            "Synced ${local.zones.size} zones (revision ${local.revision})"
        }
        // Sync state is refreshed whether the push succeeded or failed. The returned result is not
        // affected by the refresh.
        runCatching { refreshSyncState(deviceId) }
        return result
    }

    /** Pull the node's rule set and adopt it. */
    suspend fun pullZones(deviceId: String): Result<String> {
        val result = runTransfer(label = "Pulling zones") { api ->
            val remote = api.getZones()
            zones.replaceFromNode(remote)
            "Adopted ${remote.zones.size} zones from the node"
        }
        runCatching { refreshSyncState(deviceId) }
        return result
    }

    /** Fetch events since the newest one cached; report when older records were overwritten. */
    suspend fun pullEvents(): Result<String> = runTransfer(label = "Fetching history") { api ->
        val page = api.getEvents(zones.highestEventSeq())
        zones.cacheEvents(page.events)
        val gapNote = if (page.gap) " (older records had already been overwritten)" else ""
        "Fetched ${page.events.size} events$gapNote"
    }

    /** Send a firmware image to the node. */
    suspend fun pushFirmware(image: File): Result<String> =
        runTransfer(label = "Updating node", block = FirmwareUpload(image, this))

    /**
     * Wait until the node reports a usable LAN address (or give up). Returns null
     * on timeout or when the node reports STA state 0, which steers the caller to
     * the SoftAP fallback.
     */
    private suspend fun awaitLanAddress(timeoutMs: Long = LAN_WAIT_MS): String? {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val status = ble.status.value
            when {
                // A missing status keeps polling until the deadline, so with no status the wait
                // lasts the full 12 s.
                status == null -> Unit // no status read yet
                // STA state 0: no LAN address is coming, so go to the SoftAP right away.
                status.sta == NodeStatus.STA_OFF -> return null
                // A connected status with a blank IP keeps the loop waiting rather than returning.
                status.sta == NodeStatus.STA_CONNECTED && status.ip.isNotBlank() -> return status.ip // connected with an IP: use the LAN
            }
            // At the 12 s default, this gives about 24 status reads before giving up.
            delay(500) // poll the cached status every 500 ms
        }
        return null
    }

    /** Run [block] against the node, preferring its LAN address and falling back to the SoftAP. */
    internal suspend fun runTransfer(label: String, block: suspend (NodeApi) -> String): Result<String> {
        _transfer.value = TransferState.Working(label)
        val result = runCatching {
            _transfer.value = TransferState.Working("Opening the WiFi bridge")
            // Credentials are fetched before the LAN wait because both paths need them: the token
            // for the LAN call, and the SSID for joining the SoftAP.
            val creds = ble.requestApCredentials()
            val lan = awaitLanAddress()
            if (lan != null) {
                _transfer.value = TransferState.Working("Over your network ($lan)")
                // If the LAN attempt throws, the same block runs again over the SoftAP. A block
                // must therefore cope with being run twice, for example rebuilding its data on
                // each call.
                runCatching { block(NodeApi("http://$lan", creds.token)) }.getOrElse {
                    // The LAN attempt failed; retry this transfer over the SoftAP.
                    _transfer.value = TransferState.Working("Joining ${creds.ssid}")
                    softAp.use(creds, block = SoftApTransfer(block, creds))
                }
            } else {
                _transfer.value = TransferState.Working("Joining ${creds.ssid}")
                softAp.use(creds, block = SoftApTransfer(block, creds))
            }
        }
        result.onSuccess { _transfer.value = TransferState.Done(it) }
        // An exception without a message still yields a readable Failed state.
        result.onFailure { _transfer.value = TransferState.Failed(it.message ?: "Transfer failed") }
        return result
    }

    fun clearTransfer() { _transfer.value = TransferState.Idle }

    private companion object {
        /** Default wait for a LAN address before falling back to the SoftAP. */
        const val LAN_WAIT_MS = 12_000L
    }
}
