/*
 * Binds a ClientModel to an inflated client_item row. Name, status and photo are copied in, and
 * the options dots are hidden for demo entries. Card clicks and the popup's edit and remove
 * choices are forwarded to the Listener with the bound model.
 */
package calrimex.presentation.renderers

import android.view.View
import android.view.ViewGroup
import com.github.vivchar.rendererrecyclerviewadapter.ViewRenderer
import calrimex.R
import calrimex.presentation.model.ClientModel

class ClientViewRenderer(private val listener: Listener) : ViewRenderer<ClientModel, ClientItemViewHolder>(ClientModel::class.java) {
    override fun bindView(model: ClientModel, holder: ClientItemViewHolder) {
        with(holder) {
            nameView.text = model.name
            statusView.text = model.status
            photoView.setImageResource(model.photoID)

            optionsDots.run {
                // Listeners are reassigned on every bind, so a recycled holder always reports the
                // model it currently shows.
                setOnClickListener { popupMenu.show() }

                visibility = when (model.isDemo) {
                    true -> View.GONE
                    else -> View.VISIBLE
                }
            }

            cardView.setOnClickListener { listener.onItemClick(model) }
            popupMenu.setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.menu_edit -> listener.onClickEditItem(model)
                    R.id.menu_remove -> listener.onClickRemoveItem(model)
                }
                // Returning true marks every popup click as handled, including ids other than edit
                // and remove.
                true
            }
        }
    }

    override fun createViewHolder(parent: ViewGroup?): ClientItemViewHolder {
        val view = inflate(R.layout.client_item, parent)
        return ClientItemViewHolder(view)
    }

    interface Listener {
        fun onItemClick(model: ClientModel)
        fun onClickEditItem (model: ClientModel)
        fun onClickRemoveItem (model: ClientModel)
    }
}
