/*
 * Shows a labelled integer slider with a digits-only text field, plus a percent variant that
 * scales a fraction by 100 onto it. Slider drags report each rounded, clamped position at once.
 * Typed text is reported only when the field loses focus or Done is pressed, both through
 * commitValue. The caller owns the value, and the composable keeps only draft text and a focus
 * flag.
 */
package uk.co.beltebex.tripwire.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/** A labelled slider over [range] with a text field that takes any value from [lower] to [upper]. */
@Composable
fun IntSliderField(
    label: String,
    value: Int,
    onChange: (Int) -> Unit,
    range: ClosedFloatingPointRange<Float>,
    lower: Int,
    upper: Int,
    unit: String,
    hint: String? = null,
) {
    val focusManager = LocalFocusManager.current
    // Tracks whether the field held focus, so that only a focused-to-unfocused change commits.
    var focused by remember { mutableStateOf(false) }
    // Re-seeded from value whenever the value or the focus state changes.
    var text by remember(value, focused) { mutableStateOf(value.toString()) }

    // Captures the current text and value at each recomposition, so a commit always uses the
    // latest draft.
    fun commit() = commitValue(text, value, lower, upper, onChange)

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
                        // Commits before focused flips, while text still holds the typed draft.
                        // The focus change then re-seeds text from value on recomposition, which
                        // drops any draft.
                        if (focused && !it.isFocused) commit()
                        focused = it.isFocused
                    },
                singleLine = true,
                suffix = { Text(unit, style = MaterialTheme.typography.bodySmall) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = {
                    commit()
                    focusManager.clearFocus()
                }),
                textStyle = MaterialTheme.typography.bodyMedium,
            )
        }
        // The displayed position is clamped into range, so an out-of-range value pins the thumb to
        // an end. Each drag position is rounded and clamped to lower..upper, so 12.6 reports 13.
        Slider(
            value = value.toFloat().coerceIn(range.start, range.endInclusive),
            onValueChange = { onChange(it.roundToInt().coerceIn(lower, upper)) },
            valueRange = range,
        )
        hint?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
fun PercentSliderField(
    label: String,
    value: Float,
    onChange: (Float) -> Unit,
    min: Float,
    max: Float,
    hint: String? = null,
) {
    // Maps the fraction to whole percent, so 0.42 shows as 42. With min 0.05 and max 0.9, the
    // slider spans 5..90, and a reported 42 returns as 0.42, clamped to min..max.
    IntSliderField(
        label = label,
        value = (value * 100f).roundToInt(),
        onChange = { onChange((it / 100f).coerceIn(min, max)) },
        range = (min * 100f)..(max * 100f),
        lower = (min * 100f).roundToInt(),
        upper = (max * 100f).roundToInt(),
        unit = "%",
        hint = hint,
    )
}

/** Parses the typed text and commits it, clamped to [min]..[max]; unparsable text keeps [value]. */
private fun commitValue(text: String, value: Int, min: Int, max: Int, onValueChange: (Int) -> Unit) {
    // Non-digits are stripped again, and empty text gives null, so that case re-commits the
    // current value.
    val parsed = text.filter { it.isDigit() }.toIntOrNull()
    // Out-of-range input is clamped, not rejected: with max 500, typing 900 commits 500.
    onValueChange((parsed ?: value).coerceIn(min, max))
}

/** Done on the keyboard: commit the typed value and leave the field. */
fun valueSliderKeyboardAction(
    focusManager: FocusManager,
    onValueChange: (Int) -> Unit,
    value: Int,
    min: Int,
    max: Int,
    text: MutableState<String>,
    scope: KeyboardActionScope,
) {
    // Same steps as the composable's Done action, but reading the draft from a MutableState
    // holder.
    commitValue(text.value, value, min, max, onValueChange)
    focusManager.clearFocus()
}

/** Leaving the field commits the typed value. */
fun valueSliderFocusChanged(
    focused: MutableState<Boolean>,
    onValueChange: (Int) -> Unit,
    value: Int,
    min: Int,
    max: Int,
    text: MutableState<String>,
    state: FocusState,
) {
    // Same rule as the composable's focus handler: commit only when focus is lost, then record the
    // new focus state.
    if (focused.value && !state.isFocused) commitValue(text.value, value, min, max, onValueChange)
    focused.value = state.isFocused
}
