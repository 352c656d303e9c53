/*
 * Makes the call types java.io.Serializable through one shared supertype.
 */
package calrimex.data.jsonrpc.objects

import java.io.Serializable

interface SerializableNetworkCall : Serializable
