/*
 * Groups menu item ids, including the platform home id, and lists them in ALL.
 */
package calrimex.presentation.items

import calrimex.R

object MenuItem {

    val SESSION_CLOSE = R.id.close_session
    val HOME = android.R.id.home
    val REFRESH = R.id.refresh

    val ALL = listOf(SESSION_CLOSE, HOME, REFRESH)
}
