/*
 * Empty callback; calling it has no effect, the same as DoNothingAction.
 */
package calrimex.presentation.presenters

object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}
