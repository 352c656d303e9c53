/*
 * Shows the soft keyboard when the passcode field gains focus and hides it when focus leaves.
 */
package calrimex.presentation.dialogs

import android.view.View

class KeyboardFocusListener(viewHolder: RDConnectionDialog.ViewHolder, private val dialog: RDConnectionDialog) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        if (hasFocus) dialog.showKeyboard(view) else dialog.hideKeyboard(view)
    }
}
