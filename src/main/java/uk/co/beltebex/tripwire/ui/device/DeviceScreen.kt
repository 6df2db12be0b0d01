package uk.co.beltebex.tripwire.ui.device

import android.Manifest
import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import uk.co.beltebex.tripwire.data.link.LinkState
import uk.co.beltebex.tripwire.data.link.NodeConfig
import uk.co.beltebex.tripwire.data.link.NodeStatus
import uk.co.beltebex.tripwire.data.sync.SyncState
import uk.co.beltebex.tripwire.data.sync.TransferState
import uk.co.beltebex.tripwire.ui.common.IntSliderField
import uk.co.beltebex.tripwire.ui.common.ProgressBar
import uk.co.beltebex.tripwire.ui.common.SwitchRow

/**
 * The Device tab: find and connect to a node, watch its live status, sync zones and
 * history, push firmware, edit the node's settings and test its relays.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun DeviceScreen(model: DeviceViewModel = hiltViewModel()) {
    val link by model.link.collectAsStateWithLifecycle()
    val status by model.status.collectAsStateWithLifecycle()
    val syncState by model.syncState.collectAsStateWithLifecycle()
    val transfer by model.transfer.collectAsStateWithLifecycle()
    val pairedAddress by model.pairedAddress.collectAsStateWithLifecycle()
    val scanning by model.scanning.collectAsStateWithLifecycle()
    val found by model.found.collectAsStateWithLifecycle()
    val firmwareReady by model.firmwareReady.collectAsStateWithLifecycle()
    val config by model.config.collectAsStateWithLifecycle()
    val configSaving by model.configSaving.collectAsStateWithLifecycle()
    val command by model.command.collectAsStateWithLifecycle()

    // BLUETOOTH_SCAN/CONNECT only exist from Android 12; before that BLE scanning needs location.
    val permissions = rememberMultiplePermissionsState(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        },
    )
    val connected = link is LinkState.Connected

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Section("Node") {
            if (!model.bluetoothEnabled) {
                Text("Bluetooth is off — turn it on to find nodes.", color = MaterialTheme.colorScheme.error)
            }
            if (scanning) {
                OutlinedButton(onClick = { model.stopScan() }) { Text("Stop scan") }
            } else {
                Button(onClick = {
                    if (permissions.allPermissionsGranted) model.startScan()
                    else permissions.launchMultiplePermissionRequest()
                }) { Text("Scan") }
            }
            when (val l = link) {
                LinkState.Disconnected -> Text("Not connected")
                LinkState.Connecting -> Text("Connecting…")
                is LinkState.Connected -> {
                    Text("Connected to ${l.info.name.ifBlank { l.info.deviceId }}")
                    Text("Firmware ${l.info.firmware}", style = MaterialTheme.typography.bodySmall)
                    OutlinedButton(onClick = { model.disconnect() }) { Text("Disconnect") }
                }
                is LinkState.Failed -> Text(l.reason, color = MaterialTheme.colorScheme.error)
            }
            pairedAddress?.let { Text("Paired node: $it", style = MaterialTheme.typography.bodySmall) }
            if (scanning && found.isEmpty()) {
                Text("Looking for nodes…", style = MaterialTheme.typography.bodySmall)
            }
            for (node in found) {
                Card(modifier = Modifier.fillMaxWidth().clickable { model.connect(node) }) {
                    Column(Modifier.padding(12.dp)) {
                        Text(node.name.ifBlank { "Unnamed node" }, style = MaterialTheme.typography.bodyLarge)
                        Text(node.address, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }

        status?.let { s ->
            Section("Status") {
                Text("Fix type ${s.fixType} · ${s.satellites} satellites · HDOP ${"%.1f".format(s.hdop)}")
                s.ppsLabel?.let { Text(it) }
                Text(
                    when (s.sta) {
                        NodeStatus.STA_CONNECTING -> "LAN connecting…"
                        NodeStatus.STA_CONNECTED -> "LAN connected" + if (s.ip.isNotBlank()) " (${s.ip})" else ""
                        else -> "LAN off"
                    },
                )
                if (s.relays.isNotEmpty()) {
                    Text("Relays: " + s.relays.mapIndexed { i, v -> "${i + 1} ${if (v == 1) "on" else "off"}" }.joinToString(", "))
                }
                Text("Inside zones: " + s.insideZoneIds.joinToString(", ").ifEmpty { "none" })
            }
        }

        if (connected) {
            Section("Sync") {
                Text(
                    when (val st = syncState) {
                        SyncState.Unknown -> "Sync state unknown"
                        SyncState.InSync -> "In sync with the node"
                        is SyncState.LocalAhead -> "${st.pending} change(s) not yet on the node"
                        is SyncState.Conflict -> "The node has revision ${st.nodeRevision}, this phone ${st.localRevision}"
                    },
                )
                val actions = listOf<Pair<String, () -> Unit>>(
                    "Refresh" to { model.refreshSync() },
                    "Push zones" to { model.push() },
                    "Pull zones" to { model.pull() },
                    "Fetch history" to { model.fetchHistory() },
                )
                for (row in actions.chunked(2)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for ((label, action) in row) {
                            OutlinedButton(onClick = action, modifier = Modifier.weight(1f)) { Text(label) }
                        }
                    }
                }
            }
        }

        when (val t = transfer) {
            TransferState.Idle -> {}
            is TransferState.Working -> Section("Transfer") {
                Text(t.step)
                ProgressBar(t.progress)
            }
            is TransferState.Done -> Section("Transfer") {
                Text(t.message)
                TextButton(onClick = { model.clearTransfer() }) { Text("Dismiss") }
            }
            is TransferState.Failed -> Section("Transfer") {
                Text(t.message, color = MaterialTheme.colorScheme.error)
                TextButton(onClick = { model.clearTransfer() }) { Text("Dismiss") }
            }
        }

        firmwareReady?.let { name ->
            Section("Firmware") {
                Text("Firmware ready: $name")
                Button(onClick = { model.pushFirmware() }, enabled = connected) { Text("Push firmware") }
            }
        }

        val c = config
        if (c != null && connected) {
            Section("Node settings") {
                OutlinedTextField(
                    value = c.bleName,
                    onValueChange = { model.updateConfigDraft(c.copy(bleName = it)) },
                    label = { Text("BLE name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                IntSliderField(
                    label = "Advertising window", value = c.bleWindowS,
                    onChange = { model.updateConfigDraft(c.copy(bleWindowS = it)) },
                    range = NodeConfig.MIN_WINDOW_S.toFloat()..NodeConfig.MAX_WINDOW_S.toFloat(),
                    lower = NodeConfig.MIN_WINDOW_S, upper = NodeConfig.MAX_WINDOW_S,
                    unit = "s",
                    hint = "How long the node advertises over Bluetooth after power-up.",
                )
                Choices(
                    "After the window", c.bleAfterWindow,
                    listOf(NodeConfig.AFTER_OFF to "Bluetooth off", NodeConfig.AFTER_PAIRED to "Paired phone only"),
                ) { model.updateConfigDraft(c.copy(bleAfterWindow = it)) }
                Choices(
                    "WiFi mode", c.wifiMode,
                    listOf(NodeConfig.WIFI_AP to "Access point", NodeConfig.WIFI_AP_STA to "Access point + LAN"),
                ) { model.updateConfigDraft(c.copy(wifiMode = it)) }
                if (c.wifiMode == NodeConfig.WIFI_AP_STA) {
                    OutlinedTextField(
                        value = c.staSsid,
                        onValueChange = { model.updateConfigDraft(c.copy(staSsid = it)) },
                        label = { Text("LAN network (SSID)") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = c.staPsk ?: "",
                        onValueChange = { model.updateConfigDraft(c.copy(staPsk = it.ifEmpty { null })) },
                        label = { Text("LAN password") },
                        placeholder = if (c.staPskSet) ({ Text("Saved on the node — leave blank to keep") }) else null,
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                SwitchRow("Hide the node's access point", c.apHidden) { model.updateConfigDraft(c.copy(apHidden = it)) }
                SwitchRow("Relays active-high", c.relayActiveHigh) { model.updateConfigDraft(c.copy(relayActiveHigh = it)) }
                Button(onClick = { model.saveConfig() }, enabled = !configSaving) {
                    Text(if (configSaving) "Saving…" else "Save")
                }
            }
        }

        if (connected) {
            Section("Relay test") {
                for (row in (1..4).chunked(2)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (ch in row) {
                            OutlinedButton(onClick = { model.testRelay(ch) }, modifier = Modifier.weight(1f)) {
                                Text("Test $ch")
                            }
                        }
                    }
                }
            }
        }

        command?.let { line ->
            Section("Last command") {
                Text(line)
                TextButton(onClick = { model.clearCommand() }) { Text("Dismiss") }
            }
        }
    }
}

@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            content()
        }
    }
}

/** One choice among [options] (value to label), as a row of chips. */
@Composable
private fun Choices(label: String, value: String, options: List<Pair<String, String>>, onChange: (String) -> Unit) {
    Text(label, style = MaterialTheme.typography.labelLarge)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for ((option, text) in options) {
            FilterChip(selected = value == option, onClick = { onChange(option) }, label = { Text(text) })
        }
    }
}
