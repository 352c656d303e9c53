/*
 * Sends one JSON update through the manager's lime object on a GlobalScope coroutine and emits the
 * returned JsonWithBinaryData to the Rx subscriber. Each launched job is added to
 * manager.compositeJob, the same object CancelAction cancels. A failure, whether while launching
 * or inside update, is passed to the emitter as an error only while a keep-alive subscription
 * exists and is not disposed. After that the emitter is completed, and the manager's jobs and
 * keep-alive subscription are torn down.
 */
package calrimex.domain.managers

import com.google.gson.JsonObject

import calrimex.domain.viewport.dataobject.JsonWithBinaryData

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

internal class SendUpdateObservable(
    private val manager: ViewportManager, private val jsonObject: JsonObject
) : ObservableOnSubscribe<JsonWithBinaryData> {
    override fun subscribe(emitter: ObservableEmitter<JsonWithBinaryData>) {
        // Only prints an exception that escapes the coroutine body; such exceptions never reach
        // the emitter.
        val handler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
            CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                exception.printStackTrace()
            }
        }

        try {
            // launch returns at once, so subscribe finishes before update runs or any item is
            // emitted.
            GlobalScope.launch(handler) {
                try {
                    manager.lime.run {
                        // only the logger state is read; no message is built here
                        manager.loggerContext.run {
                            loggerTag
                            isDebugEnabled
                        }
                        update(jsonObject)
                    }.also {
                        manager.loggerContext.run {
                            loggerTag
                            isDebugEnabled
                        }
                    }.let {
                        emitter.onNext(it)
                    }
                } catch (e: Throwable) {
                    manager.keepAliveDisposable?.run {
                        if (!isDisposed) {
                            emitter.tryOnError(e)
                        }
                    }

                    // After a delivered tryOnError the emitter is already terminated, so this call
                    // only takes effect when no error was passed on.
                    emitter.onComplete()

                    // Same teardown as CancelAction, but with its two steps in reverse order.
                    manager.compositeJob.cancel()
                    manager.keepAliveDisposable?.dispose()
                }
            }.run(manager.compositeJob::add)
        } catch (e: Throwable) {
            manager.keepAliveDisposable?.run {
                if (!isDisposed) {
                    emitter.tryOnError(e)
                }
            }
            emitter.onComplete()

            manager.compositeJob.cancel()
            manager.keepAliveDisposable?.dispose()
        }
    }
}
