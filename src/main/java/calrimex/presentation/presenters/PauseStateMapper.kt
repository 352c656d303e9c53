/*
 * Maps each viewport state to true for PAUSE and false for any other state.
 */
package calrimex.presentation.presenters

import calrimex.domain.managers.ViewportManager
import io.reactivex.functions.Function

object PauseStateMapper: Function<ViewportManager.State, Boolean> {

    override fun apply(state: ViewportManager.State): Boolean = state == ViewportManager.State.PAUSE
}
