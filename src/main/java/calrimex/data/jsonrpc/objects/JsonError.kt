/*
 * Reads a JSON-RPC error reply: Gson fills the nested error object and the getters format it, so
 * code 5 with message "x" gives error "Error 5: [5] x".
 */
package calrimex.data.jsonrpc.objects

import com.google.gson.annotations.SerializedName

class JsonError : JsonRPC(), RPC {
    @SerializedName("error")
    private var errorBody: Error = Error()

    val error: String get() = "Error $errorCode: $errorMessage"

    val errorCode: Int get() = errorBody.code

    val errorMessage: String?
        get() = if (errorCode != Int.MIN_VALUE) "[$errorCode] ${errorBody.message}" else errorBody.message

    class Error {
        @SerializedName("code")
        var code: Int = Int.MIN_VALUE
        @SerializedName("message")
        var message: String = ""
    }

}
