/*
 * Renders the settings screen: update statuses, updater switches and the node icon are collected
 * from the view model as lifecycle-aware state and drawn in one scrolling column. UpdateBody maps
 * each UpdateStatus case to its text and, where one exists, a button: Available offers a download,
 * and Ready offers the caller's action with the downloaded file's path. The firmware card uses
 * UpdateBody directly, while the app card's content comes from AppUpdateCard. Every button and
 * switch only calls the view model, and new values come back through the collected flows.
 */
package uk.co.beltebex.tripwire.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import java.util.Locale
import uk.co.beltebex.tripwire.data.update.UpdateStatus
import uk.co.beltebex.tripwire.ui.common.IconPicker
import uk.co.beltebex.tripwire.ui.common.MapIcons
import uk.co.beltebex.tripwire.ui.common.ProgressBar
import uk.co.beltebex.tripwire.ui.common.SwitchRow

/** The body of an update card: what the updater is doing for one artefact, with its next step. */
@Composable
fun UpdateBody(
    status: UpdateStatus,
    onDownload: () -> Unit,
    actionLabel: String,
    onAction: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        when (status) {
            is UpdateStatus.Idle -> Text("Not checked yet", style = MaterialTheme.typography.bodyMedium)
            is UpdateStatus.Checking -> Text("Checking…", style = MaterialTheme.typography.bodyMedium)
            is UpdateStatus.Available -> {
                Text("Version ${status.version} available", style = MaterialTheme.typography.bodyLarge)
                if (status.notes.isNotBlank()) {
                    Text(status.notes, style = MaterialTheme.typography.bodySmall)
                }
                // Decimal megabytes to one place: 2 345 678 bytes gives 2.345678, shown as 2.3 MB;
                // Locale.UK keeps the dot as the decimal separator.
                Text(
                    String.format(Locale.UK, "%.1f MB", status.sizeBytes / 1_000_000.0),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Button(onClick = onDownload) { Text("Download") }
            }
            is UpdateStatus.Downloading -> {
                Text("Downloading ${status.version}…", style = MaterialTheme.typography.bodyMedium)
                // Progress goes straight to ProgressBar, which sets its own range.
                ProgressBar(status.progress)
            }
            is UpdateStatus.Ready -> {
                Text("Version ${status.version} downloaded", style = MaterialTheme.typography.bodyLarge)
                // The path comes from the Ready status itself, so the action receives the file
                // that was downloaded.
                Button(onClick = { onAction(status.path) }) { Text(actionLabel) }
            }
            is UpdateStatus.UpToDate -> Text("Up to date (${status.version})", style = MaterialTheme.typography.bodyMedium)
            is UpdateStatus.Failed -> Text(
                status.message,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

/** Settings: app and node-firmware updates, the updater's switches and the node's map icon. */
@Composable
fun SettingsScreen(model: SettingsViewModel = hiltViewModel()) {
    val context = LocalContext.current
    // Kept as a State object rather than unwrapped with by, because it is handed whole to
    // AppUpdateCard.
    val appStatus = model.appStatus.collectAsStateWithLifecycle()
    val firmwareStatus by model.firmwareStatus.collectAsStateWithLifecycle()
    val autoCheck by model.autoCheck.collectAsStateWithLifecycle()
    val autoDownload by model.autoDownload.collectAsStateWithLifecycle()
    val autoInstall by model.autoInstall.collectAsStateWithLifecycle()
    val nodeIcon by model.nodeIcon.collectAsStateWithLifecycle()
    val pendingApk by model.pendingApk.collectAsStateWithLifecycle()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // AppUpdateCard's result is called with the card's ColumnScope as its receiver, so it
        // fills the card's content.
        Card(
            modifier = Modifier.fillMaxWidth(),
            content = { AppUpdateCard(model, context, appStatus)(this) },
        )

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Node firmware", style = MaterialTheme.typography.titleSmall)
                // A cached line appears only while the firmware status is Ready, and it shows just
                // the file name from its path.
                val cached = firmwareStatus as? UpdateStatus.Ready
                if (cached != null) {
                    Text(
                        "Cached: ${File(cached.path).name}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Here the Ready button's action is empty, and its label points the user to the
                // Device tab.
                UpdateBody(
                    status = firmwareStatus,
                    onDownload = DownloadFirmwareAction(model),
                    actionLabel = "Use on the Device tab",
                    onAction = {},
                )
            }
        }

        // One button triggers the check for both app and firmware through the view model.
        Button(onClick = { model.checkAll() }) { Text("Check now") }

        // Each switch shows the collected value and writes changes back through its setter; the
        // new value returns through the flow.
        SwitchRow("Check for updates automatically", autoCheck) { model.setAutoCheck(it) }
        SwitchRow("Download updates automatically", autoDownload) { model.setAutoDownload(it) }
        SwitchRow("Install app updates automatically", autoInstall) { model.setAutoInstall(it) }

        // With allowNone false, only entries from MapIcons.NODE can be picked, with no empty
        // choice.
        IconPicker(
            label = "Node icon",
            options = MapIcons.NODE,
            value = nodeIcon,
            tint = MaterialTheme.colorScheme.primary,
            allowNone = false,
            onChange = model::setNodeIcon,
        )

        Text(
            "Update server: ${model.updateHost}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // This section exists only while the view model holds a downloaded APK path.
        pendingApk?.let { path ->
            Text("Downloaded APK: ${File(path).name}", style = MaterialTheme.typography.bodySmall)
            OutlinedButton(onClick = { model.forgetDownloadedApk() }) { Text("Forget downloaded APK") }
        }
    }
}
