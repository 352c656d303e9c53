/*
 * Passes a viewport state only when it equals PAUSE; every other state is dropped.
 */
package calrimex.presentation.presenters

import calrimex.domain.managers.ViewportManager
import io.reactivex.functions.Predicate

object PauseStateFilter: Predicate<ViewportManager.State> {
    override fun test(state: ViewportManager.State): Boolean {
        return state == ViewportManager.State.PAUSE
    }

}
