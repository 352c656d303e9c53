/*
 * Holds a method name and params as a notification; it extends GsonSerializable directly rather
 * than JsonRPC, so it carries no id.
 */
package calrimex.data.jsonrpc.objects

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import calrimex.data.utils.GsonSerializable

class JsonNotification(
        @SerializedName("method")
        override val method: String = "",
        @SerializedName("params")
        override val params: JsonObject = JsonObject()
) : GsonSerializable(), RPCNotification
