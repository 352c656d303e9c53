package calrimex.domain.managers

import calrimex.domain.viewport.dataobject.ClientAdminRights
import calrimex.domain.viewport.dataobject.ViewportSessionDescription

import io.reactivex.functions.Function

internal class AdminRightsMapper(private val id: String) : Function<ViewportSessionDescription, ViewportSessionDescription> {
    /**
     * Returns a copy whose clientAdminRights are rebuilt from id, replacing any rights the input
     * carried.
     */
    override fun apply(startSessionDescription: ViewportSessionDescription) = startSessionDescription.copy(
            clientAdminRights = ClientAdminRights(id)
    )
}
