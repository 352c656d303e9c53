/*
 * Runs a dialog that collects a verification code of up to six characters and passes it to
 * TFADialogPresenter, which drives the UI back through the anonymous presenterView adapter. The
 * presenter is built in onCreate and the views are bound in onCreateView, so both exist before
 * onStart. The click and editor-action listeners forward user actions to the presenter. onStart,
 * onStop and onCancel report the dialog's lifecycle to it.
 */
package calrimex.presentation.dialogs

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputFilter
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText

import com.google.android.material.textfield.TextInputLayout

import calrimex.R
import calrimex.presentation.presenters.TFADialogPresenter
import calrimex.util.inputFiltersOf

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TwoFactorAuthDialog : BaseDialogFragment() {

    /**
     * Assigned in onCreateView, so presenter callbacks that touch views (hideKeyboard,
     * setErrorInPasswordLayout) must not run before then.
     */
    private lateinit var viewHolder: ViewHolder
    /**
     * Assigned in onCreate, before any listener or lifecycle callback that uses it.
     */
    private lateinit var presenter: TFADialogPresenter

    /**
     * Bridges presenter calls to this fragment, its base activity and uiRouter. The context getter
     * falls back to requireContext(), which throws once the dialog is detached.
     */
    private val presenterView: TFADialogPresenter.View = object : TFADialogPresenter.View {
        override val context: Context
            get() = this@TwoFactorAuthDialog.context ?: requireContext()

        override fun dismiss() {
            this@TwoFactorAuthDialog.dismiss()
        }

        override fun getString(id: Int, vararg value: Any): String {
            return context.getString(id, *value)
        }

        override fun hideKeyboard() {
            getBaseActivity().hideKeyboard(viewHolder.codeInput)
        }

        override fun hideProgressBar() {
            this@TwoFactorAuthDialog.hideProgressBar()
        }

        override fun openMainFragment() {
            // Dismisses this dialog before routing, so the main fragment is not shown beneath it.
            dismiss()
            uiRouter.showMainFragment()
        }

        override fun setErrorInPasswordLayout(errorMessage: String) {
            // Posts the error to the main dispatcher, so the presenter may call this from a
            // background thread. The other callbacks do not switch threads.
            GlobalScope.launch(Dispatchers.Main) {
                viewHolder.codeInputLayout.error = errorMessage
            }
        }

        override fun showAlertDialog(message: String) {
            getBaseActivity().showAlertDialogNonCancellable(message, {}, null, null, null, true)
        }

        override fun showProgressBar() {
            this@TwoFactorAuthDialog.showProgressBar()
        }

        override fun showRecoveryPage() {
            uiRouter.showRecoveryWebPage()
        }

        override fun showSnackBar(message: String) {
            getBaseActivity().showLongSnackbar(message)
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        presenter.onCancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        presenter = TFADialogPresenter(calrimexManager.sessionManager,
            calrimexManager.profileManager,
            calrimexManager.applicationCloseObservable,
            presenterView)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = layoutInflater.inflate(R.layout.fragment_verify, container, false)

        viewHolder = ViewHolder(rootView)

        viewHolder.lostDeviceView.setOnClickListener { presenter.onClickLostDevice() }
        // Reads the field's text at click time, so the Done action below submits whatever is
        // currently typed.
        viewHolder.verifyButton.setOnClickListener { presenter.onClickLogin(viewHolder.codeInput.text.toString()) }

        // Makes the counter show the same limit of 6 that the length filter enforces.
        viewHolder.codeInputLayout.counterMaxLength = 6
        viewHolder.codeInput.filters = inputFiltersOf(object : InputFilter.LengthFilter(6) {
            override fun filter(source: CharSequence,
                                start: Int,
                                end: Int,
                                dest: Spanned,
                                dstart: Int,
                                dend: Int): CharSequence {
                // LengthFilter returns null when the edit fits in 6 characters and returns
                // truncated text otherwise. With "12345" entered, pasting "67" gives a non-null
                // result, so the paste is rejected entirely and the error appears instead of a
                // partial insert.
                val result = super.filter(source, start, end, dest, dstart, dend)

                if (result != null) {
                    viewHolder.codeInputLayout.error = requireContext().getString(R.string.code_must_contains_6_digits)
                    return ""
                }

                return source
            }
        })

        // Done on the keyboard triggers the same path as tapping verify. Returning false still
        // lets the default editor-action handling run.
        viewHolder.codeInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                viewHolder.verifyButton.callOnClick()
            }

            return@setOnEditorActionListener false
        }

        // Called after the views are built. Its return value is ignored in favour of the holder's
        // root.
        super.onCreateView(inflater, container, savedInstanceState)

        return viewHolder.rootView
    }

    override fun onStart() {
        super.onStart()

        // Paired with viewHidden in onStop, so the presenter knows when the dialog is visible.
        presenter.viewShown()
    }

    override fun onStop() {
        super.onStop()

        presenter.viewHidden()
    }

    /**
     * Looks up each view once. Every id must exist in fragment_verify, otherwise the non-null
     * properties throw during construction.
     */
    class ViewHolder(val rootView: View) {
        val codeInput: AppCompatEditText = rootView.findViewById(R.id.code_input)
        val codeInputLayout: TextInputLayout = rootView.findViewById(R.id.code_input_layout)
        val verifyButton: Button = rootView.findViewById(R.id.button_verify_and_login)
        val lostDeviceView: TextView = rootView.findViewById(R.id.textview_lost_device)
    }


}
