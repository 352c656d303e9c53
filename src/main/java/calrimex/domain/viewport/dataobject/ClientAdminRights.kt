package calrimex.domain.viewport.dataobject

import com.google.gson.annotations.SerializedName

data class ClientAdminRights(
  @SerializedName("id")
  val id: String = "0") {
  /**
   * True only for id "1"; a non-numeric id reads as no admin rights.
   */
  val hasAdmin: Boolean
    get() = id.toIntOrNull() == 1
}
