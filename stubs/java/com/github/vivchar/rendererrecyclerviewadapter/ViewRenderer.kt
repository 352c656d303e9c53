// Local replacement for the RendererRecyclerViewAdapter library, which no registry here serves.
// Written from this app's calls: only the members its renderers and list fragments use.
package com.github.vivchar.rendererrecyclerviewadapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.LayoutRes

/**
 * Creates and binds the holders for items of one model class, type. Without a context, inflate
 * uses the parent's.
 */
abstract class ViewRenderer<M : ViewModel, VH : ViewHolder>(val type: Class<M>, private val context: Context? = null) {

    abstract fun bindView(model: M, holder: VH)

    abstract fun createViewHolder(parent: ViewGroup?): VH

    /**
     * Inflates the layout with the parent's layout params, without attaching it; the RecyclerView
     * attaches it.
     */
    protected fun inflate(@LayoutRes layout: Int, parent: ViewGroup?): View =
        LayoutInflater.from(context ?: parent!!.context).inflate(layout, parent, false)
}
