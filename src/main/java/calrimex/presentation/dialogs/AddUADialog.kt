/*
 * Shows a dialog that collects a six-digit passcode and passes it to an AddUADialogPresenter,
 * which reports back through a view callback. onCreate builds the presenter before onCreateDialog
 * builds the ViewHolder, whose button handlers call that presenter. The ViewHolder creates the
 * AlertDialog, and onCreateDialog then sets up the passcode field's hint, counter and length
 * filter. onStart disables the positive button and calls viewShown. onStop calls viewHidden. While
 * the dialog is shown, a text watcher enables the button only when six characters are present.
 */
package calrimex.presentation.dialogs

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.google.android.material.textfield.TextInputLayout
import calrimex.R
import calrimex.presentation.activities.BaseActivity
import calrimex.presentation.activities.IActivityEnabledListener
import calrimex.presentation.presenters.AddUADialogPresenter
import calrimex.util.inputFiltersOf
import calrimex.util.logger.DLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AddUADialog : BaseDialogFragment() {

    private lateinit var viewHolder: ViewHolder

    // Presenter
    private lateinit var presenter: AddUADialogPresenter

    /**
     * The presenter's route back to the UI. showAlertDialog and showError switch to the main
     * thread themselves, so those two can be called from any thread; the other methods act on the
     * caller's thread.
     */
    private val viewCallback: AddUADialogPresenter.View = object : AddUADialogPresenter.View {

        override fun showSnackBar(message: String) {
            getBaseActivity().showLongSnackbar(message)
        }

        override fun showAlertDialog(message: String) {
            GlobalScope.launch(Dispatchers.Main) {
                getAvailableActivity(object : IActivityEnabledListener {
                    override fun onActivityEnabled(activity: FragmentActivity) {
                        // The alert appears only when the available activity is a BaseActivity;
                        // otherwise the message is dropped.
                        if (activity is BaseActivity) {
                            activity.showAlertDialog(message)
                        }
                    }
                })
            }
        }

        override fun hideProgressBar() {
            this@AddUADialog.hideProgressBar()
        }

        override fun showProgressBar() {
            this@AddUADialog.showProgressBar()
        }

        override fun showError(error: String) {
            // Every error is shown under the passcode field, whatever caused it.
            GlobalScope.launch(Dispatchers.Main) { viewHolder.passwordLayout.error = error }
        }

        // requireContext throws if the fragment is not attached, so the presenter should use this
        // only while the dialog is alive.
        override val context get() = this@AddUADialog.requireContext()

        override fun getString(id: Int, vararg value: Any) = context.getString(id, *value)

        override fun close() {
            // The keyboard is hidden through passwordLayout before dismissing, while that view is
            // still attached.
            hideKeyboard()
            this@AddUADialog.dismiss()
        }

        override fun hideKeyboard() = this@AddUADialog.hideKeyboard(viewHolder.passwordLayout)

    }

    //dialog for adding new client
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val tag = loggerTag
        if (isDebugEnabled) {
            DLogger.d("$tag internal method -> onCreateDialog")
        }
        val rootView: View = View.inflate(requireContext(), R.layout.fragment_add, null)
        viewHolder = ViewHolder(rootView)

        //restrict user  input not to be more than 6 digits
        val passwordLayout = viewHolder.passwordLayout
        passwordLayout.hint = getString(R.string.six_digit_passcode)
        passwordLayout.counterMaxLength = PASS_CODE_MAX_LENGTH
        passwordLayout.editText?.run {
            onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) showKeyboard(v) else hideKeyboard(v)
            }
            // LengthFilter.filter returns null when an edit fits within six characters and the
            // truncated text otherwise. Here any overflowing edit is rejected whole and an error
            // is shown. For example, with "12345" in the field, pasting "67" makes super return
            // "6", so "" is returned and nothing is inserted. Typing "6" makes super return null,
            // so the error is cleared and "6" is kept.
            filters = inputFiltersOf(object : InputFilter.LengthFilter(PASS_CODE_MAX_LENGTH) {
                override fun filter(
                    source: CharSequence,
                    start: Int,
                    end: Int,
                    dest: Spanned,
                    dstart: Int,
                    dend: Int
                ): CharSequence {
                    super.filter(source, start, end, dest, dstart, dend)?.let {
                        passwordLayout.error = getString(R.string.passcode_must_contains_6_digits)
                        return ""
                    } ?: run { passwordLayout.error = "" }
                    return source
                }
            },)
        }

        // The dialog built by the ViewHolder is the fragment's UI; onCreateView only defers to the
        // superclass.
        return viewHolder.alertDialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val tag = loggerTag
        if (isDebugEnabled) {
            DLogger.d("$tag internal method -> onCreateView")
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * The positive button stays disabled until a full passcode has been entered;
     * its click handling is set up when the dialog is shown
     */
    override fun onStart() {
        val tag = loggerTag
        if (isDebugEnabled) {
            DLogger.d("$tag internal method -> onStart")
        }
        super.onStart()
        // This must follow super.onStart, which shows the dialog; the button only exists after
        // that. Every restart disables it again until the text next changes.
        val positiveButton: Button = viewHolder.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        positiveButton.isEnabled = false

        presenter.viewShown()
    }

    override fun onStop() {
        val tag = loggerTag
        if (isDebugEnabled) {
            DLogger.d("$tag internal method -> onStop")
        }
        super.onStop()
        presenter.viewHidden()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val tag = loggerTag
        if (isDebugEnabled) {
            DLogger.d("$tag internal method -> onCreate")
        }
        super.onCreate(savedInstanceState)
        // The presenter is created here because onCreate runs before onCreateDialog, where the
        // ViewHolder's button handlers capture it.
        presenter = AddUADialogPresenter(
            calrimexManager.dataManager,
            calrimexManager.firebaseManager,
            calrimexManager.sessionManager,
            viewCallback
        )
    }


    // Internal Classes
    internal inner class ViewHolder(rootView: View) {
        /**
         * This is an inner class so it can reach requireContext and the fragment's presenter.
         */
        val passwordLayout: TextInputLayout = rootView.findViewById(R.id.password_input_layout)
        val alertDialog: AlertDialog = AlertDialog.Builder(requireContext())
            .setView(rootView)
            .setTitle(R.string.add_new_computer)
            .setPositiveButton(R.string.add) { _, _ -> }
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                presenter.onClickCancelButton()
                dialog.dismiss()
            }
            .create()
            .apply {
                // Replacing the positive button's click listener after the dialog is shown stops
                // AlertDialog's automatic dismiss. The dialog then closes only through the
                // presenter's close call or the cancel button.
                setOnShowListener {
                    val positiveButton = getButton(AlertDialog.BUTTON_POSITIVE)
                    positiveButton.setOnClickListener {
                        presenter.onClickConnectionButton(passwordLayout.editText?.text.toString())
                        // Disabling the button after a submit blocks repeat clicks until the text
                        // changes again.
                        positiveButton.isEnabled = false
                    }
                    passwordLayout.editText?.addTextChangedListener(object: TextWatcher{
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                        override fun afterTextChanged(s: Editable?) {}
                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                            passwordLayout.editText?.text?.let {
                                // The filter caps input at six characters, so in practice this is
                                // true only at exactly six. "123456" enables the button at full
                                // opacity. "12345" clears the error and dims the button to 0.7.
                                if (it.length >= PASS_CODE_MAX_LENGTH) {
                                    positiveButton.run {
                                        isEnabled = true
                                        alpha = 1f
                                    }
                                } else {
                                    passwordLayout.error = ""
                                    positiveButton.run {
                                        isEnabled = false
                                        alpha = .7f
                                    }
                                }
                            }
                        }
                    })
                    // set cancel button color
                    getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor(ContextCompat.getColor(context, R.color.grey))
                }
            }

    }

    companion object {
        /**
         * Six is both the maximum and the required passcode length. It drives the counter, the
         * input filter and the button threshold.
         */
        const val PASS_CODE_MAX_LENGTH: Int = 6
    }
}
