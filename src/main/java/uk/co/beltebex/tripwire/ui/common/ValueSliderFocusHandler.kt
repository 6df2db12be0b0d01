/*
 * Adapts valueSliderFocusChanged to a focus callback, holding the focused flag, change callback,
 * value, bounds and text state fixed and passing each new focus state through.
 */
package uk.co.beltebex.tripwire.ui.common

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

/** Focus change handler of the value slider's text field. */
class ValueSliderFocusHandler(
    private val focused: MutableState<Boolean>,
    private val onValueChange: (Int) -> Unit,
    private val value: Int,
    private val min: Int,
    private val max: Int,
    private val text: MutableState<String>,
) : (FocusState) -> Unit {

    override fun invoke(state: FocusState) =
        valueSliderFocusChanged(focused, onValueChange, value, min, max, text, state)
}
