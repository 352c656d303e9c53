/*
 * Contract to start and stop an observer with optional callbacks.
 */
package calrimex.data.utils

interface KeeperObserver {
    fun stopObserver()
    fun startObserver(loopNetworkCall: (() -> Unit)? = null, onBroken: (() -> Unit)? = null, onRestored: (() -> Unit)? = null)
}
