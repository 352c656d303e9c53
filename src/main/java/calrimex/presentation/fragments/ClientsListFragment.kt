package calrimex.presentation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.github.vivchar.rendererrecyclerviewadapter.RendererRecyclerViewAdapter
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText

import calrimex.R
import calrimex.domain.model.DomainBaseClient.ClientType
import calrimex.presentation.items.MenuItem
import calrimex.presentation.model.ClientModel
import calrimex.presentation.presenters.ClientsListPresenter
import calrimex.presentation.presenters.ListBasePresenter
import calrimex.presentation.renderers.BaseItemModel
import calrimex.presentation.renderers.ClientViewRenderer

/**
 * The clients (RD) page, shown in the main screen's drawer content. ComputersListFragment is the
 * same page on the computers (UA) list, through the open members below.
 */
open class ClientsListFragment : BaseScreenFragment() {

    lateinit var viewHolder: ViewHolder
    lateinit var presenter: ClientsListPresenter
    val rendererAdapter = RendererRecyclerViewAdapter()

    @LayoutRes
    protected open val layoutRes: Int = R.layout.fragment_clients_list
    @StringRes
    protected open val titleRes: Int = R.string.clients
    protected open val clientType: ClientType = ClientType.RD

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view callbacks use viewHolder, which is set only once onCreateView runs.
        presenter = ClientsListPresenter(
            calrimexManager.dataManager,
            calrimexManager.viewportManager,
            calrimexManager.optionsMenuManager,
            calrimexManager.deviceManager,
            calrimexManager.firebaseManager,
            calrimexManager.preferencesManager,
            calrimexManager.profileManager,
            calrimexManager.keyboardManager,
            object : ListBasePresenter.Delegate {
                override fun logout() {
                    calrimexManager.logout()
                }
            },
            ClientsListFragmentView(this),
            clientType
        )
        registerRenderer()
    }

    protected open fun registerRenderer() {
        rendererAdapter.registerRenderer(ClientViewRenderer(object : ClientViewRenderer.Listener {
            override fun onItemClick(model: ClientModel) = presenter.onItemClick(model)
            override fun onClickEditItem(model: ClientModel) = presenter.onClickEditItem(model)
            override fun onClickRemoveItem(model: ClientModel) = presenter.onClickRemoveItem(model)
        }))
    }

    protected open fun onFabClick() {
        presenter.onFabClick()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        viewHolder = ViewHolder(inflater.inflate(layoutRes, container, false))
        with(viewHolder) {
            list.layoutManager = LinearLayoutManager(context)
            list.adapter = rendererAdapter
            swipeRefresh.setOnRefreshListener { presenter.refresh() }
            fab.setOnClickListener { onFabClick() }
        }
        return viewHolder.root
    }

    override fun onStart() {
        super.onStart()
        // After super.onStart, which clears the title.
        setTitle(titleRes)
        setOptionsMenuItems(MenuItem.REFRESH)
        presenter.viewShown()
    }

    override fun onStop() {
        super.onStop()
        presenter.viewHidden()
    }

    /**
     * Edits the name, company and comment, the fields the presenter's update sends. OK hands the
     * edited copy to the presenter, which sends only the fields that changed.
     */
    fun openEditDialog(model: BaseItemModel) {
        val rootView = View.inflate(context, R.layout.fragment_edit_client, null)
        val nameInput: TextInputEditText = rootView.findViewById(R.id.name_input)
        val companyInput: TextInputEditText = rootView.findViewById(R.id.company_input)
        val commentInput: TextInputEditText = rootView.findViewById(R.id.comment_input)
        nameInput.setText(model.name)
        companyInput.setText(model.company)
        commentInput.setText(model.description)
        AlertDialog.Builder(context)
            .setView(rootView)
            .setPositiveButton(R.string.ok) { _, _ ->
                presenter.onOkButtonClickInEditDialog(ClientModel(model.type, model.guid,
                    nameInput.text.toString(), model.status, model.photoID,
                    companyInput.text.toString(), commentInput.text.toString(),
                    model.isOnline, model.isReady, model.isDemo))
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    class ViewHolder(val root: View) {
        val swipeRefresh: SwipeRefreshLayout = root.findViewById(R.id.swipeRefresh)
        val list: RecyclerView = root.findViewById(R.id.list)
        val fab: FloatingActionButton = root.findViewById(R.id.fab)
    }
}
