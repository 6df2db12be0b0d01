package uk.co.beltebex.tripwire.data.link

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/** Suspends until the connection is established, or throws on a failed connect. */
internal class AwaitConnected(
    private val connected: CompletableDeferred<Unit>
) : suspend (CoroutineScope) -> Unit {
    /**
     * Fails with NodeGattCallback's disconnect error if the link drops before connecting.
     */
    override suspend operator fun invoke(scope: CoroutineScope): Unit = connected.await()
}
