// Stands in for the update host (UpdateRepository.BASE): version.json and firmware.json manifests
// plus the APK and node image they name, with their real sizes and SHA-256.
package uk.co.beltebex.tripwire.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Serves the APK and node image as SHA-256 hash-chain filler of fixed sizes rather than a built
 * package or firmware, so they agree only with the size and sha256 that their manifests give.
 */
class StubUpdateServer(
    var appVersion: String = "0.7.0",
    var appVersionCode: Int = 700,
    var firmwareVersion: String = "1.3.0",
) {
    private val served: MutableList<String> = Collections.synchronizedList(ArrayList())

    /** Paths served so far, in order. */
    val requests: List<String> get() = synchronized(served) { served.toList() }

    @Volatile private var corrupt = false
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    val port: Int get() = server?.address?.port ?: 0
    val base: String get() = "http://127.0.0.1:$port"

    fun start() {
        if (server == null) {
            val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 16)
            val ex = Executors.newCachedThreadPool { r -> Thread(r, "stub-update-http").apply { isDaemon = true } }
            s.executor = ex
            s.createContext("/") { x ->
                try {
                    handle(x)
                } catch (e: Exception) {
                    runCatching { reply(x, 500, e.toString().toByteArray(), "text/plain") }
                } finally {
                    x.close()
                }
            }
            s.start()
            server = s
            executor = ex
        }
        System.setProperty("tripwire.update_base", base)
    }

    fun stop() {
        server?.stop(0)
        server = null
        executor?.shutdownNow()
        executor = null
        // the setting keeps pointing here (now closed), never back at the real address
    }

    /** From now on the served assets no longer match the sha256 the manifests give (a damaged download). */
    fun corruptAssets() {
        corrupt = true
    }

    /** The APK as published for [appVersion] (what the manifest's sha256 describes). */
    fun apkBytes(): ByteArray = content("apk:$appVersion:$appVersionCode", 6 * 1024 + 123)

    /** The node image as published for [firmwareVersion] (under 64 KB). */
    fun imageBytes(): ByteArray = content("image:$firmwareVersion", 20 * 1024 + 45)

    private fun apkPath() = "/tripwire-$appVersion.apk"
    private fun imagePath() = "/tripwire-node-$firmwareVersion.bin"

    private fun handle(x: HttpExchange) {
        x.requestBody.readBytes()
        val path = x.requestURI.path
        served += path
        if (x.requestMethod != "GET" && x.requestMethod != "HEAD") {
            return reply(x, 405, "method not allowed".toByteArray(), "text/plain")
        }
        when (path) {
            "/version.json" -> {
                val apk = apkBytes()
                val json = buildJsonObject {
                    put("version", appVersion)
                    put("version_code", appVersionCode)
                    put("notes", "Tripwire $appVersion")
                    put("size_bytes", apk.size)
                    put("url", base + apkPath())
                    put("sha256", sha256(apk))
                }
                reply(x, 200, json.toString().toByteArray(), "application/json")
            }
            "/firmware.json" -> {
                val image = imageBytes()
                val json = buildJsonObject {
                    put("version", firmwareVersion)
                    put("notes", "Node firmware $firmwareVersion")
                    put("size_bytes", image.size)
                    put("url", base + imagePath())
                    put("sha256", sha256(image))
                }
                reply(x, 200, json.toString().toByteArray(), "application/json")
            }
            apkPath() -> reply(x, 200, damaged(apkBytes()), "application/vnd.android.package-archive")
            imagePath() -> reply(x, 200, damaged(imageBytes()), "application/octet-stream")
            else -> reply(x, 404, "not found".toByteArray(), "text/plain")
        }
    }

    private fun damaged(bytes: ByteArray): ByteArray {
        if (!corrupt) return bytes
        return bytes.copyOf().also { b -> for (i in b.indices step 997) b[i] = (b[i].toInt() xor 0x5a).toByte() }
    }

    private fun reply(x: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        x.responseHeaders.set("Content-Type", type)
        if (x.requestMethod == "HEAD") {
            x.responseHeaders.set("Content-Length", bytes.size.toString())
            x.sendResponseHeaders(code, -1)
            return
        }
        x.sendResponseHeaders(code, bytes.size.toLong())
        x.responseBody.write(bytes)
    }

    /** Deterministic bytes: a SHA-256 chain seeded with [seed]. */
    private fun content(seed: String, size: Int): ByteArray {
        val out = ByteArray(size)
        val md = MessageDigest.getInstance("SHA-256")
        var block = md.digest(seed.toByteArray())
        var i = 0
        while (i < size) {
            val n = minOf(block.size, size - i)
            System.arraycopy(block, 0, out, i, n)
            i += n
            block = md.digest(block)
        }
        return out
    }

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
