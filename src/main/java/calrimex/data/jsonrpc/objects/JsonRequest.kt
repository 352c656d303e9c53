/*
 * A call carrying a method name and a params object, with its id taken from JsonRPC.
 */
package calrimex.data.jsonrpc.objects

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

class JsonRequest(
        @SerializedName("method")
        override val method: String = "",
        @SerializedName("params")
        override val params: JsonObject = JsonObject()
) : JsonRPC(), RPCRequest
