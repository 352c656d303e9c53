/*
 * Latches a shared BooleanRef to true on the first true value it receives; false values never
 * reset it.
 */
package calrimex.domain.managers

import io.reactivex.functions.Consumer

import kotlin.jvm.internal.Ref

internal class SetTrueConsumer(private val ref: Ref.BooleanRef) : Consumer<Boolean> {
    override fun accept(value: Boolean) {
        if (value) {
            ref.element = value
        }
    }
}
