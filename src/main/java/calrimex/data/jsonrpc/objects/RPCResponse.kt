/*
 * An RPC with an id plus the result object returned.
 */
package calrimex.data.jsonrpc.objects

import com.google.gson.JsonObject

interface RPCResponse : RPC {
    val result: JsonObject
}
