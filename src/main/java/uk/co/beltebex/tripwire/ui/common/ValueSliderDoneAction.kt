/*
 * Adapts valueSliderKeyboardAction to a keyboard-action callback: the focus manager, change
 * callback, value, bounds and text state are fixed at construction and passed along with each
 * action scope.
 */
package uk.co.beltebex.tripwire.ui.common

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

/** Keyboard action handler of the value slider's text field. */
class ValueSliderDoneAction(
    private val focusManager: FocusManager,
    private val onValueChange: (Int) -> Unit,
    private val value: Int,
    private val min: Int,
    private val max: Int,
    private val text: MutableState<String>,
) : (KeyboardActionScope) -> Unit {

    override fun invoke(scope: KeyboardActionScope) =
        valueSliderKeyboardAction(focusManager, onValueChange, value, min, max, text, scope)
}
