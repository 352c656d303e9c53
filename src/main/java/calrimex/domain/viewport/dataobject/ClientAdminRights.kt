/*
 * Wraps a Gson-mapped rights id; hasAdmin is true only when the id parses to 1, and a non-numeric
 * id makes the getter throw NumberFormatException.
 */
package calrimex.domain.viewport.dataobject

import com.google.gson.annotations.SerializedName

data class ClientAdminRights(
  @SerializedName("id")
  val id: String = "0") {
  val hasAdmin: Boolean
    get() = id.toInt() == 1
}
