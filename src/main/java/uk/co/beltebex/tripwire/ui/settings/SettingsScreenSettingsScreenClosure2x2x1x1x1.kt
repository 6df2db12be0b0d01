package uk.co.beltebex.tripwire.ui.settings

internal class SettingsScreenSettingsScreenClosure2x2x1x1x1(
    private val viewModel: SettingsViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.downloadFirmware()
}
