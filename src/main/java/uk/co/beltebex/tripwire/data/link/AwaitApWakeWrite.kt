/*
 * Turns a Unit CompletableDeferred into a suspend function; the scope argument is unused, and
 * await rethrows any exceptional completion.
 */
package uk.co.beltebex.tripwire.data.link

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/** Suspends a single GATT write. */
internal class AwaitApWakeWrite(
    private val write: CompletableDeferred<Unit>
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope): Unit = write.await()
}
