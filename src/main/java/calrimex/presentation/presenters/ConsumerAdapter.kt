/*
 * Wraps a Kotlin function as an RxJava Consumer, calling it per item.
 */
package calrimex.presentation.presenters

import io.reactivex.functions.Consumer

class ConsumerAdapter<T> (private val function: (T)->Unit): Consumer<T>{

    override fun accept(t: T) = function(t)
}
