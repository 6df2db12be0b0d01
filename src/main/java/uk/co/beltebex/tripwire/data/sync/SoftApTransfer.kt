package uk.co.beltebex.tripwire.data.sync

import android.net.Network

import uk.co.beltebex.tripwire.data.link.ApCredentials
import uk.co.beltebex.tripwire.data.link.NodeApi

/**
 * Builds an API onto [Network] with the token from [creds] and runs [block] with it.
 */
internal class SoftApTransfer(
    private val block: suspend (NodeApi) -> String,
    private val creds: ApCredentials,
) : suspend (Network) -> String {
    override suspend fun invoke(network: Network): String {
        val api = NodeApi(NodeApi.AP_BASE, creds.token, network)
        return block(api)
    }
}
