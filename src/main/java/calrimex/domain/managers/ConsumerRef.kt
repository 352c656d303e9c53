package calrimex.domain.managers

import io.reactivex.functions.Consumer

internal class ConsumerRef(private val consumer: Consumer<Throwable>) : (Throwable) -> Unit {
    /**
     * Bridges an Rx error Consumer into the Kotlin function type subscribe accepts.
     */
    override fun invoke(p1: Throwable): Unit = consumer.accept(p1)
}
