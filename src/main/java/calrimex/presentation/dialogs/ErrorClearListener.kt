/*
 * Clears the input layout's error message when the attached view is clicked.
 */
package calrimex.presentation.dialogs

import android.view.View

class ErrorClearListener(val holder: ViewportPasswordDialog.ViewHolder, dialog: ViewportPasswordDialog) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        holder.inputLayout.error = ""
    }

}
