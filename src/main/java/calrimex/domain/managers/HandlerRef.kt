/*
 * Lets a ViewportMessageHandler serve as a Kotlin function; HttpUpdateLoop uses it to handle each
 * update response.
 */
package calrimex.domain.managers

import calrimex.domain.viewport.ViewportMessageHandler
import calrimex.domain.viewport.dataobject.JsonWithBinaryData

internal class HandlerRef(private val handler: ViewportMessageHandler) : (JsonWithBinaryData) -> Unit {
    override fun invoke(binaryJson: JsonWithBinaryData) = handler.handle(binaryJson)
}
