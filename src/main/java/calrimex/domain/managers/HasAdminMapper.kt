/*
 * Reduces a session description to the hasAdmin flag of its client admin rights, so later steps
 * see only that boolean.
 */
package calrimex.domain.managers

import calrimex.domain.viewport.dataobject.ViewportSessionDescription

import io.reactivex.functions.Function

internal object HasAdminMapper : Function<ViewportSessionDescription, Boolean> {
    override fun apply(sessionDescription: ViewportSessionDescription): Boolean {
        return sessionDescription.clientAdminRights.hasAdmin
    }
}
