/*
 * Performs a double tap at one point, sending two press/release pairs through ButtonTapEmitter.
 */
package calrimex.presentation.presenters

import io.reactivex.Observable

class ButtonTapAction(
    val presenter: ViewportPresenter,
    val x: Int,
    val y: Int,
    val button: Int
) : () -> Unit {
    override fun invoke() {
        // The range emits 0 then 1, so the emitter runs exactly twice.
        Observable.range(0, 2)
            .subscribe(ButtonTapEmitter(this))
    }
}
