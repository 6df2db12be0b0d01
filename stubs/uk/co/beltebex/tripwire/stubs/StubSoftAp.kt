// Stands in for the node's WiFi access point as the phone sees it: answers the app's
// ConnectivityManager.requestNetwork for the node's SSID (and current passphrase) with onAvailable.
package uk.co.beltebex.tripwire.stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.PatternMatcher
import java.util.Collections
import java.util.WeakHashMap
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork

/**
 * Robolectric's ConnectivityManager only records network requests. A watcher thread looks at the
 * registered callbacks (and, by reflection, at the request each was registered with) and calls
 * onAvailable directly, from the watcher thread, for a request whose WifiNetworkSpecifier names
 * [ssid] with the passphrase the AP currently uses. [currentPsk] is null while the AP is down.
 * Works whether or not anyone idles the main looper.
 */
class StubSoftAp(
    private val context: Context,
    private val ssid: String,
    private val netId: Int = 4242,
    private val currentPsk: () -> String?,
) {
    val network: Network = ShadowNetwork.newInstance(netId)

    private val answered: MutableSet<ConnectivityManager.NetworkCallback> =
        Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

    @Volatile private var running = false
    private var thread: Thread? = null

    fun start() {
        if (running) return
        context.getSystemService(ConnectivityManager::class.java) // make sure the service (and shadow) exist
        val app = RuntimeEnvironment.getApplication()
        running = true
        thread = Thread({ watch(app) }, "stub-softap").apply {
            isDaemon = true
            start()
        }
    }

    fun stop() {
        running = false
        thread?.interrupt()
        thread?.join(1000)
        thread = null
    }

    private fun watch(app: Any) {
        while (running && RuntimeEnvironment.getApplication() === app) {
            val psk = currentPsk()
            if (psk != null) {
                for ((callback, request) in registrations()) {
                    if (callback in answered || !accepts(request, psk)) continue
                    answered.add(callback)
                    // Only onAvailable is ever sent, once per callback. This stub sends no onLost
                    // when the AP goes down and no onUnavailable for a request that never matches,
                    // unlike Android, which sends both.
                    runCatching { callback.onAvailable(network) }
                }
            }
            try {
                Thread.sleep(10)
            } catch (e: InterruptedException) {
                return
            }
        }
    }

    private fun accepts(request: NetworkRequest?, psk: String): Boolean {
        val spec = request?.networkSpecifier as? WifiNetworkSpecifier ?: return false
        val ssidMatcher = runCatching {
            WifiNetworkSpecifier::class.java.getField("ssidPatternMatcher").get(spec) as PatternMatcher
        }.getOrNull() ?: return false
        if (!ssidMatcher.match(ssid)) return false
        val config = runCatching {
            WifiNetworkSpecifier::class.java.getField("wifiConfiguration").get(spec) as android.net.wifi.WifiConfiguration
        }.getOrNull() ?: return false
        @Suppress("DEPRECATION")
        return config.preSharedKey == "\"$psk\""
    }

    /** The callbacks registered with ShadowConnectivityManager and their requests (a snapshot). */
    private fun registrations(): List<Pair<ConnectivityManager.NetworkCallback, NetworkRequest?>> {
        val entries = try {
            val field = ShadowConnectivityManager::class.java.getDeclaredField("networkCallbacks")
            field.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            val map = field.get(null) as Map<ConnectivityManager.NetworkCallback, Any>
            ArrayList(map.entries).map { it.key to it.value }
        } catch (e: RuntimeException) {
            return emptyList() // changed while copying (ConcurrentModificationException); next round
        }
        return entries.map { (callback, registration) ->
            val request = runCatching {
                val f = registration.javaClass.getDeclaredField("request")
                f.isAccessible = true
                f.get(registration) as NetworkRequest?
            }.getOrNull()
            callback to request
        }
    }
}
