package calrimex.presentation.presenters

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem

/**
 * Behaves the same as MenuItemRef: hands the item to the view.
 */
class SetMenuItemRef(private val view: ViewportPresenter.View) : (IDrawerItem<*, *>) -> Unit {
    override fun invoke(it: IDrawerItem<*, *>) {
        view.setMenuItem(it)
    }
}
