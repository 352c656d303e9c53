/*
 * Asks for the viewport access password in a dialog that back presses and outside touches cannot
 * cancel, and hands the entry to ViewportPasswordDialogPresenter. onCreate builds the presenter
 * with viewCallback, through which the presenter drives progress, errors, keyboard and closing.
 * onCreateDialog then builds the view and AlertDialog through ViewHolder and wires the listeners.
 * onStart and onStop bracket the visible period, saving and restoring the back-pressed mode and
 * telling the presenter it is shown or hidden.
 */
package calrimex.presentation.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.View
import com.google.android.material.textfield.TextInputLayout
import calrimex.R
import calrimex.presentation.activities.BaseActivity
import calrimex.presentation.presenters.ViewportPasswordDialogPresenter
import calrimex.util.logger.DLoggerWrapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Dialog asking for the viewport access password
 */
class ViewportPasswordDialog : BaseDialogFragment(), DLoggerWrapper {

    override val isHashCodePrint: Boolean = true

    /**
     * Captured in onStart and restored in onStop; null until the first onStart.
     */
    private var backPressedMode: BaseActivity.BackPressedMode? = null

    private lateinit var presenter: ViewportPasswordDialogPresenter
    /**
     * Set in onCreateDialog; the callback's hideKeyboard and setError read it, so they must not
     * run before the dialog is created.
     */
    private lateinit var viewHolder: ViewHolder

    private val viewCallback = object : ViewportPasswordDialogPresenter.View {
        override val context: Context get() = this@ViewportPasswordDialog.context ?: requireContext()

        override fun getString(id: Int, vararg value: Any): String = this@ViewportPasswordDialog.getString(id, *value)

        override fun showProgressBar() = this@ViewportPasswordDialog.showProgressBar()

        override fun hideProgressBar() = this@ViewportPasswordDialog.hideProgressBar()

        // Dismisses whether or not isSuccessful is true.
        override fun close(isSuccessful: Boolean) = this@ViewportPasswordDialog.dismiss()

        override fun hideKeyboard() = this@ViewportPasswordDialog.hideKeyboard(viewHolder.inputLayout)

        override fun setError(message: String) {
            // Posted to the main dispatcher so the presenter may call from any thread; the error
            // therefore appears slightly later, not before this returns.
            GlobalScope.launch(Dispatchers.Main) {
                viewHolder.inputLayout.error = message
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here, before onCreateDialog, because the button and cancel listeners built there
        // call into it.
        presenter = ViewportPasswordDialogPresenter(calrimexManager.viewportManager, viewCallback)
        //Make this dialog non cancelable
        isCancelable = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val content = View.inflate(requireContext(), R.layout.fragment_add, null)
        val holder = ViewHolder(content)
        holder.inputLayout.hint = getString(R.string.viewport_access_password)
        holder.inputLayout.editText?.apply {
            onFocusChangeListener = FocusListener(holder, this@ViewportPasswordDialog)
            setOnClickListener(ErrorClearListener(holder, this@ViewportPasswordDialog))
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            transformationMethod = PasswordTransformationMethod()
        }
        val dialog = holder.dialog
        dialog.setCanceledOnTouchOutside(false)
        // getButton returns the button only once the dialog is shown, and replacing its listener
        // here keeps a click from auto-dismissing, so the dialog stays open until the presenter
        // calls close.
        dialog.setOnShowListener {
            val posButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            // An empty field starts with the button disabled.
            posButton.isEnabled = holder.inputLayout.editText?.length() != 0
            posButton.setOnClickListener {
                presenter.onClickConnectionButton(holder.inputLayout.editText?.text.toString())
            }
            holder.inputLayout.editText?.let { editText ->
                editText.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        // Any edit clears the error; typing one character gives length 1, so the
                        // field turns opaque and OK enables, while deleting the last gives 0,
                        // dimming to 0.7 and disabling OK.
                        holder.inputLayout.error = ""
                        if ((editText.text?.length ?: 0) > 0) {
                            editText.alpha = 1f
                            posButton.isEnabled = true
                        } else {
                            editText.alpha = 0.7f
                            posButton.isEnabled = false
                        }
                    }

                    override fun afterTextChanged(s: Editable?) {}

                })
            }
        }

        viewHolder = holder
        return viewHolder.dialog
    }

    override fun onStart() {
        super.onStart()
        backPressedMode = getBackPressedMode()
        presenter.viewShown()
    }

    override fun onStop() {
        super.onStop()
        // If no mode was captured, INTERCEPT is used.
        setBackPressedMode(backPressedMode ?: BaseActivity.BackPressedMode.INTERCEPT)
        presenter.viewHidden()
    }

    inner class ViewHolder(rootView: View) {
        /**
         * Throws if the inflated layout lacks password_input_layout.
         */
        val inputLayout = rootView.findViewById<TextInputLayout>(R.id.password_input_layout)!!
        /**
         * Built as soon as the holder is constructed, so the fragment must already be attached for
         * requireContext.
         */
        val dialog =
            AlertDialog.Builder(requireContext())
                .setView(rootView)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, NoOpClickListener)
                .setNegativeButton(
                    R.string.disconnect
                ) { _, _ ->
                    dismiss()
                    // Disconnect dismisses first, then notifies the presenter, the same call a
                    // cancel makes.
                    presenter.onCancel()
                }
                .setOnCancelListener {
                    presenter.onCancel()
                }
                .create()
    }

    /**
     * Does nothing, leaving the positive button's behaviour to the listener set on show.
     */
    private object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, i: Int) {}
    }
}
