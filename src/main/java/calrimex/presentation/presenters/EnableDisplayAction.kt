/*
 * Toggles one display on or off through the presenter's viewport manager, then collapses the
 * view's expanded items.
 */
package calrimex.presentation.presenters

import calrimex.data.utils.ViewportEvents
import calrimex.util.viewport.Display

class EnableDisplayAction(
    private val display: Display,
    private val consumer: DisplayToggleConsumer,
    private val displays: List<*>
) : () -> Unit {
    override fun invoke() {
        // Sends the negation of the held display's isEnable, so an enabled display is switched off
        // and a disabled one is switched on.
        consumer.presenter.viewportManager.send(
            ViewportEvents.enableDisplay(
                display.id,
                !display.isEnable
            )
        )
        consumer.presenter.view.collapseItems()
    }
}
