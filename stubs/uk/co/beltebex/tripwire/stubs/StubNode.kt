// Stands in for a tripwire node: its BLE peripheral (GATT service of NodeGatt) and its HTTP API on the
// access point (or LAN), with the node's own state: zone set, event log, config, relays, GNSS fix, sessions.
package uk.co.beltebex.tripwire.stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import uk.co.beltebex.tripwire.data.link.NodeGatt

class StubNode(
    private val context: Context,
    val deviceId: String = "node-0001",
    val name: String = "Tripwire-01",
    val address: String = "AA:BB:CC:DD:EE:01",
) {
    val capacity = 16
    val maxImageBytes: Int = 64 * 1024
    val apSsid = "tripwire-" + address.replace(":", "").takeLast(4).lowercase()
    val firmware = "1.2.0"

    private val lock = Any()
    private val random = SecureRandom()
    private val main = Handler(Looper.getMainLooper())

    // --- node state (guarded by lock) ---
    private var zonesText: String? = null
    private var zonesRevision = 0
    private val log = ArrayDeque<JsonObject>()
    private var nextSeq = 1L
    private var config: JsonObject = defaultConfig()
    private var staPsk: String? = null
    private val relayState = IntArray(4)
    private var fixType = 0
    private var sats = 0
    private var hdop = 99.0
    private var lat: Double? = null
    private var lon: Double? = null
    private val inside = LinkedHashSet<String>()
    @Volatile private var apPsk: String? = null
    private var startedAt = SystemClock.elapsedRealtime()

    /** The token of the current AP session (new on every AP wake); null before the first wake. */
    @Volatile var token: String? = null
        private set

    /** The last firmware image accepted by POST /ota. */
    @Volatile var uploadedImage: ByteArray? = null
        private set

    /** When false, every GATT connection attempt fails with status 133 (the node stopped advertising). */
    @Volatile var advertising: Boolean = true

    /** When true a CCCD write is acknowledged 50 ms later, as a radio link does, not at once. */
    @Volatile var slowDescriptorAck: Boolean = false

    /** When true the status reports STA connected (2) with ip "127.0.0.1:<port>". */
    var lanConnected: Boolean = false
        set(value) {
            val changed = field != value
            field = value
            if (changed) notifyStatus()
        }


    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    val port: Int get() = server?.address?.port ?: 0

    private var softAp: StubSoftAp? = null

    /** The node's access point as the phone sees it (a Network), once started. */
    val apNetwork: Network? get() = softAp?.network

    // --- BLE ---
    private val service = BluetoothGattService(NodeGatt.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    @Volatile private var link: Link? = null // the current connection

    private class Link(val gatt: BluetoothGatt, val app: BluetoothGattCallback) {
        var statusNotify = false
        var apIndicate = false
    }

    init {
        addCharacteristic(NodeGatt.DEVICE_INFO, BluetoothGattCharacteristic.PROPERTY_READ, false)
        addCharacteristic(
            NodeGatt.STATUS,
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY, true,
        )
        addCharacteristic(NodeGatt.ZONE_META, BluetoothGattCharacteristic.PROPERTY_READ, false)
        addCharacteristic(NodeGatt.EVENT_META, BluetoothGattCharacteristic.PROPERTY_READ, false)
        addCharacteristic(
            NodeGatt.AP_WAKE,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_INDICATE, true,
        )
        addCharacteristic(
            NodeGatt.NODE_CONFIG,
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE, false,
        )
        addCharacteristic(NodeGatt.RELAY_TEST, BluetoothGattCharacteristic.PROPERTY_WRITE, false)
    }

    private fun addCharacteristic(uuid: UUID, props: Int, cccd: Boolean) {
        val perms = BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
        val c = BluetoothGattCharacteristic(uuid, props, perms)
        if (cccd) {
            c.addDescriptor(
                BluetoothGattDescriptor(
                    NodeGatt.CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
                ),
            )
        }
        // The shadow calls back on a read only when the value is non-null.
        @Suppress("DEPRECATION")
        c.value = byteArrayOf()
        service.addCharacteristic(c)
    }

    // --- lifecycle ---

    fun start() {
        startedAt = SystemClock.elapsedRealtime()
        startHttp()
        System.setProperty("tripwire.ap_base", "http://127.0.0.1:$port")
        startBle()
        val netId = 0x1000 + (address.replace(":", "").takeLast(4).toIntOrNull(16) ?: 0)
        softAp = StubSoftAp(context, apSsid, netId) { apPsk }.also { it.start() }
    }

    fun stop() {
        softAp?.stop()
        softAp = null
        server?.stop(0)
        server = null
        executor?.shutdownNow()
        executor = null
        // the setting keeps pointing here (now closed), never back at the real address
    }

    private fun startBle() {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        val record = ReflectionHelpers.callStaticMethod<ScanRecord>(
            ScanRecord::class.java, "parseFromBytes",
            ReflectionHelpers.ClassParameter.from(ByteArray::class.java, advertisement()),
        )
        // The result has a fixed RSSI of -50 dBm and one timestamp. Under
        // CALLBACK_TYPE_ALL_MATCHES a real scanner reports every advertisement it hears, again and
        // again, but here scans that are already running get this result exactly once.
        val result = ScanResult(device, 1, 1, 0, 255, 127, -50, 0, record, SystemClock.elapsedRealtimeNanos())
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(result) // for scans started from now on
        for (cb in scanner.scanCallbacks.toList()) { // and scans already running
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
        shadowOf(device).setGattConnectionInterceptor { gatt -> onConnect(gatt) }
    }

    private fun advertisement(): ByteArray {
        val svc = NodeGatt.SERVICE
        val n = name.toByteArray()
        // A legacy BLE advertisement holds at most 31 bytes, and this record has no such limit.
        // With the default 11-byte name it comes to 3 + 18 + 2 + 11 = 34 bytes, more than a real
        // node could send in one legacy packet.
        val buf = ByteBuffer.allocate(3 + 18 + 2 + n.size).order(ByteOrder.LITTLE_ENDIAN)
        buf.put(2).put(0x01).put(0x06) // flags
        buf.put(17).put(0x07).putLong(svc.leastSignificantBits).putLong(svc.mostSignificantBits)
        buf.put((n.size + 1).toByte()).put(0x09).put(n) // complete local name
        return buf.array()
    }

    private fun onConnect(gatt: BluetoothGatt) {
        val sg = shadowOf(gatt)
        val app = sg.gattCallback
        if (!advertising) {
            // The failure is reported at once, on the thread that called connect. Android reports
            // a failed connection to a device that is not advertising only after its connection
            // attempt times out.
            app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)
            return
        }
        sg.addDiscoverableService(service)
        sg.allowCharacteristicNotification(service.getCharacteristic(NodeGatt.STATUS))
        sg.allowCharacteristicNotification(service.getCharacteristic(NodeGatt.AP_WAKE))
        val l = Link(gatt, app)
        link = l
        sg.setGattCallback(Relay(l))
        sg.notifyConnection(address)
    }

    /** Sits between the shadow and the app's callback: answers reads from node state and acts on writes. */
    private inner class Relay(private val l: Link) : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                l.statusNotify = false
                l.apIndicate = false
            }
            l.app.onConnectionStateChange(g, status, newState)
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = l.app.onMtuChanged(g, mtu, status)

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = l.app.onServicesDiscovered(g, status)

        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            val fresh = readValue(c.uuid)
            @Suppress("DEPRECATION")
            c.value = fresh
            l.app.onCharacteristicRead(g, c, fresh, status)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION")
            val written = c.value ?: byteArrayOf()
            val after = onWrite(c.uuid, written.decodeToString())
            l.app.onCharacteristicWrite(g, c, if (after == null) BluetoothGatt.GATT_FAILURE else status)
            after?.invoke()
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            @Suppress("DEPRECATION")
            val v = d.value ?: byteArrayOf()
            val bits = if (v.isEmpty()) 0 else v[0].toInt()
            val ack = {
                when (d.characteristic.uuid) {
                    NodeGatt.STATUS -> {
                        l.statusNotify = bits and 1 != 0
                        if (l.statusNotify) notifyStatus()
                    }
                    NodeGatt.AP_WAKE -> l.apIndicate = bits and 2 != 0
                }
                l.app.onDescriptorWrite(g, d, status)
            }
            if (!slowDescriptorAck) return ack()
            // the phone's stack refuses other writes as busy until the ACK arrives, on its own thread
            shadowOf(g).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY)
            Thread {
                Thread.sleep(50)
                shadowOf(g).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS)
                ack()
            }.start()
        }

        override fun onDescriptorRead(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int, value: ByteArray) =
            l.app.onDescriptorRead(g, d, status, value)

        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) = l.app.onReadRemoteRssi(g, rssi, status)

        override fun onPhyUpdate(g: BluetoothGatt, tx: Int, rx: Int, status: Int) = l.app.onPhyUpdate(g, tx, rx, status)

        override fun onPhyRead(g: BluetoothGatt, tx: Int, rx: Int, status: Int) = l.app.onPhyRead(g, tx, rx, status)

        override fun onReliableWriteCompleted(g: BluetoothGatt, status: Int) = l.app.onReliableWriteCompleted(g, status)
    }

    private fun readValue(uuid: UUID): ByteArray = when (uuid) {
        NodeGatt.DEVICE_INFO -> buildJsonObject {
            put("device_id", deviceId)
            put("name", name)
            put("firmware", firmware)
        }
        NodeGatt.STATUS -> statusJson()
        NodeGatt.ZONE_META -> zoneMetaJson()
        NodeGatt.EVENT_META -> eventMetaJson()
        NodeGatt.NODE_CONFIG -> configJson()
        else -> JsonObject(emptyMap())
    }.toString().toByteArray()

    /** Applies a GATT write; returns what to do after the ACK, or null to reject the write. */
    private fun onWrite(uuid: UUID, text: String): (() -> Unit)? = when (uuid) {
        NodeGatt.AP_WAKE -> if (text.trim() != "wake") null else {
            val creds = wakeAp().toString()
            val after: () -> Unit = { indicate(NodeGatt.AP_WAKE, creds) }
            after
        }
        NodeGatt.NODE_CONFIG -> if (writeConfig(text) == null) ({}) else null
        NodeGatt.RELAY_TEST -> {
            val o = parseObject(text)
            val channel = o?.get("channel")?.primitiveOrNull()?.intOrNull
            val duration = o?.get("duration_ms")?.primitiveOrNull()?.intOrNull ?: 500
            if (channel == null || channel !in 1..4 || duration !in 1..60_000) null
            else ({ pulse(channel, duration); notifyStatus() })
        }
        else -> null
    }

    private fun indicate(uuid: UUID, payload: String) {
        val l = link ?: return
        val enabled = if (uuid == NodeGatt.AP_WAKE) l.apIndicate else l.statusNotify
        if (!enabled || !shadowOf(l.gatt).isConnected) return
        // The change reaches the app's callback synchronously on whatever thread raised it, such
        // as the test thread, the main looper for relay pulses, or the delayed-ack thread. Android
        // delivers it on its Bluetooth callback thread instead. For an indication, nothing here
        // waits for the client's confirmation as a real peripheral would.
        l.app.onCharacteristicChanged(l.gatt, service.getCharacteristic(uuid), payload.toByteArray())
    }

    private fun notifyStatus() = indicate(NodeGatt.STATUS, statusJson().toString())

    // --- AP ---

    private fun wakeAp(): JsonObject = synchronized(lock) {
        val t = hex(16)
        val psk = hex(8)
        token = t
        apPsk = psk
        buildJsonObject {
            put("ssid", apSsid)
            put("psk", psk)
            put("idle_s", 120)
            put("hidden", false)
            put("token", t)
        }
    }

    private fun hex(bytes: Int): String {
        val b = ByteArray(bytes).also { random.nextBytes(it) }
        return b.joinToString("") { "%02x".format(it) }
    }

    // --- GNSS fix, relays and zone crossings ---

    fun setFix(lat: Double, lon: Double, sats: Int = 9, hdop: Double = 0.9) {
        synchronized(lock) {
            fixType = 3
            this.lat = lat
            this.lon = lon
            this.sats = sats
            this.hdop = hdop
        }
        notifyStatus()
    }

    /** Moves the node's fix to (lat, lon) and evaluates the stored zones there. */
    fun moveTo(lat: Double, lon: Double) {
        synchronized(lock) {
            fixType = 3
            if (sats == 0) { sats = 9; hdop = 0.9 }
            this.lat = lat
            this.lon = lon
            evaluateZones(lat, lon)
        }
        notifyStatus()
    }

    private fun evaluateZones(lat: Double, lon: Double) {
        val zones = storedZones()
        inside.retainAll(zones.filter { it.bool("enabled") ?: true }.mapNotNull { it.str("id") }.toSet())
        for (z in zones) {
            if (z.bool("enabled") == false) continue
            val id = z.str("id") ?: continue
            val zLat = z.num("lat") ?: continue
            val zLon = z.num("lon") ?: continue
            val radius = z.num("radius_m") ?: continue
            val hysteresis = z.num("hysteresis_m") ?: 15.0
            val d = distanceM(lat, lon, zLat, zLon)
            val event = when {
                id !in inside && d <= radius -> "enter"
                id in inside && d > radius + hysteresis -> "exit"
                else -> null
            } ?: continue
            if (event == "enter") inside.add(id) else inside.remove(id)
            val results = ArrayList<JsonObject>()
            val actions = (z["actions"] as? JsonArray).orEmpty()
            for (a in actions.filterIsInstance<JsonObject>()) {
                if (a.str("on") != event) continue
                val type = a.str("type") ?: "relay"
                val channel = a.num("channel")?.toInt() ?: 1
                val result = if (type == "relay") runRelayAction(a, channel) else "ok"
                results += buildJsonObject {
                    put("type", type)
                    put("channel", channel)
                    put("result", result)
                }
            }
            appendEvent(id, event, JsonArray(results))
        }
    }

    private fun runRelayAction(a: JsonObject, channel: Int): String {
        if (channel !in 1..4) return "bad_channel"
        when (a.str("mode") ?: "pulse") {
            "on" -> relayState[channel - 1] = 1
            "off" -> relayState[channel - 1] = 0
            "toggle" -> relayState[channel - 1] = 1 - relayState[channel - 1]
            "pulse" -> pulseLocked(channel, a.num("duration_ms")?.toInt() ?: 500)
            else -> return "bad_mode"
        }
        return "ok"
    }

    private fun pulse(channel: Int, durationMs: Int) = synchronized(lock) { pulseLocked(channel, durationMs) }

    /** Relay to 1 now, back to 0 after durationMs (posted on the main looper, with a status notification). */
    private fun pulseLocked(channel: Int, durationMs: Int) {
        relayState[channel - 1] = 1
        main.postDelayed({
            synchronized(lock) { relayState[channel - 1] = 0 }
            notifyStatus()
        }, durationMs.toLong())
    }

    private fun appendEvent(zone: String, event: String, actions: JsonArray) {
        val record = buildJsonObject {
            put("seq", nextSeq++)
            // t is the host's wall clock in whole seconds, even though t_src says gps. lat and lon
            // are never null here, because moveTo sets them before it calls evaluateZones.
            put("t", System.currentTimeMillis() / 1000)
            put("t_src", "gps")
            put("zone", zone)
            put("event", event)
            put("lat", lat)
            put("lon", lon)
            put("hdop", hdop)
            put("actions", actions)
        }
        log.addLast(record)
        while (log.size > capacity) log.removeFirst()
    }

    private fun distanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6_371_000.0
        val p1 = Math.toRadians(lat1)
        val p2 = Math.toRadians(lat2)
        val dp = Math.toRadians(lat2 - lat1)
        val dl = Math.toRadians(lon2 - lon1)
        val h = sin(dp / 2) * sin(dp / 2) + cos(p1) * cos(p2) * sin(dl / 2) * sin(dl / 2)
        return 2 * r * asin(min(1.0, sqrt(h)))
    }

    // --- JSON views of the state ---

    private fun statusJson(): JsonObject = synchronized(lock) {
        buildJsonObject {
            put("fix", fixType)
            put("sat", sats)
            put("hdop", hdop)
            if (lat != null) put("lat", lat)
            if (lon != null) put("lon", lon)
            put("up", (SystemClock.elapsedRealtime() - startedAt) / 1000)
            put("pps", if (fixType > 0) 2 else 0)
            put("ap", if (apPsk != null) 1 else 0)
            put("sta", if (lanConnected) 2 else 0)
            put("ip", if (lanConnected) "127.0.0.1:$port" else "")
            put("rly", buildJsonArray { relayState.forEach { add(JsonPrimitive(it)) } })
            put("in", buildJsonArray { inside.forEach { add(JsonPrimitive(it)) } })
        }
    }

    private fun zoneMetaJson(): JsonObject = synchronized(lock) {
        val text = zonesText
        buildJsonObject {
            put("revision", if (text == null) 0 else zonesRevision)
            put("hash", if (text == null) "" else sha256(text.toByteArray()).take(16))
        }
    }

    private fun eventMetaJson(): JsonObject = synchronized(lock) {
        buildJsonObject {
            put("count", log.size)
            put("oldest_seq", log.firstOrNull()?.num("seq")?.toLong() ?: 0L)
            put("newest_seq", log.lastOrNull()?.num("seq")?.toLong() ?: 0L)
        }
    }

    private fun configJson(): JsonObject = synchronized(lock) {
        JsonObject(config + mapOf("sta_psk" to JsonNull, "sta_psk_set" to JsonPrimitive(staPsk != null)))
    }

    private fun defaultConfig(): JsonObject = buildJsonObject {
        put("ble_name", name)
        put("ble_window_s", 60)
        put("ble_after_window", "off")
        put("ap_hidden", true)
        put("ap_max_clients", 1)
        put("relay_active_high", false)
        put("bridge_persistent", true)
        put("wifi_mode", "ap")
        put("sta_ssid", "")
    }

    /** Replaces the config (absent fields take their defaults); returns a reason when it is refused. */
    private fun writeConfig(text: String): String? {
        val o = parseObject(text) ?: return "not a JSON object"
        val defaults = defaultConfig()
        val next = LinkedHashMap<String, JsonElement>()
        for ((key, def) in defaults) {
            val v = o[key]?.takeIf { it !is JsonNull } ?: def
            val p = v as? JsonPrimitive ?: return "$key has the wrong type"
            val ok = when (key) {
                "ble_window_s" -> p.intOrNull?.let { it in 15..3600 } ?: false
                "ap_max_clients" -> p.intOrNull?.let { it in 1..4 } ?: false
                "ble_after_window" -> p.isString && p.content in setOf("off", "paired")
                "wifi_mode" -> p.isString && p.content in setOf("ap", "ap_sta")
                "ble_name", "sta_ssid" -> p.isString
                else -> !p.isString && p.booleanOrNull != null
            }
            if (!ok) return "bad value for $key"
            next[key] = p
        }
        val psk = o["sta_psk"]
        if (psk != null && psk !is JsonNull && !(psk is JsonPrimitive && psk.isString)) return "sta_psk has the wrong type"
        synchronized(lock) {
            config = JsonObject(next)
            if (psk is JsonPrimitive && psk.isString) staPsk = psk.content
        }
        return null
    }

    private fun storedZones(): List<JsonObject> {
        val text = zonesText ?: return emptyList()
        val set = parseObject(text) ?: return emptyList()
        return (set["zones"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
    }

    /** The node's own check of a zone set; returns (HTTP code, reason) when refused. */
    private fun checkZoneSet(o: JsonObject): Pair<Int, String>? {
        if (o.str("device_id") != deviceId) return 409 to "device_id does not match this node ($deviceId)"
        if (o.num("schema") != 1.0) return 422 to "unsupported schema (expected 1)"
        if (o.num("revision") == null) return 422 to "revision missing"
        val zones = o["zones"] as? JsonArray ?: return 422 to "zones missing"
        if (zones.size > 32) return 422 to "too many zones (${zones.size} > 32)"
        val ids = HashSet<String>()
        for (z in zones) {
            val zone = z as? JsonObject ?: return 422 to "zone is not an object"
            val id = zone.str("id") ?: return 422 to "zone without id"
            if (!ids.add(id)) return 422 to "duplicate zone id $id"
            val r = zone.num("radius_m") ?: return 422 to "zone $id: radius_m missing"
            if (r < 25 || r > 20000) return 422 to "zone $id: radius_m ${zone["radius_m"]} outside 25..20000"
            if (zone.num("lat") == null || zone.num("lon") == null) return 422 to "zone $id: lat/lon missing"
        }
        return null
    }

    // --- HTTP API ---

    private fun startHttp() {
        if (server != null) return
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 16)
        val ex = Executors.newCachedThreadPool { r -> Thread(r, "stub-node-http").apply { isDaemon = true } }
        s.executor = ex
        s.createContext("/") { x ->
            try {
                handle(x)
            } catch (e: Exception) {
                runCatching { reply(x, 500, e.toString(), "text/plain") }
            } finally {
                x.close()
            }
        }
        s.start()
        server = s
        executor = ex
    }

    private fun handle(x: HttpExchange) {
        val body = x.requestBody.readBytes() // always drained, so a refusal reaches the client intact
        val current = token
        val auth = x.requestHeaders.getFirst("Authorization")
        if (current == null || auth != "Bearer $current") return reply(x, 401, "unauthorized", "text/plain")
        val path = x.requestURI.path
        val method = x.requestMethod
        when {
            path == "/zones" && method == "GET" -> reply(x, 200, synchronized(lock) { zonesText } ?: emptyZoneSet())
            path == "/zones" && method == "PUT" -> {
                val text = body.decodeToString()
                val o = parseObject(text) ?: return reply(x, 400, "body is not a JSON object", "text/plain")
                checkZoneSet(o)?.let { (code, reason) -> return reply(x, code, reason, "text/plain") }
                synchronized(lock) {
                    zonesText = text
                    zonesRevision = o.num("revision")!!.toInt()
                    val ids = storedZones().mapNotNull { it.str("id") }.toSet()
                    inside.retainAll(ids)
                }
                reply(x, 200, """{"ok":true}""")
            }
            path == "/events" && method == "GET" -> {
                val after = query(x)["after"]
                val n = if (after == null) 0L else after.toLongOrNull()
                    ?: return reply(x, 400, "bad after", "text/plain")
                reply(x, 200, eventPage(n).toString())
            }
            path == "/config" && method == "GET" -> reply(x, 200, configJson().toString())
            path == "/config" && method == "PUT" -> {
                val refused = writeConfig(body.decodeToString())
                if (refused != null) reply(x, 422, refused, "text/plain") else reply(x, 200, configJson().toString())
            }
            path == "/status" && method == "GET" -> reply(x, 200, statusJson().toString())
            path == "/ota" && method == "POST" -> {
                if (body.size > maxImageBytes) return reply(x, 413, "image too large", "text/plain")
                uploadedImage = body
                reply(x, 200, """{"ok":true}""")
            }
            path in setOf("/zones", "/events", "/config", "/status", "/ota") ->
                reply(x, 405, "method not allowed", "text/plain")
            else -> reply(x, 404, "not found", "text/plain")
        }
    }

    private fun eventPage(after: Long): JsonObject = synchronized(lock) {
        val newer = log.filter { it.num("seq")!!.toLong() > after }
        val oldest = log.firstOrNull()?.num("seq")?.toLong() ?: 0L
        buildJsonObject {
            put("events", JsonArray(newer))
            put("gap", log.isNotEmpty() && oldest > after + 1)
            put("oldest_seq", oldest)
            put("newest_seq", log.lastOrNull()?.num("seq")?.toLong() ?: 0L)
        }
    }

    private fun emptyZoneSet() = buildJsonObject {
        put("schema", 1)
        put("revision", 0)
        put("device_id", deviceId)
        put("zones", JsonArray(emptyList()))
    }.toString()

    private fun query(x: HttpExchange): Map<String, String> =
        (x.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun reply(x: HttpExchange, code: Int, text: String, type: String = "application/json") {
        val bytes = text.toByteArray()
        x.responseHeaders.set("Content-Type", type)
        x.sendResponseHeaders(code, bytes.size.toLong())
        x.responseBody.write(bytes)
    }

    // --- small JSON helpers (the node decodes by hand) ---

    private fun parseObject(text: String): JsonObject? =
        runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()

    private fun JsonElement.primitiveOrNull(): JsonPrimitive? = this as? JsonPrimitive

    private fun JsonObject.str(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun JsonObject.num(key: String): Double? =
        (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull

    private fun JsonObject.bool(key: String): Boolean? =
        (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
