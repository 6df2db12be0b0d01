// Stands in for the system download service behind DownloadManager: fetches each enqueued request for
// real, writes its destination file, reports progress through Robolectric's ShadowDownloadManager and
// broadcasts ACTION_DOWNLOAD_COMPLETE to the app.
package uk.co.beltebex.tripwire.stubs

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDownloadManager

/**
 * A watcher thread polls the shadow for requests it has not seen yet and downloads them one at a
 * time on that thread: STATUS_RUNNING with bytes so far / total while fetching, then
 * STATUS_SUCCESSFUL or STATUS_FAILED (HTTP error or I/O failure). Either way the completion
 * broadcast is posted to the main looper (as the real service does); receivers get it once the
 * main looper is idled.
 */
class StubDownloads(private val context: Context) {
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val main = Handler(Looper.getMainLooper())
    private val seen = HashSet<Long>()

    @Volatile private var running = false
    private var thread: Thread? = null

    fun start() {
        if (running) return
        val dm = context.getSystemService(DownloadManager::class.java)
        val shadow = shadowOf(dm)
        val app = RuntimeEnvironment.getApplication()
        running = true
        thread = Thread({ watch(shadow, app) }, "stub-downloads").apply {
            isDaemon = true
            start()
        }
    }

    fun stop() {
        running = false
        thread?.interrupt()
        thread?.join(2000)
        thread = null
    }

    private fun watch(shadow: ShadowDownloadManager, app: Any) {
        while (running && RuntimeEnvironment.getApplication() === app) {
            for (id in requestIds()) {
                if (!running) return
                if (id in seen) continue
                val request = shadow.getRequest(id) ?: continue
                seen += id
                download(id, request)
            }
            try {
                Thread.sleep(10)
            } catch (e: InterruptedException) {
                return
            }
        }
    }

    /** Ids of the requests the shadow holds (a snapshot of its static map). */
    private fun requestIds(): List<Long> = try {
        val field = ShadowDownloadManager::class.java.getDeclaredField("requestMap")
        field.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        ArrayList((field.get(null) as Map<Long, Any>).keys).sorted()
    } catch (e: RuntimeException) {
        emptyList() // changed while copying; next round
    }

    private fun download(id: Long, request: DownloadManager.Request) {
        val r = shadowOf(request)
        r.setStatus(DownloadManager.STATUS_PENDING)
        val ok = try {
            val dest = r.destination?.path?.let { File(it) } ?: File(context.cacheDir, "download-$id")
            dest.parentFile?.mkdirs()
            val call = Request.Builder().url(r.uri.toString()).apply {
                r.requestHeaders.orEmpty().forEach { header(it.first, it.second) }
            }.build()
            http.newCall(call).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                val body = resp.body ?: throw IOException("no body")
                val total = body.contentLength()
                r.setTotalSize(if (total >= 0) total else -1)
                r.setBytesSoFar(0)
                r.setStatus(DownloadManager.STATUS_RUNNING)
                var soFar = 0L
                body.byteStream().use { input ->
                    dest.outputStream().use { output ->
                        val buf = ByteArray(4 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n == -1) break
                            output.write(buf, 0, n)
                            soFar += n
                            r.setBytesSoFar(soFar)
                        }
                    }
                }
                if (total < 0) r.setTotalSize(soFar)
            }
            true
        } catch (e: Exception) {
            false
        }
        r.setStatus(if (ok) DownloadManager.STATUS_SUCCESSFUL else DownloadManager.STATUS_FAILED)
        val done = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .setPackage(context.packageName)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)
        main.post { context.sendBroadcast(done) }
    }
}
