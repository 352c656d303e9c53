/*
 * Disposes the manager's keep-alive subscription, if present, and cancels its compositeJob.
 */
package calrimex.domain.managers

internal class CancelAction(private val manager: ViewportManager) : () -> Unit {
    override fun invoke() {
        manager.keepAliveDisposable?.dispose()
        manager.compositeJob.cancel()
    }
}
