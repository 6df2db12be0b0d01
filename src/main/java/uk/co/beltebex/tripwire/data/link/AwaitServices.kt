/*
 * Exposes a Unit CompletableDeferred as a suspend function; await returns once it completes and
 * rethrows any failure passed to completeExceptionally.
 */
package uk.co.beltebex.tripwire.data.link

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/** Suspends until service discovery completes. */
internal class AwaitServices(
    private val servicesReady: CompletableDeferred<Unit>
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope): Unit = servicesReady.await()
}
