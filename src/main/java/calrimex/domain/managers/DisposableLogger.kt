/*
 * Acts as an RxJava Consumer of Disposable, invoked with the subscription's handle, and consults
 * the manager for its logger tag and debug flag.
 */
package calrimex.domain.managers

import calrimex.data.websocket.IWebSocketChannel
import calrimex.util.logger.DLogger
import calrimex.util.logger.DLoggerWrapper

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

internal class DisposableLogger(private val channel: IWebSocketChannel, private val manager: ViewportManager) :
        Consumer<Disposable> {

    override fun accept(disposable: Disposable) {
        // The assignment compiles only because ViewportManager is itself a DLoggerWrapper.
        val wrapper: DLoggerWrapper = manager
        wrapper.loggerTag
        if (wrapper.isDebugEnabled) {
            DLogger
        }
    }

}
