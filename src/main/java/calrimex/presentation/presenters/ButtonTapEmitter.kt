/*
 * Turns each value it receives into one button press followed by one button release. Both events
 * carry the action's coordinates and button, and go to the presenter's viewport manager.
 */
package calrimex.presentation.presenters

import calrimex.data.utils.ViewportEvents

import io.reactivex.functions.Consumer

class ButtonTapEmitter(private val action: ButtonTapAction) : Consumer<Int> {
    // Each emitted value sends a full press/release pair
    override fun accept(time: Int?) {
        // The emitted number is ignored, so only how many values arrive matters. The press is sent
        // before the release so that each pair is a complete click.
        action.presenter.viewportManager.send(
            ViewportEvents.buttonPressed(
                action.x,
                action.y,
                action.button
            )
        )
        action.presenter.viewportManager.send(
            ViewportEvents.buttonReleased(
                action.x,
                action.y,
                action.button
            )
        )
    }
}
