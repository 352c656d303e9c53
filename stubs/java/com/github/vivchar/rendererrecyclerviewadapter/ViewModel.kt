// Local replacement for the RendererRecyclerViewAdapter library, which no registry here serves.
// Written from this app's calls: only the members its renderers and list fragments use.
package com.github.vivchar.rendererrecyclerviewadapter

/**
 * Marks an item the adapter can show; the adapter picks the renderer by the item's class.
 */
interface ViewModel
