package uk.co.beltebex.tripwire.data.link

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/** Suspends a GATT write of the node config. */
internal class AwaitConfigWrite(
    private val write: CompletableDeferred<Unit>
) : suspend (CoroutineScope) -> Unit {
    /**
     * Returns once the deferred completes, and rethrows its failure if it failed.
     */
    override suspend operator fun invoke(scope: CoroutineScope): Unit = write.await()
}
