/*
 * Function object that hands each drawer item it receives to the view's setMenuItem.
 */
package calrimex.presentation.presenters

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem

class MenuItemRef(private val view: ViewportPresenter.View) : (IDrawerItem<*, *>) -> Unit {
    override fun invoke(it: IDrawerItem<*, *>) {
        view.setMenuItem(it)
    }
}
