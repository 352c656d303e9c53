package calrimex.presentation.presenters

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem

/**
 * Forwards each emitted drawer item to the view unchanged.
 */
class MenuItemBinderSecond(private val view: ViewportPresenter.View): (IDrawerItem<*, *>)->Unit {

    override fun invoke(item: IDrawerItem<*, *>) {
        view.setMenuItem(item)
    }
}
