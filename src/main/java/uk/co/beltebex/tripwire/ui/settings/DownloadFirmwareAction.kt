/*
 * Adapts the view model's firmware download into a plain no-argument callback.
 */
package uk.co.beltebex.tripwire.ui.settings

internal class DownloadFirmwareAction(
    private val viewModel: SettingsViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.downloadFirmware()
}
