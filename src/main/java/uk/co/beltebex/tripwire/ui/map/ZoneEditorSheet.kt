/*
 * Edits one zone in a bottom sheet without holding any zone state of its own; the only remembered
 * values are the sheet and scroll state. Every control builds a modified copy of the zone and
 * hands it to onChange, and the caller passes the updated zone and its validation problems back in
 * on the next composition. ActionRow edits one ZoneAction the same way, and the sheet merges each
 * change back into the zone's action list by index. describeAction turns an action into a sentence
 * shown under its card. Saving, deleting and dismissing are left entirely to the caller's
 * callbacks.
 */
package uk.co.beltebex.tripwire.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import uk.co.beltebex.tripwire.domain.Validation
import uk.co.beltebex.tripwire.domain.Zone
import uk.co.beltebex.tripwire.domain.ZoneAction
import uk.co.beltebex.tripwire.ui.common.IconPicker
import uk.co.beltebex.tripwire.ui.common.IntSliderField
import uk.co.beltebex.tripwire.ui.common.MapIcons
import uk.co.beltebex.tripwire.ui.common.PercentSliderField
import uk.co.beltebex.tripwire.ui.common.ZoneColours

/**
 * The zone editor — one zone, edited as a whole.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ZoneEditorSheet(
    zone: Zone,
    problems: List<Validation.Problem>,
    isNew: Boolean,
    onChange: (Zone) -> Unit,
    onSave: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded opens the sheet straight to full height. A swipe-down or scrim tap
    // only calls onDismiss, never onSave, so whether pending edits are kept is the caller's
    // decision.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // The column scrolls because it grows with each action card. Padding is applied inside the
        // scroll, and navigationBarsPadding keeps the Save row clear of the system navigation bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // isNew also hides the Delete button further down, since an unsaved zone has nothing
            // to delete.
            Text(if (isNew) "New zone" else "Edit zone", style = MaterialTheme.typography.titleLarge)

            // The name is truncated rather than rejected: pasting a 40-character name stores only
            // the first 32. The field always shows zone.name, so the truncation is visible at
            // once.
            OutlinedTextField(
                value = zone.name,
                onValueChange = { onChange(zone.copy(name = it.take(32))) },
                label = { Text("Name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )

            // The slider range (25–2000 m) and the lower/upper bounds (Zone.MIN_RADIUS_M,
            // Zone.MAX_RADIUS_M) are passed separately, so the accepted range can be wider than
            // the slider travel, as the hint describes.
            IntSliderField(
                label = "Radius", value = zone.radiusM,
                onChange = { onChange(zone.copy(radiusM = it)) },
                range = 25f..2000f, lower = Zone.MIN_RADIUS_M, upper = Zone.MAX_RADIUS_M,
                unit = "m",
                hint = "Below 25 m is not offered — consumer GPS isn't accurate enough for a fence that small. Type a value for anything up to 20000 m.",
            )

            Column {
                Text("Colour", style = MaterialTheme.typography.labelLarge)
                Row(
                    modifier = Modifier.padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The second element of each palette entry is ignored here, and the hex string
                    // is stored into zone.colour exactly as the palette spells it.
                    for ((hex, _) in ZoneColours.PALETTE) {
                        Box(
                            modifier = Modifier
                                .size(34.dp)
                                .clip(CircleShape)
                                .background(ZoneColours.parse(hex))
                                .clickable { onChange(zone.copy(colour = hex)) },
                            contentAlignment = Alignment.Center,
                        ) {
                            // The comparison ignores case, so a stored "#ff8800" still marks a
                            // palette entry written "#FF8800". A colour that matches no palette
                            // entry leaves every swatch unmarked.
                            if (zone.colour.equals(hex, ignoreCase = true)) {
                                Box(
                                    Modifier
                                        .size(12.dp)
                                        .clip(CircleShape)
                                        .background(Color.White),
                                )
                            }
                        }
                    }
                }
            }

            // The tint follows zone.colour, so picking a swatch recolours the icon choices on the
            // next composition. allowNone = false means a zone always carries an icon.
            IconPicker(
                label = "Icon", options = MapIcons.ZONE, value = zone.icon,
                tint = ZoneColours.parse(zone.colour),
                allowNone = false,
                onChange = { onChange(zone.copy(icon = it)) },
            )

            // The opacity limits come from Zone rather than literals, so this control and the
            // zone's own bounds share one definition.
            PercentSliderField(
                label = "Fill opacity",
                value = zone.fillAlpha,
                onChange = { onChange(zone.copy(fillAlpha = it)) },
                min = Zone.MIN_FILL_ALPHA, max = Zone.MAX_FILL_ALPHA,
                hint = "How strongly the boundary is shaded. Lower it where you need to see the ground underneath; raise it where zones overlap.",
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the explanatory text wrap while the Switch keeps its place at
                // the right edge.
                Column(Modifier.weight(1f)) {
                    Text("Enabled", style = MaterialTheme.typography.bodyLarge)
                    Text(
                        "A disabled zone stays on the map and keeps its actions, but the node never evaluates it.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Switch(checked = zone.enabled, onCheckedChange = { onChange(zone.copy(enabled = it)) })
            }

            HorizontalDivider()
            Text("Steadiness", style = MaterialTheme.typography.titleMedium)

            // The slider stops at 120 m, while the bound Zone.MAX_HYSTERESIS_M is passed
            // separately as the upper limit.
            IntSliderField(
                label = "Exit margin", value = zone.hysteresisM,
                onChange = { onChange(zone.copy(hysteresisM = it)) },
                range = 0f..120f, lower = 0, upper = Zone.MAX_HYSTERESIS_M,
                unit = "m",
                hint = "Leaving is measured at radius + margin. Without it, parking on the edge retriggers every second as the fix wanders.",
            )
            // Same pattern as the exit margin: the slider covers 0–120 s, with Zone.MAX_DWELL_S as
            // the separate upper bound.
            IntSliderField(
                label = "Hold for", value = zone.dwellS,
                onChange = { onChange(zone.copy(dwellS = it)) },
                range = 0f..120f, lower = 0, upper = Zone.MAX_DWELL_S,
                unit = "s",
                hint = "The condition must hold this long before firing. Leave at 0 for a gate — you want the pulse on approach, not after you've stopped.",
            )

            HorizontalDivider()
            // The add button checks the action limit twice: it is disabled once the list reaches
            // Zone.MAX_ACTIONS, and onClick repeats the check before appending. A new action
            // starts as an on-entry relay action, with its other fields at ZoneAction's defaults.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("What happens", style = MaterialTheme.typography.titleMedium)
                // At most four actions per zone.
                IconButton(
                    onClick = {
                        if (zone.actions.size < Zone.MAX_ACTIONS)
                            onChange(zone.copy(actions = zone.actions + ZoneAction(ZoneAction.ON_ENTER, ZoneAction.TYPE_RELAY)))
                    },
                    enabled = zone.actions.size < Zone.MAX_ACTIONS,
                ) { Icon(Icons.Filled.Add, "Add action") }
            }
            // An empty action list is valid, so only a note is shown and saving is not prevented.
            if (zone.actions.isEmpty()) {
                Text(
                    "No actions — the node will still log crossings. That's the safe way to test a fence before wiring it to anything.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Rows are addressed by position. An edit replaces element i in a mutable copy, and a
            // delete drops index i, so deleting i = 1 from [A, B, C] sends [A, C].
            zone.actions.forEachIndexed { i, action ->
                ActionRow(
                    action = action,
                    onChange = { a -> onChange(zone.copy(actions = zone.actions.toMutableList().also { it[i] = a })) },
                    onDelete = { onChange(zone.copy(actions = zone.actions.filterIndexed { idx, _ -> idx != i })) },
                )
            }

            // Each problem is shown as "path: message" in the error colour. Save stays enabled
            // whatever this list contains.
            if (problems.isNotEmpty()) {
                Column {
                    for (p in problems)
                        Text("${p.path}: ${p.message}",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall)
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Delete appears only for existing zones.
                if (!isNew) {
                    OutlinedButton(onClick = onDelete) {
                        Text("Delete", color = MaterialTheme.colorScheme.error)
                    }
                }
                // The weight makes Save take whatever width Delete leaves, so for a new zone it
                // spans the whole row.
                Button(onClick = onSave, modifier = Modifier.weight(1f)) {
                    Text("Save to node")
                }
            }
            // Gives the last button some space above the sheet's bottom edge.
            Box(Modifier.height(12.dp))
        }
    }
}

/**
 * Shows one action as a card of trigger, channel and mode chips, plus a pulse length when the mode
 * is pulse. Every control reports a copy of the action with one field changed, and the sheet
 * writes that copy back at the row's index.
 */
@Composable
private fun ActionRow(action: ZoneAction, onChange: (ZoneAction) -> Unit, onDelete: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.shapes.medium)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Any trigger other than ON_ENTER is labelled "On exit", so the labels assume
                // TRIGGERS holds exactly those two meanings.
                for (on in ZoneAction.TRIGGERS)
                    FilterChip(
                        selected = action.on == on,
                        onClick = { onChange(action.copy(on = on)) },
                        label = { Text(if (on == ZoneAction.ON_ENTER) "On entry" else "On exit") },
                    )
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Filled.Delete, "Remove action")
            }
        }

        Text("Relay channel", style = MaterialTheme.typography.labelMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per channel, from MIN_CHANNEL to MAX_CHANNEL inclusive. Only the chip equal
            // to action.channel is selected.
            for (ch in ZoneAction.MIN_CHANNEL..ZoneAction.MAX_CHANNEL)
                FilterChip(
                    selected = action.channel == ch,
                    onClick = { onChange(action.copy(channel = ch)) },
                    label = { Text(ch.toString()) },
                )
        }

        Text("Mode", style = MaterialTheme.typography.labelMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Mode chips are labelled with the mode string itself, with only its first letter
            // upper-cased.
            for (mode in ZoneAction.MODES)
                FilterChip(
                    selected = action.mode == mode,
                    onClick = { onChange(action.copy(mode = mode)) },
                    label = { Text(mode.replaceFirstChar { it.uppercase() }) },
                )
        }

        // The pulse length is shown only in pulse mode. Switching to another mode uses copy(mode =
        // …), so durationMs is kept and reappears if pulse is chosen again.
        if (action.mode == ZoneAction.MODE_PULSE) {
            IntSliderField(
                label = "Pulse length", value = action.durationMs,
                onChange = { onChange(action.copy(durationMs = it)) },
                range = 50f..5000f, lower = ZoneAction.MIN_DURATION_MS, upper = ZoneAction.MAX_DURATION_MS,
                unit = "ms",
                hint = "Closes the contact then releases — the gate-opener primitive.",
            )
        }

        AssistChip(
            onClick = {},
            label = { Text("Preview") },
            enabled = false,
        )
        // The description is rebuilt on every recomposition, so it follows each chip or slider
        // change immediately.
        Text(
            describeAction(action),
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.Medium,
        )
    }
}

/** Plain-language restatement of an action. */
private fun describeAction(a: ZoneAction): String {
    // Any trigger that is not ON_ENTER reads as "Leaving".
    val whenText = if (a.on == ZoneAction.ON_ENTER) "Entering" else "Leaving"
    // Any mode other than on, off or pulse falls through to "toggles". For example, an on-entry
    // pulse action on channel 2 with durationMs 500 gives "Entering this zone pulses relay 2 for
    // 500 ms."
    val doText = when (a.mode) {
        ZoneAction.MODE_ON -> "switches relay ${a.channel} on"
        ZoneAction.MODE_OFF -> "switches relay ${a.channel} off"
        ZoneAction.MODE_PULSE -> "pulses relay ${a.channel} for ${a.durationMs} ms"
        else -> "toggles relay ${a.channel}"
    }
    return "$whenText this zone $doText."
}
