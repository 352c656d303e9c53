/*
 * Shows the keyboard when the attached view gains focus and hides it on focus loss, through the
 * owning dialog.
 */
package calrimex.presentation.dialogs

import android.view.View

class FocusListener(holder: ViewportPasswordDialog.ViewHolder, val dialog: ViewportPasswordDialog) :
    View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (hasFocus) {
            dialog.showKeyboard(v)
        } else {
            dialog.hideKeyboard(v)
        }
    }
}
