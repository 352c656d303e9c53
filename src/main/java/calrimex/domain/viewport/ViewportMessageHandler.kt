/*
 * Turns incoming viewport messages into calls on the Listener. Each message is a JSON object that
 * may come with a byte array. When the byte array is non-empty, only the image entries are read,
 * and their pixel bytes are cut from that shared buffer. Otherwise each top-level key is
 * dispatched in the object's iteration order, and the nested "desktop" and "session" objects are
 * walked key by key. Unknown keys are ignored, and one message can cause several listener calls.
 */
package calrimex.domain.viewport

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import calrimex.domain.viewport.dataobject.JsonWithBinaryData
import calrimex.util.logger.DLoggerWrapper
import calrimex.util.viewport.Display
import calrimex.util.viewport.ImageFrame

import org.webrtc.IceCandidate

class ViewportMessageHandler(val listener: Listener) : DLoggerWrapper {
  interface Listener {
    fun onDisplays(displays: List<Display>)
    fun onImageFrame(imageFrame: ImageFrame)
    fun onIceCandidate(iceCandidate: IceCandidate)
    fun onSessionStarted(reason: Int)
    fun onSessionSuspended(reason: Int)
    fun onSessionResumed(reason: Int)
    fun onSessionStopReason(reason: Int)
    fun onOfferSDP(offer: String)
    fun onP2PJson(json: JsonObject)
    fun onAdminRights(id: String)
    fun onPasswordRequest(repeated: Int)
    fun onCaptureStatus(status: Int)
    fun onRemoteReboot(result: Int)
  }

  /**
   * A null or empty byte array falls through to the JSON-only path below.
   */
  fun handle(binaryJson: JsonWithBinaryData) {
    binaryJson.byteArray?.takeIf { bytes -> bytes.isNotEmpty() }?.let { bytes ->
      with(binaryJson.jsonObject) {
        if (has("images") or has("image")) {
          // Images are packed back to back in the byte array, in the same order as the "images"
          // entries; a lone "image" is taken as a list of one.
          var offset = 0
          (get("images") ?: JsonArray().apply { add(get("image")) }).asJsonArray.forEach { elem ->
            with(elem.asJsonObject) {
              // When "l" is missing, negative or larger than the bytes left, the frame gets null
              // data and the offset does not move. For example, with 100 bytes, offset 60 and l
              // 50, only 40 bytes remain, so the next entry still starts at 60.
              val length = get("l")?.asInt
              val imageBytes =
                  if (length != null && length >= 0 && length <= bytes.size - offset) {
                    val imageBytes = bytes.sliceArray(offset until offset + length)
                    offset += length
                    imageBytes
                  } else {
                    null
                  }
              val imageFrame =
                  ImageFrame().apply {
                    imageBinaryData = imageBytes
                    // "x", "y" and "dl" are read without a has() check, so they are required. The
                    // four size fields are optional, and the frame keeps its defaults when they
                    // are absent.
                    x = get("x").asInt
                    y = get("y").asInt
                    delta = get("dl").asInt
                    if (has("sw")) width = get("sw").asString
                    if (has("sh")) height = get("sh").asString
                    if (has("srw")) realWidth = get("srw").asString
                    if (has("srh")) realHeight = get("srh").asString
                  }
              listener.onImageFrame(imageFrame)
            }
          }
        }
      }
      // This return skips all other keys, so a message with binary data but no image keys produces
      // no callbacks.
      return
    }
    with(binaryJson.jsonObject) {
      entrySet().forEach { (key, value) ->
        when (key) {
          "desktop" -> {
            with(value.asJsonObject) {
              entrySet().forEach { (key, value) ->
                when (key) {
                  "displays" -> {
                    val displays: List<Display> =
                        GsonBuilder().create().fromJson(value, object: TypeToken<ArrayList<Display>>() {}.type)
                    listener.onDisplays(displays)
                  }
                  "captureStatus" -> listener.onCaptureStatus(value.asInt)
                }
              }
            }
          }
          "images" -> {
            // In the JSON-only form, image data arrives as the string "d". Every frame is built by
            // map before forEach delivers any of them.
            value.asJsonArray?.map { item ->
              with(item.asJsonObject) {
                ImageFrame().apply {
                  imageString = get("d").asString
                  x = get("x").asInt
                  y = get("y").asInt
                  delta = get("dl").asInt
                  if (has("sw")) width = get("sw").asString
                  if (has("sh")) height = get("sh").asString
                  if (has("srw")) realWidth = get("srw").asString
                  if (has("srh")) realHeight = get("srh").asString
                }
              }
            }?.forEach(listener::onImageFrame)
          }
          "image" -> {
            // Here Gson fills ImageFrame directly, instead of reading the short keys one by one as
            // above.
            val imageFrame = GsonBuilder().create().fromJson<ImageFrame>(value, object: TypeToken<ImageFrame>() {}.type)
            listener.onImageFrame(imageFrame)
          }
          "iceCandidates" -> {
            // The sequence is lazy, so each candidate is built and delivered before the next is
            // parsed. A malformed element therefore fails after the earlier ones have been
            // delivered.
            value.asJsonArray
                .asSequence()
                .map { elm -> elm.asJsonObject }
                .map { peer ->
                  IceCandidate(
                      peer.get("sdpMid").asString,
                      peer.get("sdpMLineIndex").asInt,
                      peer.get("candidate").asString)
                }
                .forEach(listener::onIceCandidate)
          }
          "session" -> {
            with(value.asJsonObject) {
              entrySet().forEach { (key, value) ->
                when (key) {
                  "started" -> {
                    val reason = value.asInt
                    listener.onSessionStarted(reason)
                  }
                  "suspended" -> listener.onSessionSuspended(value.asJsonObject["reason"].asInt)
                  "resumed" -> listener.onSessionResumed(value.asInt)
                  "stopReason" -> listener.onSessionStopReason(value.asInt)
                  "passwordRequest" -> {
                    // A password request without "repeated" is silently dropped by the ?.let.
                    value.asJsonObject["repeated"]?.asInt?.let { repeated -> listener.onPasswordRequest(repeated) }
                  }
                }
              }
            }
          }
          "remoteReboot" -> listener.onRemoteReboot(value.asJsonObject["result"].asInt)
          "offerSdp" -> {
            listener.onOfferSDP(value.asJsonObject["sdp"].asString)
          }
          "p2pBlocks", "p2pPalettes", "p2pBlock" -> {
            // The whole top-level object is passed, not just this key's value. A message holding
            // two of these keys therefore calls onP2PJson twice with the same object.
            listener.onP2PJson(this)
          }
          "clientAdminRights" -> listener.onAdminRights(value.asJsonObject["id"].asString)
          else -> {}
        }
      }
    }
  }
}
