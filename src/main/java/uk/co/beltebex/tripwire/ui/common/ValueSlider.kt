package uk.co.beltebex.tripwire.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

@Composable
fun IntSliderField(
    label: String,
    value: Int,
    onValue: (Int) -> Unit,
    sliderRange: ClosedFloatingPointRange<Float>,
    min: Int,
    max: Int,
    suffix: String,
    supportingText: String? = null,
) {
    val focusManager = LocalFocusManager.current
    var focused by remember { mutableStateOf(false) }
    // Re-seeded from value whenever the value or the focus state changes.
    var text by remember(value, focused) { mutableStateOf(value.toString()) }

    fun commit() {
        val parsed = text.filter { it.isDigit() }.toIntOrNull()
        onValue((parsed ?: value).coerceIn(min, max))
    }

    Column {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(label, style = MaterialTheme.typography.labelLarge)
            OutlinedTextField(
                value = text,
                onValueChange = { text = it.filter(Char::isDigit).take(6) },
                modifier = Modifier
                    .width(132.dp)
                    .onFocusChanged {
                        if (focused && !it.isFocused) commit()
                        focused = it.isFocused
                    },
                singleLine = true,
                suffix = { Text(suffix, style = MaterialTheme.typography.bodySmall) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = {
                    commit()
                    focusManager.clearFocus()
                }),
                textStyle = MaterialTheme.typography.bodyMedium,
            )
        }
        Slider(
            value = value.toFloat().coerceIn(sliderRange.start, sliderRange.endInclusive),
            onValueChange = { onValue(it.roundToInt().coerceIn(min, max)) },
            valueRange = sliderRange,
        )
        supportingText?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
fun PercentSliderField(
    label: String,
    value: Float,
    onValue: (Float) -> Unit,
    min: Float,
    max: Float,
    supportingText: String? = null,
) {
    IntSliderField(
        label = label,
        value = (value * 100f).roundToInt(),
        onValue = { onValue((it / 100f).coerceIn(min, max)) },
        sliderRange = (min * 100f)..(max * 100f),
        min = (min * 100f).roundToInt(),
        max = (max * 100f).roundToInt(),
        suffix = "%",
        supportingText = supportingText,
    )
}
