/*
 * A reply whose result object defaults to empty; isEmpty is true when result has no members.
 */
package calrimex.data.jsonrpc.objects

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

class JsonResponse(
        @SerializedName("result")
        override val result: JsonObject = JsonObject()
) : JsonRPC(), RPCResponse {

    val isEmpty: Boolean get() = result.size() == 0
}
