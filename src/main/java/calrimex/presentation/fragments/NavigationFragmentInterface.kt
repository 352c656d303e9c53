/*
 * Declares the drawer operations a navigation fragment exposes: open state, show, hide and select
 * by id.
 */
package calrimex.presentation.fragments

interface NavigationFragmentInterface {
    fun isNavigationMenuOpened(): Boolean
    fun showNavigationMenu()
    fun hideNavigationMenu()
    fun setSelection(identifier: Long)
}
