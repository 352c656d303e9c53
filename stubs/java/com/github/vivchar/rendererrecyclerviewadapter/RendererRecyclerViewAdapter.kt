// Local replacement for the RendererRecyclerViewAdapter library, which no registry here serves.
// Written from this app's calls: only the members its renderers and list fragments use.
package com.github.vivchar.rendererrecyclerviewadapter

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

/**
 * Shows a list of ViewModels, each through the registered renderer for its class. The view type of
 * an item is the index of its renderer.
 */
class RendererRecyclerViewAdapter : RecyclerView.Adapter<ViewHolder>() {

    private val renderers = ArrayList<ViewRenderer<*, *>>()
    private val items = ArrayList<ViewModel>()

    fun registerRenderer(renderer: ViewRenderer<*, *>) {
        renderers.add(renderer)
    }

    /**
     * Replaces the items; the caller announces the change (notifyDataSetChanged).
     */
    fun setItems(items: List<ViewModel>) {
        this.items.clear()
        this.items.addAll(items)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        val index = renderers.indexOfFirst { it.type == item.javaClass }
        if (index == -1) {
            throw IllegalStateException("No renderer registered for ${item.javaClass.name}")
        }
        return index
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        renderers[viewType].createViewHolder(parent)

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        (renderers[holder.itemViewType] as ViewRenderer<ViewModel, ViewHolder>).bindView(items[position], holder)
    }
}
