package calrimex.domain.model

import calrimex.CalriMexApplication
import calrimex.R
import java.util.Date

/**
 * Reads its strings from CalriMexApplication.context, which must be set before construction; guid
 * -1 makes isDemo true.
 */
class DomainDemoComputer : DomainBaseClient(
    guid = -1,
    type = DomainBaseClient.ClientType.DEMO,
    name = CalriMexApplication.context.getString(R.string.demo_computer),
    comment = CalriMexApplication.context.getString(R.string.demo_computer_description),
    dateOfLastConnection = Date(0),
    status = DomainBaseClient.ClientStatus.ONLINE,
    sessionStatus = DomainBaseClient.SessionStatus.DISCONNECT
), IDomainDemoComputer
