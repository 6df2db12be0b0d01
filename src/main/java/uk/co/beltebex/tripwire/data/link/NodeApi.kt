/*
 * Wraps a node's HTTP endpoints as suspend calls that run on the IO dispatcher and exchange JSON
 * for zones, events, config and status, plus a streamed firmware upload. Every call goes through
 * one shared OkHttp client that adds the bearer token, and can be pinned to a given Network. The
 * private execute call returns the reply text or throws NodeError with a readable message built by
 * describe. The caller decodes that text with a lenient Json instance.
 */
package uk.co.beltebex.tripwire.data.link

import android.net.Network
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import uk.co.beltebex.tripwire.domain.EventPage
import uk.co.beltebex.tripwire.domain.ZoneSet

/**
 * HTTP client for a node. When a [Network] is given, every connection is
 * bound to it instead of the system default.
 */
class NodeApi(
    private val baseUrl: String,
    private val token: String,
    network: Network? = null,
) {
    /**
     * ignoreUnknownKeys lets replies carry fields the data classes lack, and encodeDefaults sends
     * default-valued fields too, so PUT bodies always hold every field.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val client = OkHttpClient.Builder()
        .apply {
            // With no network given, the client keeps OkHttp's default socket factory and system
            // DNS.
            if (network != null) {
                // The factory + DNS pair make every connection come out of
                // this network, regardless of which is the process default.
                socketFactory(network.socketFactory)
                // Names are resolved through the same network, so the address matches the sockets
                // the factory opens.
                dns(object : Dns {
                    override fun lookup(hostname: String): List<InetAddress> =
                        network.getAllByName(hostname).toList()
                })
            }
        }
        .addInterceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .header("Authorization", "Bearer $token")
                    .build(),
            )
        }
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    suspend fun getZones(): ZoneSet = withContext(Dispatchers.IO) {
        json.decodeFromString(ZoneSet.serializer(), execute(Request.Builder().url("$baseUrl/zones").get().build()))
    }

    suspend fun putZones(set: ZoneSet) = withContext(Dispatchers.IO) {
        val body = json.encodeToString(ZoneSet.serializer(), set)
            .toRequestBody(JSON_MEDIA)
        execute(Request.Builder().url("$baseUrl/zones").put(body).build())
        Unit
    }

    /**
     * Asks for events after the given sequence number, so a caller can page forward by passing the
     * last sequence it has seen.
     */
    suspend fun getEvents(afterSeq: Long): EventPage = withContext(Dispatchers.IO) {
        json.decodeFromString(
            EventPage.serializer(),
            execute(Request.Builder().url("$baseUrl/events?after=$afterSeq").get().build()),
        )
    }

    suspend fun getConfig(): NodeConfig = withContext(Dispatchers.IO) {
        json.decodeFromString(NodeConfig.serializer(), execute(Request.Builder().url("$baseUrl/config").get().build()))
    }

    /** PUT /config replies with the node's config, which is returned. */
    suspend fun putConfig(config: NodeConfig): NodeConfig = withContext(Dispatchers.IO) {
        // The reply is decoded as the returned config, so a caller holds what the node actually
        // kept.
        val body = json.encodeToString(NodeConfig.serializer(), config)
            .toRequestBody(JSON_MEDIA)
        json.decodeFromString(
            NodeConfig.serializer(),
            execute(Request.Builder().url("$baseUrl/config").put(body).build()),
        )
    }

    suspend fun getStatus(): NodeStatus = withContext(Dispatchers.IO) {
        json.decodeFromString(NodeStatus.serializer(), execute(Request.Builder().url("$baseUrl/status").get().build()))
    }

    suspend fun postOta(image: File, onProgress: (sent: Long, total: Long) -> Unit) = withContext(Dispatchers.IO) {
        val total = image.length()
        // Streams the file in chunks rather than loading it into memory, reporting progress as
        // bytes leave.
        val body = object : RequestBody() {
            override fun contentType() = OCTET_MEDIA
            // Taking the length up front gives a fixed Content-Length, so total in onProgress is
            // that same figure.
            override fun contentLength() = total
            override fun writeTo(sink: BufferedSink) {
                // sent is local to writeTo, so if OkHttp writes the body again the count restarts
                // from zero.
                var sent = 0L
                image.inputStream().use { input ->
                    val buf = ByteArray(16 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n == -1) break
                        sink.write(buf, 0, n)
                        sent += n
                        // Called on the IO thread. For a 40960-byte image read in full chunks, it
                        // reports 16384, 32768 and then 40960 of 40960.
                        onProgress(sent, total)
                    }
                }
            }
        }
        execute(Request.Builder().url("$baseUrl/ota").post(body).build())
        Unit
    }

    /**
     * Blocking call: it reads the whole body before checking the status, so error messages can
     * quote it, and use closes the response. Network failures surface as OkHttp's IOException, not
     * NodeError.
     */
    private fun execute(request: Request): String =
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw NodeError(response.code, describe(response.code, text))
            }
            text
        }

    /**
     * Bodies are cut to 200 characters. For example, a 500 with an empty body gives "Node returned
     * HTTP 500".
     */
    private fun describe(code: Int, body: String): String = when (code) {
        422 -> "The node rejected the zone set: ${body.take(200)}"
        409 -> "This zone set was authored for a different node."
        401 -> "The node rejected this session. Disconnect and reconnect for a new one."
        413 -> "Firmware image too large for this node."
        else -> "Node returned HTTP $code${if (body.isBlank()) "" else ": ${body.take(200)}"}"
    }

    /**
     * Keeps the HTTP status so callers can branch on it as well as show the message.
     */
    class NodeError(val code: Int, message: String) : Exception(message)

    companion object {
        /** Base URL of the node on its own access point (the system property tripwire.ap_base overrides it). */
        val AP_BASE: String get() = System.getProperty("tripwire.ap_base") ?: "http://192.168.4.1"

        private val JSON_MEDIA = "application/json".toMediaType()
        private val OCTET_MEDIA = "application/octet-stream".toMediaType()
    }
}
