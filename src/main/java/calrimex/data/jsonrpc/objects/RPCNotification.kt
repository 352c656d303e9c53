/*
 * A method-and-params call that does not extend RPC, so it has no id.
 */
package calrimex.data.jsonrpc.objects

import com.google.gson.JsonObject

interface RPCNotification : SerializableNetworkCall {
    val method: String
    val params: JsonObject
}
