package calrimex.domain.mapping

import calrimex.domain.mapping.update.AddClientCall
import calrimex.domain.mapping.update.RefreshClientsCall
import calrimex.domain.mapping.update.RemoveClientCall
import calrimex.domain.mapping.update.UpdateClientCall
import calrimex.domain.mapping.update.UpdateClientStatus
import calrimex.domain.model.IDomainBaseClient
import io.reactivex.Observable

/**
 * One stream per kind of client change; each event names its ClientType, so a single stream serves
 * every client type.
 */
interface DataManagerUpdateObservable {
     val addClientObservable: Observable<AddClientCall<IDomainBaseClient>>
     val removeClientObservable: Observable<RemoveClientCall>
     val updateClientsObservable: Observable<UpdateClientCall>
     /**
      * Refresh sends a whole item list for one type, unlike the single-client add.
      */
     val refreshClientsObservable: Observable<RefreshClientsCall<IDomainBaseClient>>
     val sessionStatusObservable: Observable<UpdateClientStatus>
}
