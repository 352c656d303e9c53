/*
 * Passes each JSON-with-binary message to the handler's handle method, the same forwarding that
 * HandlerRef performs.
 */
package calrimex.domain.managers

import calrimex.domain.viewport.ViewportMessageHandler
import calrimex.domain.viewport.dataobject.JsonWithBinaryData

internal class JsonHandlerRef(private val handler: ViewportMessageHandler) : (JsonWithBinaryData) -> Unit {
    override fun invoke(binaryJson: JsonWithBinaryData) = handler.handle(binaryJson)
}
