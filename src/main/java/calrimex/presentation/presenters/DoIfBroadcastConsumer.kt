/*
 * Runs the stored callback once for every item received, ignoring the item's value.
 */
package calrimex.presentation.presenters

import io.reactivex.functions.Consumer

internal class DoIfBroadcastConsumer(private val callback: () -> Unit) : Consumer<Any> {
    override fun accept(t: Any?) {
        callback()
    }
}
