/*
 * Runs the login screen: it builds a LoginPresenter, wires the form widgets to it, and carries out
 * what the presenter asks of the view. onCreate creates the presenter with managers from
 * calrimexManager and the presenterView adapter. onCreateView inflates the layout, fills
 * viewHolder and attaches listeners that pass clicks, text changes, focus changes and the keyboard
 * Done action to the presenter. The presenter calls back through presenterView; its field and
 * error setters post to the main thread, and its navigation calls go through uiRouter. onStart and
 * onStop report visibility to the presenter, and every view access depends on viewHolder being set
 * in onCreateView.
 */
package calrimex.presentation.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView

import com.facebook.login.widget.LoginButton
import com.google.android.material.textfield.TextInputLayout

import calrimex.R
import calrimex.presentation.activities.BaseActivity
import calrimex.presentation.presenters.LoginPresenter
import calrimex.util.LoginPass
import calrimex.util.inputFiltersOf

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class LoginFragment : BaseFragment() {

    /**
     * Built once per inflation from the fragment_login root, so each id looked up here must exist
     * in that layout.
     */
    class ViewHolder(val rootView: View) {
        val loginLayout: TextInputLayout = rootView.findViewById(R.id.login_input_layout)
        val passwordLayout: TextInputLayout = rootView.findViewById(R.id.pass_input_layout)
        val loginButton: Button = rootView.findViewById(R.id.button_login)
        val facebookButton: LoginButton = rootView.findViewById(R.id.button_facebook_login)
        val forgotPasswordText: TextView = rootView.findViewById(R.id.textview_forgot_password)
        val registrationText: TextView = rootView.findViewById(R.id.textview_login)
        private val logo: AppCompatImageView = rootView.findViewById(R.id.logo)
    }

    /**
     * Assigned in onCreateView; any presenter callback that reads it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewHolder: ViewHolder
    /**
     * Assigned in onCreate, which runs before onCreateView, so the listeners set up there can use
     * it.
     */
    private lateinit var presenter: LoginPresenter

    /**
     * Adapter the presenter drives the screen through; most methods forward to the fragment, its
     * ViewHolder or uiRouter.
     */
    private val presenterView: LoginPresenter.View = object : LoginPresenter.View {

        override val context: Context get() = this@LoginFragment.context

        override fun getString(@StringRes id: Int, vararg value: Any): String =
                context.getString(id, *value)

        // Reads the current field text at call time, building the same pair submitLogin builds.
        override fun getLoginPass(): LoginPass =
                LoginPass(viewHolder.loginLayout.editText?.text.toString(),
                    viewHolder.passwordLayout.editText?.text.toString())

        override val facebookButton: LoginButton
            get() = viewHolder.facebookButton

        // Posted with Dispatchers.Main so the presenter may call it from a background thread; the
        // text changes later, not before this returns.
        override fun setEmail(email: String) {
            GlobalScope.launch(Dispatchers.Main) {
                viewHolder.loginLayout.editText?.setText(email)
            }
        }

        override fun setPassword(password: String) {
            GlobalScope.launch(Dispatchers.Main) {
                viewHolder.passwordLayout.editText?.setText(password)
            }
        }

        // Disables the inputs along with showing progress, so the user can't edit or resubmit
        // while a request runs; hideProgressBar undoes both.
        override fun showProgressBar() {
            this@LoginFragment.showProgressBar()
            this@LoginFragment.setInputViewsEnabled(false)
        }

        override fun hideProgressBar() {
            this@LoginFragment.hideProgressBar()
            this@LoginFragment.setInputViewsEnabled(true)
        }
        override fun hideKeyboard() {
            this@LoginFragment.hideKeyboard()
        }

        override fun openForgotPasswordWebPage() {
            uiRouter.showForgotPasswordWebPage()
        }

        override fun openRegistrationFragment() {
            uiRouter.showRegistrationFragment()
        }

        override fun openTwoFactorAuthDialog() {
            uiRouter.showTwoFactorsAuth()
        }

        // Posted to the main thread like the setters above, so the error appears after this
        // returns.
        override fun setErrorInPasswordLayout(errorMessage: String) {
            GlobalScope.launch(Dispatchers.Main) {
                viewHolder.passwordLayout.error = errorMessage
            }
        }

        override fun setErrorInLoginLayout(errorMessage: String) {
            GlobalScope.launch(Dispatchers.Main) {
                viewHolder.loginLayout.error = errorMessage
            }
        }

        override fun openMainFragment() {
            uiRouter.showMainFragment()
        }

        override fun showMessage(message: String) {
            this@LoginFragment.showLongSnackbar(message)
        }

        override fun showSnackBar(message: String) {
            this@LoginFragment.showSnackbar(message)
        }
    }

    /**
     * Snapshots both fields, passes them to the presenter and returns that same instance to the
     * caller.
     */
    fun submitLogin(): LoginPass? {
        val pass = LoginPass(viewHolder.loginLayout.editText?.text.toString(),
                viewHolder.passwordLayout.editText?.text.toString())
        presenter.onClickLogin(pass)
        return pass
    }

    /**
     * Runs on the caller's thread, unlike the posted error setters in presenterView.
     */
    fun clearErrors() {
        viewHolder.loginLayout.error = ""
        viewHolder.passwordLayout.error = ""
    }

    /**
     * Posted to the main thread so the progress callbacks can call it from any thread; the login
     * button is toggled with the fields.
     */
    fun setInputViewsEnabled(isEnable: Boolean) {
        GlobalScope.launch(Dispatchers.Main) {
            viewHolder.loginLayout.editText?.isEnabled = isEnable
            viewHolder.loginButton.isEnabled = isEnable
            viewHolder.passwordLayout.editText?.isEnabled = isEnable
        }
    }

    //<editor-fold desc="CONTROLLER">
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes each result to the presenter after the base class has seen it.
        presenter.onActivityResult(requestCode, resultCode, data)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before any view exists; presenterView touches viewHolder only when its methods
        // are called.
        presenter = LoginPresenter(
                calrimexManager.sessionManager,
                calrimexManager.profileManager,
                calrimexManager.firebaseManager,
                presenterView
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the returned view is attached by the fragment machinery.
        val view = inflater.inflate(R.layout.fragment_login, container, false)
        viewHolder = ViewHolder(view)

        with(viewHolder) {
            loginButton.setOnClickListener { submitLogin() }
            with(facebookButton) {
                // Hidden, though its click listener is still set below.
                visibility = View.GONE
                setOnClickListener { presenter.onClickFacebookLogin(this@LoginFragment) }
            }
            with(loginLayout) {
                editText?.apply {
                    // Drops an insertion only when the inserted text equals " " and shows the
                    // no-spaces error; a longer insert such as a pasted "a b" passes through and
                    // is stripped by the TextWatcher below.
                    filters = inputFiltersOf(InputFilter { source, _, _, _, _, _ ->
                        val actualResult = source

                        if (actualResult == " ") {
                            loginLayout.error = getString(R.string.login_must_not_contains_spaces)
                            ""
                        } else actualResult
                    })

                    setOnClickListener {
                        clearErrors()
                        presenter.onChangeLoginField()
                    }

                    addTextChangedListener(object : TextWatcher {
                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                            // Trace for "a b": setText("ab") re-enters this method synchronously,
                            // and with no spaces that nested call clears the error and notifies
                            // the presenter; control then returns here and sets the error, so the
                            // message stays visible.
                            if (s != null && s.contains(" ")) {
                                setText(s.toString().replace(" ", ""))
                                loginLayout.error = getString(R.string.login_must_not_contains_spaces)
                            } else {
                                viewHolder.loginLayout.error = ""
                                presenter.onChangeLoginField()
                            }
                        }

                        override fun afterTextChanged(s: Editable?) = Unit
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                    })
                }
                // Clicking the layout, not just its EditText, also clears both errors.
                setOnClickListener {
                    clearErrors()
                    presenter.onChangeLoginField()
                }
                // Hides the keyboard only when focus leaves; gaining focus does nothing here.
                setOnFocusChangeListener { v, isFocused ->
                    if (!isFocused) {
                        hideKeyboard()
                    }
                }
            }
            passwordLayout.apply {
                // Clears only the password error, leaving any login error in place.
                setOnClickListener {
                    passwordLayout.error = ""
                    presenter.onChangePasswordField()
                }
                editText?.apply {
                    addTextChangedListener(object : TextWatcher {
                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                            // Same strip-and-reset as the login watcher: "x y" becomes "xy" via
                            // setText, and the password error is set after the nested call
                            // returns.
                            if (s != null && s.contains(" ")) {
                                setText(s.toString().replace(" ", ""))
                                passwordLayout.error = getString(R.string.password_must_not_contains_spaces)
                            } else {
                                viewHolder.loginLayout.error = ""
                                presenter.onChangeLoginField()
                            }
                        }

                        override fun afterTextChanged(s: Editable?) = Unit
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                    })
                    // Same single-space filter as the login field, reporting through the password
                    // error.
                    filters = inputFiltersOf(InputFilter { source, _, _, _, _, _ ->
                        val actualResult = source

                        if (actualResult == " ") {
                            passwordLayout.error = getString(R.string.password_must_not_contains_spaces)
                            ""
                        } else actualResult
                    })
                    setOnClickListener {
                        presenter.onChangePasswordField()
                    }
                    // Notifies the presenter each time the field gains focus.
                    setOnFocusChangeListener { v, isFocused ->
                        if (isFocused) {
                            presenter.onChangePasswordField()
                        }
                    }
                    // Done submits the form; returning false leaves the action unconsumed, so the
                    // default editor handling still runs.
                    setOnEditorActionListener { v, actionId, event ->
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            submitLogin()
                        }
                        false
                    }
                }
            }
            // Only forwards to the presenter, which then calls openForgotPasswordWebPage on
            // presenterView.
            forgotPasswordText.setOnClickListener {
                presenter.onClickForgotPassword()
            }
            registrationText.setOnClickListener {
                presenter.onClickRegistration()
            }
        }
        return viewHolder.rootView
    }

    /**
     * Resets the back-press mode each time the screen starts, then tells the presenter it is
     * visible.
     */
    override fun onStart() {
        super.onStart()
        setBackPressedMode(BaseActivity.BackPressedMode.BASE)
        presenter.viewShown()
    }

    /**
     * Paired with viewShown in onStart, so the presenter can stop work while the screen is hidden.
     */
    override fun onStop() {
        super.onStop()
        presenter.viewHidden()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
    //</editor-fold>
}
