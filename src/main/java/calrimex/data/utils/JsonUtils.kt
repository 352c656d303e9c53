package calrimex.data.utils

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import calrimex.data.jsonrpc.objects.JsonNotification
import calrimex.domain.viewport.dataobject.JsonWithBinaryData
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Creates a json object with the receiver as the key and [that] as the value
 */
infix fun String.to(that: String) = JsonObject().apply {
    // this@to is the receiver string, because plain this inside apply is the JsonObject.
    addProperty(this@to, that)
}

inline fun json(block: JsonObject.() -> Unit) = jsonObjectOf().apply(block)

/**
 * Creates a json object from property:value pairs; [JsonElement], [Number], [String] and [Char]
 * values are added as they are, any other value is added as its string form
 * @param pairs used to indicate the property key and property value
 */
fun jsonObjectOf(vararg pairs: Pair<String, Any>) = JsonObject().apply {
    pairs.forEach { p: Pair<String, Any> ->
        val value = p.second
        when (value) {
            is JsonElement -> add(p.first, value)
            is Number -> addProperty(p.first, value)
            is String -> addProperty(p.first, value)
            is Char -> addProperty(p.first, value)
            else -> addProperty(p.first, p.second.toString())
        }
    }
}

/**
 * Builds a [JsonNotification] for the given server method, with the params filled by [block]
 * @param method the method name
 */
inline fun notification(
    method: Methods.RequestMethodsFromServer,
    block: JsonObject.() -> Unit
) = JsonNotification(
    method.method,
    json(block)
)

/**
 * Builds a [JsonNotification] for the user update method
 */
inline fun userUpdate(
    block: JsonObject.() -> Unit
) = notification(Methods.RequestMethodsFromServer.UPDATE_USER, block)

/**
 * @return a map that looks like { "key": "value" }
 */
@Deprecated("Unused")
inline fun Map<String, String>.toJson() = JsonObject().apply {
    forEach { entries -> addProperty(entries.key, entries.value) }
}

/**
 * Convert a list of [JsonElement] into a [JsonArray]
 */
fun <T : JsonElement?> List<T>.toJsonArray(): JsonArray {
    // The size is only an initial capacity; the array still starts empty.
    val arr = JsonArray(this.size)
    forEach { arr.add(it) }
    return arr
}

/**
 * @param byteArray the byte array representation of the json, optionally with metadata
 * @return the json object with the json length parsed as a short in big endian order and
 * binary data
 */
fun jsonObjectFromByteArray(byteArray: ByteArray): JsonWithBinaryData {
    // When there is no type 3 prefix, this default of 2 is the length returned.
    var jsonLength: Short = 2
    var jsonObject: JsonObject
    var binaryData = byteArrayOf()
    val json: ByteArray
    // type 3: two bytes of json length, then the json, then binary data
    if (byteArray.isNotEmpty() && byteArray[0] == 3.toByte()) {
        // A type 3 message needs at least the type byte plus two length bytes.
        if (byteArray.size < 3) {
            throw JsonParseException("Message too short: ${byteArray.size} bytes")
        }
        val lengthBuffer = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN)
        lengthBuffer.put(byteArray[1])
        lengthBuffer.put(byteArray[2])
        // Example: bytes 0x00 0x05 give length 5, so the JSON is at indices 3..7 and binary data
        // starts at 8.
        jsonLength = lengthBuffer.getShort(0)
        // A set high bit reads as a negative short, so lengths over 32767 are rejected; the sum is
        // computed as an Int, keeping both slices in bounds.
        if (jsonLength < 0 || jsonLength + 3 > byteArray.size) {
            throw JsonParseException("Invalid json length $jsonLength for message of ${byteArray.size} bytes")
        }

        json = byteArray.sliceArray(3..jsonLength + 2)
        binaryData = byteArray.sliceArray(jsonLength + 3..byteArray.size - 1)
    } else {
        json = byteArray
    }
    val reader = JsonReader(json.inputStream().reader())
    // Lenient mode accepts non-strict JSON such as unquoted names.
    reader.isLenient = true
    val parse = JsonParser().parse(reader)
    // This throws if the top-level value is not an object.
    jsonObject = parse.asJsonObject

    return JsonWithBinaryData(jsonLength.toInt(), jsonLength.toInt(), jsonObject, binaryData)
}
