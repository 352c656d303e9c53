/*
 * Looks up a row's card, status, name, photo and options views once per holder, and builds a popup
 * menu from R.menu.popup_menu anchored to the options view.
 */
package calrimex.presentation.renderers

import android.view.View
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.github.vivchar.rendererrecyclerviewadapter.ViewHolder
import calrimex.R

abstract class BaseItemViewHolder constructor(itemView: View) : ViewHolder(itemView) {
    val cardView: CardView = itemView.findViewById(R.id.cv)
    val statusView: TextView = itemView.findViewById(R.id.client_status)
    val nameView: TextView = itemView.findViewById(R.id.client_name)
    val photoView: ImageView = itemView.findViewById(R.id.client_photo)
    val optionsDots: TextView = itemView.findViewById(R.id.optionDigit)
    /**
     * Created once per holder and reused on every bind, while the renderers replace its click
     * listener each time.
     */
    val popupMenu: PopupMenu = PopupMenu(itemView.context, optionsDots).apply {
        this.inflate(R.menu.popup_menu)
    }
}
