/*
 * Contract for two integer streams of key input: symbols and special keys.
 */
package calrimex.presentation.util

import io.reactivex.Observable

interface IKeyEventObservable {
    val symbolInput: Observable<Int>
    val specialKeyInput: Observable<Int>
}
