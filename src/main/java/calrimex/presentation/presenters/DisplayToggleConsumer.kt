/*
 * Handles a toggle request for one display: it selects the display from the code, then either asks
 * to confirm switching it through EnableDisplayAction or refuses when that display is the only
 * enabled one.
 */
package calrimex.presentation.presenters

import calrimex.R
import calrimex.util.viewport.Display
import io.reactivex.functions.Consumer

class DisplayToggleConsumer(val presenter: ViewportPresenter,
                            private val code: Long): Consumer<List<Display>> {

    override fun accept(displays: List<Display>) {

        // the hundreds digit of the code is the 1-based display number
        val display = displays[(code % 1000 / 100 - 1).toInt()]
        val enableDisplays = displays.filter { it.isEnable }

        when {
            // Confirm unless the target is the only enabled display; e.g. code 203 gives 203 %
            // 1000 / 100 - 1 = 1, selecting displays[1], and if displays[1] alone is enabled the
            // else branch refuses.
            enableDisplays.size != 1 || !display.isEnable -> {
                val word = if (display.isEnable) presenter.view.getString(R.string.disable) else presenter.view.getString(R.string.enable)
                val message = word + " " + display.name.dropWhile { !it.isLetter() }
                presenter.view.showAlertDialog("$message?", false, false, null, EnableDisplayAction(display, this, displays))
            }
            else -> {
                presenter.view.collapseItems()
                presenter.view.showAlertDialog(presenter.view.getString(R.string.you_cannot_to_turn_off_all_monitors), false, true, null)
            }
        }
    }
}
