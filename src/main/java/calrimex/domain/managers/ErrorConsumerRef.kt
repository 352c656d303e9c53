/*
 * Exposes an RxJava Throwable Consumer as a Kotlin function, passing each error straight through.
 */
package calrimex.domain.managers

import io.reactivex.functions.Consumer

internal class ErrorConsumerRef(private val consumer: Consumer<Throwable>) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) = consumer.accept(e)
}
