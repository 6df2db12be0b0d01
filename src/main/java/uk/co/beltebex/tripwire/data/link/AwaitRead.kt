/*
 * Adapts a byte-array CompletableDeferred into a suspend function; it ignores the scope and
 * rethrows if the deferred completed exceptionally.
 */
package uk.co.beltebex.tripwire.data.link

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/** Suspends a single GATT read. */
internal class AwaitRead(
    private val deferred: CompletableDeferred<ByteArray>
) : suspend (CoroutineScope) -> ByteArray {
    override suspend operator fun invoke(scope: CoroutineScope): ByteArray = deferred.await()
}
