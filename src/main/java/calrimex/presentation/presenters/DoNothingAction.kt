/*
 * Callback that does nothing, for places that require some action.
 */
package calrimex.presentation.presenters

object DoNothingAction : () -> Unit {
    override fun invoke() {
    }
}
