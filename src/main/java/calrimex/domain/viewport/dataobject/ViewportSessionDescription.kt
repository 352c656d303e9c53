/*
 * Describes a viewport session as read by Gson, nesting ClientAdminRights and RawInfo so that
 * admin status and special keys come from one parsed object. Every field defaults to an empty
 * string or a default nested instance, so absent keys still leave usable values.
 */
package calrimex.domain.viewport.dataobject

import com.google.gson.annotations.SerializedName

data class ViewportSessionDescription(
  @SerializedName("error")
  val error: String = "",
  @SerializedName("ctype")
  val ctype: String = "",
  @SerializedName("client")
  val client: String = "",
  @SerializedName("guid")
  val guid: String = "",
  @SerializedName("maxColors")
  val maxColors: String = "",
  @SerializedName("sessionMode")
  val sessionMode: String = "",
  @SerializedName("clientAdminRights")
  val clientAdminRights: ClientAdminRights = ClientAdminRights(),
  @SerializedName("rawInfo")
  val rawInfo: RawInfo = RawInfo(),
  @SerializedName("wireless")
  val wireless: String = "",
  @SerializedName("p2pVersion")
  val p2pVersion: String = ""
)
