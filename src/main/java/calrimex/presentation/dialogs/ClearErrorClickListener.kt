/*
 * Tapping the passcode field clears any error text shown under its input layout.
 */
package calrimex.presentation.dialogs

import android.view.View

class ClearErrorClickListener(private val viewHolder: RDConnectionDialog.ViewHolder, rdConnectionDialog: RDConnectionDialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        viewHolder.passwordInputLayout.error = ""
    }
}
