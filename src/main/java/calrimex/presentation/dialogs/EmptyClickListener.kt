/*
 * A dialog button listener whose onClick does nothing, for buttons that need no action.
 */
package calrimex.presentation.dialogs

import android.content.DialogInterface

object EmptyClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
