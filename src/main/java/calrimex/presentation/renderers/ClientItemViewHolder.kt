/*
 * A client row holder that adds nothing to BaseItemViewHolder beyond its own type.
 */
package calrimex.presentation.renderers

import android.view.View

class ClientItemViewHolder constructor(itemView: View) : BaseItemViewHolder(itemView)
