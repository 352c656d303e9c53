package calrimex.presentation.fragments

import calrimex.R
import calrimex.domain.model.DomainBaseClient.ClientType
import calrimex.presentation.model.ComputerModel
import calrimex.presentation.renderers.ComputerViewRenderer

/**
 * The computers (UA) page: the clients page's presenter on the UA list, shown as computer cards.
 * Its button adds a computer by its six-digit code.
 */
class ComputersListFragment : ClientsListFragment() {

    override val layoutRes: Int = R.layout.fragment_computers_list
    override val titleRes: Int = R.string.computers
    override val clientType: ClientType = ClientType.UA

    override fun registerRenderer() {
        rendererAdapter.registerRenderer(ComputerViewRenderer(context, object : ComputerViewRenderer.Listener {
            override fun onItemClick(model: ComputerModel) = presenter.onItemClick(model)
            override fun onClickEditItem(model: ComputerModel) = presenter.onClickEditItem(model)
            override fun onClickRemoveItem(model: ComputerModel) = presenter.onClickRemoveItem(model)
        }))
    }

    override fun onFabClick() {
        uiRouter.openUAAdditionFragment()
    }
}
