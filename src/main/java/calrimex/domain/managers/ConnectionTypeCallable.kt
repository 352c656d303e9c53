/*
 * Supplies a connection type through Callable, and each call returns HTTPS regardless of anything
 * else.
 */
package calrimex.domain.managers

import calrimex.data.utils.ViewportConnectionType

import java.util.concurrent.Callable

internal object ConnectionTypeCallable : Callable<ViewportConnectionType> {
    override fun call(): ViewportConnectionType = ViewportConnectionType.HTTPS
}
