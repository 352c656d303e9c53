/*
 * Binds a ComputerModel the same way ClientViewRenderer binds clients: texts and photo are copied
 * in, and the options dots are hidden for demo entries. Card clicks and popup edit and remove
 * choices go to the Listener, and, unlike the client renderer, the constructor also passes a
 * Context to ViewRenderer.
 */
package calrimex.presentation.renderers

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.github.vivchar.rendererrecyclerviewadapter.ViewRenderer
import calrimex.R
import calrimex.presentation.model.ComputerModel

class ComputerViewRenderer(context: Context, private val mListener: Listener) : ViewRenderer<ComputerModel, ComputerItemViewHolder>(ComputerModel::class.java, context) {
    override fun bindView(model: ComputerModel, holder: ComputerItemViewHolder) {
        with(holder) {
            nameView.text = model.name
            statusView.text = model.status
            photoView.setImageResource(model.photoID)

            optionsDots.run {
                setOnClickListener { popupMenu.show() }

                visibility = when (model.isDemo) {
                    true -> View.GONE
                    else -> View.VISIBLE
                }
            }

            // Card and popup listeners are replaced on each bind, so a recycled holder always
            // refers to the current model.
            cardView.setOnClickListener { mListener.onItemClick(model) }
            popupMenu.setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.menu_edit -> mListener.onClickEditItem(model)
                    R.id.menu_remove -> mListener.onClickRemoveItem(model)
                }
                true
            }
        }
    }

    override fun createViewHolder(parent: ViewGroup?): ComputerItemViewHolder {
        // Inflates the same client_item layout as the client renderer, which provides the view ids
        // that BaseItemViewHolder looks up.
        val view = inflate(R.layout.client_item, parent)
        return ComputerItemViewHolder(view)
    }

    interface Listener {
        fun onItemClick(model: ComputerModel)
        fun onClickEditItem(model: ComputerModel)
        fun onClickRemoveItem(model: ComputerModel)
    }
}
