package uk.co.beltebex.tripwire.data.link

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Joins a node's own access point for the length of one transfer, without
 * changing the phone's default network.
 */
@Singleton
class SoftApSession @Inject constructor(
    private val context: Context,
) {
    private val connectivity by lazy { context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }

    /** Asks for the network named in [creds], runs [block] on it once it is up, then lets it go. */
    suspend fun use(creds: ApCredentials, block: suspend (Network) -> String): String {
        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid(creds.ssid)
            .setWpa2Passphrase(creds.psk)
            .setIsHiddenSsid(creds.hidden)
            .build()
        // Leaving out INTERNET lets a node access point with no uplink still satisfy the request.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()
        val joined = CompletableDeferred<Network>()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                joined.complete(network)
            }

            override fun onUnavailable() {
                joined.completeExceptionally(IllegalStateException("Couldn't join the node's WiFi (${creds.ssid})"))
            }
        }
        // The phone's default network is left as it is, so [block] must go through [network] to
        // reach the node.
        connectivity.requestNetwork(request, callback)
        try {
            // onUnavailable makes await throw. A timeout gives null and the error below.
            val network = withTimeoutOrNull(JOIN_TIMEOUT_MS) { joined.await() }
                ?: error("The node's WiFi (${creds.ssid}) didn't come up in time. Move closer and try again.")
            return block(network)
        } finally {
            // Unregistering releases the network, and runCatching keeps a failure here from
            // replacing block's result or error.
            runCatching { connectivity.unregisterNetworkCallback(callback) }
        }
    }

    private companion object {
        /**
         * Limits only the join, and [block] runs without a limit.
         */
        const val JOIN_TIMEOUT_MS = 30_000L
    }
}
