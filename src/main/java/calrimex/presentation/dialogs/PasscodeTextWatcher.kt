/*
 * Enables Connect at full opacity once the passcode reaches PASS_CODE_MAX_LENGTH characters. Below
 * that length it disables the button at 70% opacity and clears the field's error; only
 * onTextChanged acts.
 */
package calrimex.presentation.dialogs

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button

class PasscodeTextWatcher(private val button: Button, private val listener: PasscodeShowListener) : TextWatcher {
    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        listener.viewHolder.passwordInputLayout.editText?.let { editText ->
            val text = editText.text ?: return
            // The check reads the field's current text rather than sequence. For example, at 5
            // characters the button stays disabled, and typing the sixth enables it.
            if (text.length >= RDConnectionDialog.PASS_CODE_MAX_LENGTH) {
                button.isEnabled = true
                button.alpha = 1f
            } else {
                listener.viewHolder.passwordInputLayout.error = ""
                button.isEnabled = false
                button.alpha = .7f
            }
        }
    }

    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun afterTextChanged(editable: Editable?) {}
}
