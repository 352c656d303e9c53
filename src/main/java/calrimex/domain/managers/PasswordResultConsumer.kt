package calrimex.domain.managers

import io.reactivex.functions.Consumer
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Resumes the continuation once per accept call, so it must receive exactly one state; a second
 * state would resume an already resumed continuation.
 */
class PasswordResultConsumer(private val continuation: CancellableContinuation<ViewportManager.PasswordResult?>) : Consumer<ViewportManager.State> {

    override fun accept(state: ViewportManager.State?) {
        // Both password states mean FAILED; null and every other state map to ERROR.
        val result = when (state) {
            ViewportManager.State.PASSWORD_REQUEST,
            ViewportManager.State.INCORRECT_PASSWORD ->
                ViewportManager.PasswordResult.FAILED
            ViewportManager.State.RUNNING ->
                ViewportManager.PasswordResult.OK
            else ->
                ViewportManager.PasswordResult.ERROR
        }
        continuation.resume(result)
    }

}
