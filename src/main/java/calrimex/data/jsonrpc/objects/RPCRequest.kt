/*
 * An RPC with an id plus a method name and params.
 */
package calrimex.data.jsonrpc.objects

import com.google.gson.JsonObject

interface RPCRequest : RPC {
    val method: String
    val params: JsonObject
}
