/*
 * Pairs a parsed JSON object with an optional binary payload, plus a protocol version and JSON
 * length that default to -1 when not given.
 */
package calrimex.domain.viewport.dataobject

import com.google.gson.JsonObject

data class JsonWithBinaryData(
  val protocolVersion: Int = -1,
  val jsonDataLength: Int = -1,
  val jsonObject: JsonObject,
  val byteArray: ByteArray? = null
)
