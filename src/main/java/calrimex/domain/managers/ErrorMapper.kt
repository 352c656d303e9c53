/*
 * Projects a session description onto its error text, turning description streams into
 * error-message streams.
 */
package calrimex.domain.managers

import calrimex.domain.viewport.dataobject.ViewportSessionDescription

import io.reactivex.functions.Function

internal object ErrorMapper : Function<ViewportSessionDescription, String> {
    override fun apply(description: ViewportSessionDescription): String = description.error
}
