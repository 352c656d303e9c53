/*
 * Sends the typed passcode to the presenter when Connect is tapped, then disables the button so
 * further taps do nothing until the text watcher enables it again.
 */
package calrimex.presentation.dialogs

import android.view.View
import android.widget.Button

class PasscodeClickListener(private val button: Button, private val listener: PasscodeShowListener) : View.OnClickListener {
    override fun onClick(view: View?) {
        listener.dialog.presenter.onClickConnectionButton(listener.viewHolder.passwordInputLayout.editText?.text.toString())
        button.isEnabled = false
    }
}
