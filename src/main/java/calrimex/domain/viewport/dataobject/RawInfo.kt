/*
 * Gson target for the raw info block: supported feature names, special key entries and a p2p
 * version string.
 */
package calrimex.domain.viewport.dataobject

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-arg constructor and Gson keeps these empty
 * values for keys absent from the JSON.
 */
data class RawInfo(
  @SerializedName("supportedFeatures")
  var supportedFeatures: List<String> = ArrayList(),

  @SerializedName("specialKeys")
  var specialKeys: List<SpecialKey> = ArrayList(),

  @SerializedName("p2pVersion")
  var p2pVersion: String = ""
)
