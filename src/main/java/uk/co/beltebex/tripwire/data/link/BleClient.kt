/*
 * Scans for BLE nodes advertising NodeGatt.SERVICE, holds at most one GATT connection to one of
 * them, and exchanges JSON with it through characteristics. connect runs attemptConnect, which
 * waits on deferreds handed to NodeGattCallback for connection, MTU and service discovery, then
 * reads device info and subscribes to status. Every later read or write takes opLock, parks a
 * CompletableDeferred in pendingRead, pendingWrite or pendingIndicate, starts the GATT call and
 * waits with a timeout for something outside these methods to complete it. Notifications come back
 * through dispatchNotify, and disconnect resets both state flows.
 */
package uk.co.beltebex.tripwire.data.link

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.ParcelUuid

import java.util.LinkedHashMap
import java.util.UUID

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Thin, single-connection GATT client for the tripwire node.
 *
 * - GATT operations are serialised with a mutex, one outstanding operation at a time.
 * - Payloads are JSON, one object per characteristic.
 */
@SuppressLint("MissingPermission")
@Singleton
class BleClient @Inject constructor(
    private val context: Context,
) {
    /**
     * ignoreUnknownKeys lets decoding succeed when the node sends fields the app's models do not
     * declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The system service is fetched on first use, while adapter is re-read on every access and may
     * be null.
     */
    private val manager by lazy { context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager }
    private val adapter get() = manager.adapter

    /**
     * The mutable flows are internal so collaborators in this module can set them; outside callers
     * only see the read-only views.
     */
    internal val _state = MutableStateFlow<LinkState>(LinkState.Disconnected)
    val state: StateFlow<LinkState> = _state

    internal val _status = MutableStateFlow<NodeStatus?>(null)
    val status: StateFlow<NodeStatus?> = _status

    /**
     * Null whenever no connection is open; every operation checks it first and fails with "not
     * connected".
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Not reentrant: code that already holds it must not call a helper that takes it again.
     */
    private val opLock = Mutex()

    // One in-flight completion per outcome type.
    internal var pendingRead: CompletableDeferred<ByteArray>? = null
    /**
     * Shared by characteristic writes and CCCD descriptor writes, which is safe only because
     * opLock keeps them from overlapping.
     */
    internal var pendingWrite: CompletableDeferred<Unit>? = null
    /**
     * Completed by dispatchNotify when an AP_WAKE indication arrives.
     */
    private var pendingIndicate: CompletableDeferred<ByteArray>? = null

    /**
     * Reports false when the device has no adapter.
     */
    val bluetoothEnabled: Boolean get() = adapter?.isEnabled == true

    /** Scan for tripwire nodes by service UUID. Emits the running set of results. */
    fun scan(): Flow<List<DiscoveredNode>> = callbackFlow {
        // Without a scanner the flow closes with an error and emits nothing.
        val scanner = adapter?.bluetoothLeScanner ?: run {
            close(IllegalStateException("Bluetooth unavailable"))
            return@callbackFlow
        }
        // Insertion-ordered, so the running list keeps first-seen order; the callback receives
        // this producer scope to send updates.
        val seen = LinkedHashMap<String, DiscoveredNode>()
        val cb = NodeScanCallback(seen, this)
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(NodeGatt.SERVICE)).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(listOf(filter), settings, cb)
        // Scanning continues until the collector cancels; stopScan is wrapped so a failure while
        // stopping cannot throw from the close block.
        awaitClose { runCatching { scanner.stopScan(cb) } }
    }

    /**
     * Connect + negotiate + discover, returning DeviceInfo.
     *
     * Retries once on failure, with a clean teardown and a short pause between
     * attempts. Only the second failure is reported in [state].
     */
    suspend fun connect(address: String): DeviceInfo {
        // The first failure is swallowed: teardown, a 600 ms pause, then one more attempt. State
        // passes Disconnected and Connecting again, and only the second error becomes Failed.
        return try {
            attemptConnect(address)
        } catch (e: Throwable) {
            disconnect()
            delay(600)
            try {
                attemptConnect(address)
            } catch (e2: Throwable) {
                _state.value = LinkState.Failed(describe(e2))
                throw e2
            }
        }
    }

    /** Turn a raw BLE/GATT failure into something a non-expert can act on. */
    private fun describe(t: Throwable): String {
        // Checks run in order, so a message containing both "133" and "timeout" gets the GATT 133
        // text. For example, "Timed out waiting" lowercases to match the second branch.
        val msg = t.message.orEmpty()
        return when {
            "133" in msg ->
                "Couldn't connect (GATT 133). Usually means the node stopped advertising — " +
                    "press its reset button to reopen the 60-second window, then scan again."
            "timed out" in msg.lowercase() || "timeout" in msg.lowercase() ->
                "The node didn't respond. Its advertising window may have closed — " +
                    "press reset and scan again."
            msg.isBlank() -> "Connection failed"
            else -> msg
        }
    }

    private suspend fun attemptConnect(address: String): DeviceInfo {
        // Any earlier connection is closed first, so only one BluetoothGatt is ever held.
        disconnect()
        val device = adapter?.getRemoteDevice(address)
            ?: throw IllegalStateException("Bluetooth unavailable")
        _state.value = LinkState.Connecting

        val connected = CompletableDeferred<Unit>()
        val mtuDone = CompletableDeferred<Unit>()
        val servicesDone = CompletableDeferred<Unit>()

        val cb = NodeGattCallback(connected, this, mtuDone, servicesDone)

        // autoConnect is false and LE transport is forced.
        gatt = device.connectGatt(context, false, cb, BluetoothDevice.TRANSPORT_LE)
        try {
            withTimeout(15_000, AwaitConnected(connected))
            val g = gatt ?: error("not connected")

            // Negotiate a larger MTU; carry on even if it doesn't complete in time.
            g.requestMtu(247)
            // runCatching swallows the timeout, so a missing MTU callback costs at most 3 s and
            // the default MTU stays.
            runCatching { withTimeout(3_000, AwaitMtu(mtuDone)) }

            // A false return means discovery never began, so there is nothing to wait for.
            if (!g.discoverServices()) error("service discovery could not be started")
            withTimeout(15_000, AwaitServices(servicesDone))

            // characteristic() only resolves after discovery, which is why this read comes after
            // the wait above.
            val info = decode<DeviceInfo>(readString(NodeGatt.DEVICE_INFO), "device info")

            // Subscribe to live status notifications.
            enableNotifications(NodeGatt.STATUS)

            // Connected is only published once info is decoded and status notifications are on.
            _state.value = LinkState.Connected(info)
            return info
        } catch (e: Throwable) {
            // Every failure closes the GATT and resets state before rethrowing, leaving connect to
            // decide on a retry.
            disconnect()
            throw e
        }
    }

    /**
     * Status JSON that fails to parse is ignored, keeping the previous value. An AP_WAKE value is
     * dropped if no request is waiting, and other UUIDs are ignored.
     */
    internal fun dispatchNotify(uuid: UUID, value: ByteArray) {
        when (uuid) {
            NodeGatt.STATUS -> runCatching {
                _status.value = json.decodeFromString<NodeStatus>(value.decodeToString())
            }
            NodeGatt.AP_WAKE -> pendingIndicate?.complete(value)
        }
    }

    /**
     * Each call is wrapped so disconnect never throws. Pending deferreds are left untouched, so
     * their waiters end by timeout.
     */
    fun disconnect() {
        runCatching { gatt?.disconnect() }
        runCatching { gatt?.close() }
        gatt = null
        _state.value = LinkState.Disconnected
        _status.value = null
    }

    // --- Reads -------------------------------------------------------------

    suspend fun zoneMeta(): ZoneMeta =
        decode(readString(NodeGatt.ZONE_META), "zone meta")

    /**
     * Each getter reads under opLock and fails with a hex dump if the JSON does not decode.
     */
    suspend fun eventMeta(): EventMeta =
        decode(readString(NodeGatt.EVENT_META), "event meta")

    suspend fun nodeConfig(): NodeConfig =
        decode(readString(NodeGatt.NODE_CONFIG), "node config")

    /** Decodes JSON read from the node; on failure reports the raw bytes that arrived. */
    private inline fun <reified T> decode(raw: String, what: String): T =
        runCatching { json.decodeFromString<T>(raw) }.getOrElse {
            // Bytes come from re-encoding the decoded string, so malformed UTF-8 from the node
            // shows as replacement-character bytes.
            val bytes = raw.toByteArray().joinToString(" ", transform = HexByte)
            error(
                "The node's $what wasn't readable JSON — its firmware is probably older than this app. " +
                    "Got ${raw.length} byte(s): [$bytes]"
            )
        }

    /** Writes the node's config, then reads it back. */
    suspend fun writeNodeConfig(config: NodeConfig): NodeConfig {
        // Serialised before taking the lock. The read-back runs after the lock is released,
        // because readString takes opLock itself.
        val payload = json.encodeToString(NodeConfig.serializer(), config)
        opLock.withLock {
            val g = gatt ?: error("not connected")
            val ch = characteristic(NodeGatt.NODE_CONFIG)
            val done = CompletableDeferred<Unit>()
            pendingWrite = done
            writeBytes(g, ch, payload.toByteArray())
            withTimeout(10_000, AwaitConfigWrite(done))
        }
        return nodeConfig()
    }

    /** Pulse one relay channel for `durationMs`. */
    suspend fun testRelay(channel: Int, durationMs: Int = 500) {
        // Both values are Ints, so no escaping is needed; channel 2 with the default gives
        // {"channel":2,"duration_ms":500}.
        val payload = """{"channel":$channel,"duration_ms":$durationMs}"""
        opLock.withLock {
            val g = gatt ?: error("not connected")
            val ch = characteristic(NodeGatt.RELAY_TEST)
            val done = CompletableDeferred<Unit>()
            pendingWrite = done
            writeBytes(g, ch, payload.toByteArray())
            withTimeout(10_000, AwaitRelayTestWrite(done))
        }
    }

    /**
     * Ask the node to bring up its access point. Enables indications on AP_WAKE,
     * writes "wake", waits for the write to complete and then for the indication
     * carrying the credentials.
     */
    suspend fun requestApCredentials(): ApCredentials =
        opLock.withLock {
            val g = gatt ?: error("not connected")
            val ch = characteristic(NodeGatt.AP_WAKE)
            // lockHeld = true because opLock is already held here; taking it again would suspend
            // forever.
            enableNotifications(NodeGatt.AP_WAKE, lockHeld = true)

            val indicated = CompletableDeferred<ByteArray>()
            // Armed before the write, so an indication arriving right after the ACK is still
            // caught.
            pendingIndicate = indicated

            val done = CompletableDeferred<Unit>()
            pendingWrite = done
            writeBytes(g, ch, "wake".toByteArray())
            withTimeout(10_000, AwaitApWakeWrite(done)) // ACK only — not the creds

            val raw = withTimeout(15_000, AwaitApCredentials(indicated))
            pendingIndicate = null
            decode<ApCredentials>(raw.decodeToString(), "WiFi credentials")
        }

    // --- Low-level helpers ---------------------------------------------------

    private suspend fun readString(uuid: UUID): String =
        opLock.withLock {
            val g = gatt ?: error("not connected")
            val ch = characteristic(uuid)
            val done = CompletableDeferred<ByteArray>()
            pendingRead = done
            // A false return means the stack refused to queue the read, so no completion will
            // come.
            if (!g.readCharacteristic(ch)) error("read rejected for $uuid")
            // pendingRead is cleared only after a successful await; bytes are decoded as UTF-8.
            withTimeout(10_000, AwaitRead(done)).also { pendingRead = null }.decodeToString()
        }

    private suspend fun enableNotifications(uuid: UUID, lockHeld: Boolean = false) {
        suspend fun doIt() {
            val g = gatt ?: error("not connected")
            val ch = characteristic(uuid)
            g.setCharacteristicNotification(ch, true)
            // Without a CCCD it returns after enabling only the local callback and writes nothing.
            val cccd = ch.getDescriptor(NodeGatt.CCCD) ?: return
            // AP_WAKE uses indications; everything else uses notifications.
            val value = if (uuid == NodeGatt.AP_WAKE)
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            else BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            val done = CompletableDeferred<Unit>()
            pendingWrite = done
            // From API 33 the call returns a status code; older releases return a boolean and take
            // the value set on the descriptor.
            val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeDescriptor(cccd, value) == BluetoothStatusCodes.SUCCESS
            } else {
                @Suppress("DEPRECATION")
                run { cccd.value = value; g.writeDescriptor(cccd) }
            }
            // The stack takes one operation at a time: the next one waits for this write's ACK.
            if (started) withTimeout(10_000) { done.await() }
        }
        // Callers already inside opLock pass lockHeld so the body runs without re-locking.
        if (lockHeld) doIt() else opLock.withLock { doIt() }
    }

    private fun writeBytes(g: BluetoothGatt, ch: BluetoothGattCharacteristic, data: ByteArray) {
        // WRITE_TYPE_DEFAULT requests an acknowledged write, which is the completion callers await
        // through pendingWrite.
        val accepted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeCharacteristic(ch, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
                BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            run {
                ch.value = data
                ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                g.writeCharacteristic(ch)
            }
        }
        // Throws before the caller starts waiting, so a refused write fails at once instead of
        // timing out.
        if (!accepted) error("write rejected for ${ch.uuid}")
    }

    /**
     * Returns null-safe lookups through the service; a missing service or characteristic both
     * raise the same error.
     */
    private fun characteristic(uuid: UUID): BluetoothGattCharacteristic =
        gatt?.getService(NodeGatt.SERVICE)?.getCharacteristic(uuid)
            ?: error("characteristic $uuid not found — firmware too old?")
}
