package uk.co.beltebex.tripwire.data.link

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/** Suspends until the MTU has settled, or throws if the link drops first. */
internal class AwaitMtu(
    private val mtuSettled: CompletableDeferred<Unit>
) : suspend (CoroutineScope) -> Unit {
    /**
     * NodeGattCallback completes this on any MTU reply, whatever its status.
     */
    override suspend operator fun invoke(scope: CoroutineScope): Unit = mtuSettled.await()
}
