/*
 * Asks the manager's web socket channel to reconnect; does nothing when no channel exists.
 */
package calrimex.domain.managers

internal class ReconnectAction(private val manager: ViewportManager) : () -> Unit {
    override fun invoke() {
        manager.webSocketChannel?.reconnect()
    }
}
