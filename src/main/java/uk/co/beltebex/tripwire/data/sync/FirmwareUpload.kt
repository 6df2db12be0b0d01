/*
 * Uploads a firmware image through the given NodeApi, mirroring each progress callback into the
 * repository's transfer state, then returns a completion message.
 */
package uk.co.beltebex.tripwire.data.sync

import java.io.File

import uk.co.beltebex.tripwire.data.link.NodeApi

internal class FirmwareUpload(
    private val image: File,
    private val repository: SyncRepository,
) : suspend (NodeApi) -> String {
    /**
     * For example, 50 of 200 sent gives progress 0.25; a total of zero or less gives null
     * progress.
     */
    override suspend fun invoke(api: NodeApi): String {
        // Reports upload progress as a fraction when the total size is known.
        api.postOta(image) { sent, total ->
            repository._transfer.value = TransferState.Working(
                "Uploading firmware",
                if (total > 0) sent.toFloat() / total else null,
            )
        }
        return "Firmware uploaded — the node is rebooting"
    }
}
