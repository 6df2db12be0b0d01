/*
 * Wraps a byte-array CompletableDeferred as a suspend function that ignores its scope and returns
 * the payload once completed.
 */
package uk.co.beltebex.tripwire.data.link

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/** Suspends until the indicated payload arrives. */
internal class AwaitApCredentials(
    private val indicate: CompletableDeferred<ByteArray>
) : suspend (CoroutineScope) -> ByteArray {
    override suspend operator fun invoke(scope: CoroutineScope): ByteArray = indicate.await()
}
