/*
 * Adapts a ClientsListFragment to the presenter's View interface by forwarding each presenter
 * request to the fragment's activity, view holder, adapter or router. Snackbars, dialogs and
 * progress bars go through the base activity, and navigation goes through the fragment's uiRouter.
 * Refresh and list updates are launched on the main dispatcher, so the presenter may call them off
 * the main thread.
 */
package calrimex.presentation.fragments

import android.content.Context
import calrimex.data.common.model.ViewportConnectionInfo
import calrimex.presentation.renderers.BaseItemModel
import calrimex.presentation.presenters.ClientsListPresenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ClientsListFragmentView(private val fragment: ClientsListFragment): ClientsListPresenter.View {
    /**
     * Read from the fragment on every access rather than cached; getString below resolves through
     * it.
     */
    override val context: Context get() = fragment.context

    override fun showSnackbar(resID: Int) {
        fragment.getBaseActivity().showLongSnackbar(fragment.viewHolder.root, resID)
    }

    override fun showSnackbar(message: String) {
        fragment.getBaseActivity().showLongSnackbar(fragment.viewHolder.root, message)
    }

    override fun setErrorInPasswordField(message: String) {
    }

    override fun getString(id: Int, vararg value: Any): String {
        // The spread operator passes the varargs on as format arguments for the string resource.
        return context.getString(id, *value)
    }

    override fun setErrorInPasswordField(resID: Int) {
        // Resolves the resource to text first, so both overloads share the String version's
        // behaviour.
        setErrorInPasswordField(getString(resID))
    }

    override fun showAlertDialog(message: String, hideCancelButton: Boolean, action: () -> Unit) {
        fragment.getBaseActivity().showAlertDialog(
            message,
            action,
            hideCancelButton = hideCancelButton
        )
    }

    override fun showProgressBar() {
        fragment.getBaseActivity().showProgressBar()
    }

    override fun hideProgressBar() {
        fragment.getBaseActivity().hideProgressBar()
    }

    override fun showRefreshProgress() {
        // The call returns before the indicator changes, because the view update is posted to the
        // main thread.
        GlobalScope.launch(Dispatchers.Main) {
            fragment.viewHolder.swipeRefresh.isRefreshing = true
        }
    }

    override fun hideRefreshProgress() {
        GlobalScope.launch(Dispatchers.Main) {
            fragment.viewHolder.swipeRefresh.isRefreshing = false
        }
    }

    override fun updateView(clients: List<BaseItemModel>) {
        GlobalScope.launch(Dispatchers.Main) {
            // Replaces the whole list and then redraws everything.
            fragment.rendererAdapter.setItems(clients)
            fragment.rendererAdapter.notifyDataSetChanged()
            // Runs only after the adapter holds the new items, so the presenter is marked ready
            // against the list on screen.
            fragment.presenter.setReadyState()
        }
    }

    override fun showEditDialog(model: BaseItemModel) {
        fragment.openEditDialog(model)
    }

    override fun openRDConnectionFragment() {
        fragment.uiRouter.openRDConnectionFragment()
    }

    override fun showViewport(connectionInfo: ViewportConnectionInfo) {
        fragment.uiRouter.openViewport(connectionInfo)
    }


}
