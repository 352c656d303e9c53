/*
 * Adapts an RxJava Throwable Consumer into a Kotlin function, forwarding each error unchanged.
 */
package calrimex.domain.managers

import io.reactivex.functions.Consumer

internal class ConsumerRef(private val consumer: Consumer<Throwable>) : (Throwable) -> Unit {
    override fun invoke(error: Throwable): Unit = consumer.accept(error)
}
