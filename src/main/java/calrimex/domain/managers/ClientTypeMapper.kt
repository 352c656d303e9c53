/*
 * Maps a session description's ctype string to a domain client type by comparing its lower-cased
 * form with the data-layer RD, UA and DEMO values.
 */
package calrimex.domain.managers

import calrimex.data.common.model.DataBaseClient
import calrimex.domain.model.DomainBaseClient
import calrimex.domain.viewport.dataobject.ViewportSessionDescription

import io.reactivex.functions.Function

internal object ClientTypeMapper : Function<ViewportSessionDescription, DomainBaseClient.ClientType> {
    /**
     * Only ctype is lower-cased, so a match needs the data-layer value itself in lower case; any
     * other or blank ctype throws UnsupportedOperationException, which an Rx operator applying
     * this turns into an error signal.
     */
    override fun apply(description: ViewportSessionDescription) = when (description.ctype.toLowerCase()) {
        DataBaseClient.ClientType.RD.value -> DomainBaseClient.ClientType.RD
        DataBaseClient.ClientType.UA.value -> DomainBaseClient.ClientType.UA
        DataBaseClient.ClientType.DEMO.value -> DomainBaseClient.ClientType.DEMO
        else -> throw UnsupportedOperationException("Unsupported mapping for ${description.ctype.toLowerCase()}")
    }
}
