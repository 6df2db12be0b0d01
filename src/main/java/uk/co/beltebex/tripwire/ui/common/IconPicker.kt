package uk.co.beltebex.tripwire.ui.common

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * A labelled row of marker glyphs to choose from; [allowNone] adds a "None" choice, reported as "".
 */
@Composable
fun IconPicker(
    label: String,
    options: List<MapIcon>,
    value: String,
    tint: Color,
    allowNone: Boolean,
    onChange: (String) -> Unit,
) {
    Column {
        Text(label, style = MaterialTheme.typography.labelLarge)
        Row(
            modifier = Modifier.padding(top = 6.dp).horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (allowNone) {
                FilterChip(selected = value.isEmpty(), onClick = { onChange("") }, label = { Text("None") })
            }
            for (icon in options) {
                FilterChip(
                    selected = icon.key == value,
                    onClick = { onChange(icon.key) },
                    label = { Text(icon.label) },
                    leadingIcon = {
                        Icon(painterResource(icon.res), contentDescription = null, tint = tint, modifier = Modifier.size(18.dp))
                    },
                )
            }
        }
    }
}
