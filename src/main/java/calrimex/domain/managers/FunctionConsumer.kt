/*
 * Adapts a Kotlin function into an RxJava Consumer, discarding whatever the function returns.
 */
package calrimex.domain.managers

import io.reactivex.functions.Consumer

internal class FunctionConsumer<T : Any, U : Any>(private val function: (T) -> U) : Consumer<T> {
    override fun accept(t: T) { function(t) }
}
