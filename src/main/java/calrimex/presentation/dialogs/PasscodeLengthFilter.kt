/*
 * Caps the passcode at the length given as max. An edit that would pass the cap is rejected whole,
 * not truncated, and the six-digit error is shown; an edit that fits clears the error.
 */
package calrimex.presentation.dialogs

import android.text.InputFilter
import android.text.Spanned
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import calrimex.R

class PasscodeLengthFilter(
    minLength: Int, max: Int,
    private val errorLayout: TextInputLayout,
    private val clearLayout: TextInputLayout,
    text: EditText,
    viewHolder: RDConnectionDialog.ViewHolder,
    private val dialog: RDConnectionDialog
) : InputFilter.LengthFilter(max) {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence {
        val sourceText = super.filter(source, start, end, dest, dstart, dend)
        // LengthFilter returns null when the edit fits. For example, pasting 1234567 into an empty
        // field yields 123456 from super, and that result is discarded here so nothing is
        // inserted.
        if (sourceText != null) {
            errorLayout.error = dialog.getString(R.string.passcode_must_contains_6_digits)
            return ""
        } else {
            clearLayout.error = ""
        }

        return source
    }
}
