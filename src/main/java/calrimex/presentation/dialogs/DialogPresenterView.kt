/*
 * Adapts RDConnectionDialog to the presenter's View interface, so RDConnectionPresenter drives the
 * dialog without touching its widgets. Most calls forward straight to the dialog, while the error
 * and alert calls are posted to the main dispatcher. Members that read viewHolder rely on
 * onCreateDialog having assigned it first.
 */
package calrimex.presentation.dialogs

import android.content.Context
import androidx.fragment.app.FragmentActivity
import calrimex.data.common.model.ViewportConnectionInfo
import calrimex.presentation.activities.BaseActivity
import calrimex.presentation.activities.IActivityEnabledListener
import calrimex.presentation.presenters.RDConnectionPresenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DialogPresenterView(private val dialog: RDConnectionDialog) : RDConnectionPresenter.View {
    override fun closeView() {
        dialog.dismiss()
    }

    /**
     * requireContext throws IllegalStateException when the fragment is not attached, so this must
     * not be read after the dialog is detached.
     */
    override val context: Context get() = dialog.requireContext()

    override fun getString(id: Int, vararg value: Any): String {
        return context.getString(id, *value)
    }

    override fun hideKeyboard() {
        dialog.hideKeyboard(dialog.viewHolder.passwordInputLayout)
    }

    override fun hideProgressBar() {
        dialog.hideProgressBar()
    }

    override fun openViewport(connectionInfo: ViewportConnectionInfo) {
        dialog.uiRouter.openViewport(connectionInfo)
    }

    override fun showAlertDialog(message: String) {
        // The alert is posted to Dispatchers.Main so it is built on the UI thread. It appears only
        // when the available activity is a BaseActivity; otherwise the message is dropped.
        GlobalScope.launch(Dispatchers.Main) {
            dialog.getAvailableActivity(object : IActivityEnabledListener {
                override fun onActivityEnabled(activity: FragmentActivity) {
                    if (activity is BaseActivity) {
                        activity.showAlertDialog(message)
                    }
                }
            })
        }
    }

    override fun showError(message: String) {
        GlobalScope.launch(Dispatchers.Main) {
            dialog.viewHolder.passwordInputLayout.error = message
        }
    }

    override fun showProgressBar() {
        dialog.showProgressBar()
    }

    override fun showSnackBar(message: String) {
        with(dialog) {
            baseActivity.showLongSnackbar(message)
        }
    }
}
