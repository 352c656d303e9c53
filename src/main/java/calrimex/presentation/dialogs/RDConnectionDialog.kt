/*
 * Dialog fragment that asks for a six-character passcode and passes it to RDConnectionPresenter.
 * onCreate builds the presenter around DialogPresenterView, and onCreateDialog builds the
 * AlertDialog and attaches the filter and listeners. The show listener then wires the buttons, and
 * onStart and onStop report visibility to the presenter.
 */
package calrimex.presentation.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import calrimex.R
import calrimex.presentation.presenters.RDConnectionPresenter
import calrimex.util.inputFiltersOf
import calrimex.util.logger.DLoggerWrapper

class RDConnectionDialog : BaseDialogFragment(), DLoggerWrapper {
    companion object {
        /**
         * This one length serves as the counter maximum, the filter limit and the threshold for
         * enabling Connect.
         */
        const val PASS_CODE_MAX_LENGTH = 6
    }

    private val presenterView = DialogPresenterView(this)

    lateinit var presenter: RDConnectionPresenter
    /**
     * This is assigned only at the end of onCreateDialog, so any earlier access, including through
     * presenterView, throws UninitializedPropertyAccessException.
     */
    lateinit var viewHolder: ViewHolder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.presenter = RDConnectionPresenter(
            viewportManager = calrimexManager.viewportManager,
            firebaseManager = calrimexManager.firebaseManager,
            sessionManager = calrimexManager.sessionManager,
            view = presenterView
        )
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val rootView = View.inflate(requireContext(), R.layout.fragment_add, null)
        val viewHolder = ViewHolder(rootView)

        val passwordInputLayout = viewHolder.passwordInputLayout

        with(passwordInputLayout) {
            hint = getString(R.string.six_digit_passcode)
            counterMaxLength = PASS_CODE_MAX_LENGTH
        }

        passwordInputLayout.editText?.apply {
            setOnClickListener(ClearErrorClickListener(viewHolder, this@RDConnectionDialog))
            onFocusChangeListener = KeyboardFocusListener(viewHolder, this@RDConnectionDialog)
            filters = inputFiltersOf(
                PasscodeLengthFilter(
                    minLength = PASS_CODE_MAX_LENGTH,
                    max = PASS_CODE_MAX_LENGTH,
                    errorLayout = viewHolder.passwordInputLayout,
                    clearLayout = viewHolder.passwordInputLayout,
                    text = this,
                    viewHolder = viewHolder,
                    dialog = this@RDConnectionDialog
                )
            )
        }

        with(viewHolder.alertDialog) {
            // Button wiring waits for the show callback because AlertDialog creates its buttons
            // only when shown.
            setOnShowListener(PasscodeShowListener(this, viewHolder, this@RDConnectionDialog))
        }

        this.viewHolder = viewHolder
        return viewHolder.alertDialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * super.onStart shows the dialog, which creates its buttons, so getButton below returns a
     * button. Each start also reports the view as visible to the presenter.
     */
    override fun onStart() {
        super.onStart()
        presenter.viewShown()
        // Connect is disabled until six characters are entered, as PasscodeTextWatcher keeps it.
        viewHolder.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled =
            (viewHolder.passwordInputLayout.editText?.length() ?: 0) >= PASS_CODE_MAX_LENGTH
    }

    override fun onStop() {
        super.onStop()
        presenter.viewHidden()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * This class is inner so it can call requireContext and reach presenter. Constructing it
     * builds the AlertDialog, so it must run while the fragment is attached.
     */
    inner class ViewHolder(rootView: View) {
        val passwordInputLayout: TextInputLayout = rootView.findViewById(R.id.password_input_layout)
        /**
         * The positive handler does nothing and is later replaced in PasscodeShowListener, while
         * Cancel notifies the presenter before dismissing.
         */
        val alertDialog: AlertDialog = AlertDialog.Builder(requireContext())
            .setView(rootView)
            .setTitle(R.string.add_new_client)
            .setPositiveButton(R.string.connect, EmptyClickListener)
            .setNegativeButton(R.string.cancel, object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                    presenter.onClickCancelButton()
                    dialogInterface?.dismiss()
                }
            })
            .create()
    }
}
