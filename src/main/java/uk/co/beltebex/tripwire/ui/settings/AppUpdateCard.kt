/*
 * Shows the app's own update card: a title, the installed version and build from the view model,
 * and an UpdateBody fed by the current update status. Reading the State's value during composition
 * makes the card recompose whenever the status changes. Download goes to the view model; Install
 * goes through its installer.
 */
package uk.co.beltebex.tripwire.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import uk.co.beltebex.tripwire.data.update.UpdateStatus

/** Card content showing the installed app version and its update controls. */
internal class AppUpdateCard(
    private val model: SettingsViewModel,
    private val context: Context,
    private val appStatus: State<UpdateStatus>,
) {
    /**
     * Declared as an operator so an instance is called like a composable function.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) = Column(
        Modifier
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Tripwire app", style = MaterialTheme.typography.titleSmall)
        Text(
            "Installed: ${model.installedVersion} (build ${model.installedVersionCode})",
            style = MaterialTheme.typography.bodySmall,
        )
        UpdateBody(
            status = appStatus.value,
            onDownload = model::downloadApp,
            actionLabel = "Install",
            onAction = { p ->
                // Ask for the install permission first if the app may not install packages yet
                if (!model.installer.canInstall()) {
                    // Only the permission screen opens here, so the user must press Install again
                    // once permission is granted.
                    context.startActivity(model.installer.installPermissionIntent())
                } else {
                    // The path handed to the action is wrapped in a File for the installer intent.
                    context.startActivity(model.installer.installIntent(File(p)))
                }
            },
        )
    }
}
