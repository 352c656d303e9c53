/*
 * Wires the dialog's buttons once it is shown, because AlertDialog creates them only then. The
 * positive button gets PasscodeClickListener, which replaces the builder's handler so a tap no
 * longer dismisses the dialog. PasscodeTextWatcher toggles that button as the passcode is typed,
 * and both read viewHolder and dialog through this listener.
 */
package calrimex.presentation.dialogs

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import calrimex.R

class PasscodeShowListener(
    private val alertDialog: AlertDialog,
    val viewHolder: RDConnectionDialog.ViewHolder,
    val dialog: RDConnectionDialog
) : DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface?) {
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).apply {
            setOnClickListener(PasscodeClickListener(this, this@PasscodeShowListener))
        }

        with(viewHolder.passwordInputLayout.editText) {
            this?.addTextChangedListener(PasscodeTextWatcher(alertDialog.getButton(AlertDialog.BUTTON_POSITIVE), this@PasscodeShowListener))
        }

        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(alertDialog.context, R.color.grey))
    }
}
