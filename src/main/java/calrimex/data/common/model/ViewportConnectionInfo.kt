/*
 * Viewport connection settings read from JSON via Gson keys: server URL, language, session ID and
 * cookie.
 */
package calrimex.data.common.model

import com.google.gson.annotations.SerializedName

data class ViewportConnectionInfo(
    @SerializedName("server_url") val serverUrl: String = "",
    @SerializedName("language") val language: String = "",
    @SerializedName("session_id") val sessionId: String = "",
    @SerializedName("cookie") val cookie: String = ""
) {
    companion object {
        /**
         * Equals a default-constructed instance, since all defaults are empty strings.
         */
        val EMPTY: ViewportConnectionInfo = ViewportConnectionInfo("", "", "", "")
    }
}
