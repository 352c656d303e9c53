/*
 * Drives a registration screen with an email field and a password field, keeps spaces out of both,
 * and sends the entered pair to RegistrationPresenter when the register button or a password
 * editor action fires. The presenter is built in onCreate and handed viewListener as its view, and
 * that object turns its calls into field errors, progress and enabled-state changes, snackbars,
 * dialogs and navigation. onStart and onStop report when the screen becomes visible or hidden.
 * Several view updates are posted to the main dispatcher through GlobalScope instead of running
 * inline.
 */
package calrimex.presentation.fragments

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import calrimex.R
import calrimex.presentation.activities.BaseActivity
import calrimex.presentation.presenters.RegistrationPresenter
import calrimex.util.LoginPass
import calrimex.util.inputFiltersOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class RegistrationFragment : PortraitBaseFragment() {

    private lateinit var presenter: RegistrationPresenter
    /**
     * Presenter callbacks go through this object, and most of them touch viewHolder, so they rely
     * on onCreateView having run.
     */
    private val viewListener = object : RegistrationPresenter.View {
        // Reads the listener's own context property (declared at the end of this object), which
        // returns the fragment's context, and spreads the arguments into it as format arguments.
        override fun getString(id: Int, vararg value: Any): String =
            context.getString(id, *value)

        override fun openLoginFragment() {
            // Returning to login pops this screen through back handling instead of opening a new
            // login screen.
            onBackPressed()
        }

        override fun showSnackbar(message: String) {
            this@RegistrationFragment.showSnackbar(message)
        }

        override fun setErrorInLoginField(errorMessage: String) {
            viewHolder.emailInputLayout.error = errorMessage
        }

        override fun setErrorInPasswordLayout(errorMessage: String) {
            // Posting to Dispatchers.Main lets this run from a background caller, but the error
            // appears later, once the main thread runs the block, not before this method returns.
            GlobalScope.launch(Dispatchers.Main) {
                viewHolder.passInputLayout.error = errorMessage
            }
        }

        override fun showProgressBar() {
            // Disabling the inputs here also disables the register button and the password field's
            // editor action, so no second submission can start until hideProgressBar re-enables
            // them.
            setInputViewsEnabled(false)
            this@RegistrationFragment.showProgressBar()
        }

        override fun hideProgressBar() {
            setInputViewsEnabled(true)
            this@RegistrationFragment.hideProgressBar()
        }

        override fun openMainFragment() {
            uiRouter.showMainFragment()
        }

        override fun showMessage(message: String) {
            showLongSnackbar(message)
        }

        override fun showAlertDialog(message: String, positiveAction: () -> Unit) {
            showAlertDialogNonCancellable(message, positiveAction)
        }

        override val context: Context get() = this@RegistrationFragment.context

    }

    /**
     * The email field, password field and register button are always switched together, and the
     * change is queued on the main thread, so it lands after this call returns.
     */
    fun setInputViewsEnabled(isEnable: Boolean) {
        GlobalScope.launch(Dispatchers.Main) {
            viewHolder.emailInput.isEnabled = isEnable
            viewHolder.registerButton.isEnabled = isEnable
            viewHolder.passInput.isEnabled = isEnable
        }
    }

    /**
     * Assigned only at the end of onCreateView, so a viewListener call that reaches it before then
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var viewHolder: ViewHolder
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before any view exists, so presenter calls that touch views must wait until
        // onCreateView has set viewHolder.
        presenter = RegistrationPresenter(
            calrimexManager.sessionManager,
            viewListener
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_reg, container, false)

        val holder = ViewHolder(view)

        // The filter only catches an input chunk that is exactly one space; it drops that space
        // and shows the error. A pasted chunk such as "a b" passes through and is stripped by the
        // TextWatcher below.
        holder.emailInput.text!!.filters = inputFiltersOf(InputFilter { source, _, _, _, _, _ ->
            if (source == " ") {
                holder.emailInputLayout.error =
                    this.getString(R.string.login_must_not_contains_spaces)
                ""
            } else source
        })
        holder.emailInput.setOnClickListener {
            holder.emailInputLayout.error = ""
        }

        holder.emailInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Pasting "a b" calls setText("ab"), which fires this method again with no space
                // and clears the error; control then returns here and sets the message, so the
                // error stays visible.
                if (s?.contains(" ") == true) {
                    holder.emailInput.setText(s.toString().replace(" ", ""))
                    holder.emailInputLayout.error =
                        this@RegistrationFragment.getString(R.string.login_must_not_contains_spaces)
                } else
                    holder.emailInputLayout.error = ""
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })

        holder.emailInputLayout.setOnClickListener {
            holder.emailInputLayout.error = ""
        }
        // The keyboard is hidden when the layout's own view has no focus; this checks v.isFocused
        // and ignores hasFocus.
        holder.emailInputLayout.setOnFocusChangeListener { v, hasFocus ->
            if (!v.isFocused) {
                hideKeyboard()
            }
        }
        holder.passInput.setOnClickListener {
            holder.passInputLayout.error = ""
        }

        holder.passInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s?.contains(" ") == true) {
                    holder.passInput.setText(s.toString().replace(" ", ""))
                    holder.passInputLayout.error =
                        this@RegistrationFragment.getString(R.string.password_must_not_contains_spaces)
                } else
                    holder.passInputLayout.error = ""
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        // Returning false leaves the editor action unconsumed, so default handling still runs
        // after the presenter call, whichever action id arrives.
        holder.passInput.setOnEditorActionListener { v, actionId, event ->
            presenter.onClickRegistration(
                LoginPass(
                    holder.emailInput.text.toString(),
                    holder.passInput.text.toString()
                )
            )
            false
        }
        // Same single-space rule as the email filter, with the password error message.
        holder.passInput.text!!.filters = inputFiltersOf(InputFilter { source, _, _, _, _, _ ->
            if (source == " ") {
                holder.passInputLayout.error =
                    this@RegistrationFragment.getString(R.string.password_must_not_contains_spaces)
                ""
            } else source
        })
        holder.passInputLayout.setOnClickListener {
            holder.passInputLayout.error = ""
        }
        // Reads both fields' text at click time, after any spaces have been removed.
        holder.registerButton.setOnClickListener {
            presenter.onClickRegistration(
                LoginPass(
                    holder.emailInput.text.toString(),
                    holder.passInput.text.toString()
                )
            )
        }

        holder.loginTextView.setOnClickListener {
            presenter.onClickAlreadyAccount()
        }

        viewHolder = holder
        return holder.rootView
    }

    override fun onStart() {
        super.onStart()
        // The back mode is set before the presenter is told the view is shown.
        setBackPressedMode(BaseActivity.BackPressedMode.BASE)
        presenter.viewShown()
    }

    override fun onStop() {
        super.onStop()
        presenter.viewHidden()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Looks up all six views once from rootView; they are valid only while that inflated layout is
     * in use.
     */
    class ViewHolder(val rootView: View) {
        val emailInput: TextInputEditText = rootView.findViewById(R.id.email_input)
        val emailInputLayout: TextInputLayout = rootView.findViewById(R.id.email_input_layout)
        val registerButton: Button = rootView.findViewById(R.id.button_reg)
        val loginTextView: TextView = rootView.findViewById(R.id.textview_login)
        val passInputLayout: TextInputLayout = rootView.findViewById(R.id.pass_input_layout)
        val passInput: TextInputEditText = rootView.findViewById(R.id.pass_input)
    }
}
