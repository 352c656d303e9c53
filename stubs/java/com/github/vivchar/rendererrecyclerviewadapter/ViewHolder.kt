// Local replacement for the RendererRecyclerViewAdapter library, which no registry here serves.
// Written from this app's calls: only the members its renderers and list fragments use.
package com.github.vivchar.rendererrecyclerviewadapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Base of every holder a ViewRenderer creates.
 */
open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
