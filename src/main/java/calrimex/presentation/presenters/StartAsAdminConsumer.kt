/*
 * Runs the stored action for every item, ignoring both the item's value and the action's result.
 */
package calrimex.presentation.presenters

import io.reactivex.functions.Consumer

class StartAsAdminConsumer<T> (private val action: () -> Any): Consumer<T> {

    override fun accept(t: T) {
        action()
    }
}
