/*
 * Base for requests, responses and errors; each instance takes its id from requestCounter when
 * constructed.
 */
package calrimex.data.jsonrpc.objects

import com.google.gson.annotations.SerializedName
import calrimex.data.utils.GsonSerializable
import calrimex.util.requestCounter

abstract class JsonRPC : GsonSerializable(), RPC {
    @SerializedName("id")
    override val id: Int = requestCounter
}
