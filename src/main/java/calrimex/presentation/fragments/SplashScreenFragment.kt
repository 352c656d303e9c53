/*
 * Shows a splash layout with a progress bar and leaves every decision to SplashScreenPresenter,
 * which drives the screen through an anonymous View implementation. The presenter is built in
 * onCreate from the session and connectivity managers. It is told the screen became visible in
 * onStart and hidden in onStop. Its callbacks toggle the progress bar, navigate through uiRouter
 * and forward snackbar requests to the hosting activity.
 */
package calrimex.presentation.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import calrimex.R
import calrimex.presentation.presenters.SplashScreenPresenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SplashScreenFragment : BaseFragment() {

    private lateinit var viewHolder: ViewHolder
    lateinit var presenter: SplashScreenPresenter

    /**
     * Callbacks the presenter uses to act on this screen.
     */
    private val presenterView = object : SplashScreenPresenter.View {

        override fun showProgressBar() {
            // The visibility change is posted to the main dispatcher so the view is touched on the
            // UI thread; viewHolder must already be set by onCreateView.
            GlobalScope.launch(Dispatchers.Main) {
                viewHolder.progressBar.visibility = View.VISIBLE
            }
        }

        override fun hideProgressBar() {
            GlobalScope.launch(Dispatchers.Main) {
                viewHolder.progressBar.visibility = View.GONE
            }
        }

        override fun openLoginFragment() {
            uiRouter.showLoginFragment()
        }

        override fun openMainFragment() {
            uiRouter.showMainFragment()
        }

        override fun closeSnackBar() {
            baseActivity.hideSnackbar()
        }


        override fun setMessage(message: String) {
            baseActivity.setSnackBarMessage(message)
        }

        override fun showSnackBarWithAction(
            message: String,
            buttonName: String,
            action: (view: View?) -> Unit
        ) {
            // The fragment's root view anchors the snackbar when it exists; otherwise the activity
            // overload without a view is used.
            view?.let {
                baseActivity.showSnackbarWithAction(it, message, buttonName, action)
            } ?: run {
                baseActivity.showSnackbarWithAction(message, buttonName, action)
            }
        }

        override fun showSnackBarIndefinite(message: String) {
            baseActivity.showSnackbarIndefinite(message)
        }

        override val context: Context
            get() = this@SplashScreenFragment.context

        // Spreads the vararg so the resource string is formatted with each value.
        override fun getString(id: Int, vararg value: Any): String {
            return context.getString(id, *value)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here so it exists before onStart calls viewShown.
        presenter = SplashScreenPresenter(
            calrimexManager.sessionManager,
            calrimexManager.networkConnectivityManager,
            presenterView
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // viewHolder is assigned before anything else in this method, so presenter callbacks
        // started in onStart can use it; the result of super.onCreateView is ignored and the
        // inflated root is returned.
        viewHolder = ViewHolder(inflater.inflate(R.layout.fragment_splashscreen, container, false))
        super.onCreateView(inflater, container, savedInstanceState)

        return viewHolder.rootView
    }

    override fun onStart() {
        super.onStart()
        presenter.viewShown()
    }

    override fun onStop() {
        super.onStop()
        // Pairs with viewShown so the presenter only works while the screen is visible.
        presenter.viewHidden()
    }

    override val isHashCodePrint: Boolean get() = true

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Looks up the layout's views once from the inflated root.
     */
    class ViewHolder(val rootView: View) {

        val progressBar: ProgressBar

        init {
            // The logo is only looked up to make sure the layout provides it
            val splashscreenLogo: ImageView = rootView.findViewById(R.id.splashscreen_logo)
            progressBar = rootView.findViewById(R.id.progress_bar)
        }

    }


}
