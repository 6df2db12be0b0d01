package uk.co.beltebex.tripwire.ui.device

import kotlinx.coroutines.flow.FlowCollector
import uk.co.beltebex.tripwire.data.link.DiscoveredNode

/** Publishes each batch of scan results to the view model's found list. */
internal class ScanResultsCollector(
    private val viewModel: DeviceViewModel,
) : FlowCollector<List<DiscoveredNode>> {

    override suspend fun emit(value: List<DiscoveredNode>) {
        viewModel._found.value = value
    }
}
