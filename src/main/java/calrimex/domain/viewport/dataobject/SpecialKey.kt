/*
 * Gson-mapped special key; missing fields fall back to the placeholder title and Int.MAX_VALUE
 * written as text.
 */
package calrimex.domain.viewport.dataobject

import com.google.gson.annotations.SerializedName

data class SpecialKey(
  @SerializedName("title")
  var title: String = "Unkwn",
  @SerializedName("id")
  var id: String = Int.MAX_VALUE.toString()
)
