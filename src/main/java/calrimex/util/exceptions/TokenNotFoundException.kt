/*
 * Exception for a missing token; the JsonError constructor copies its message and code, while the
 * other constructors leave errorCode null.
 */
package calrimex.util.exceptions

import calrimex.data.jsonrpc.objects.JsonError

class TokenNotFoundException : Exception {

    constructor() : super() {
    }

    constructor(msg: String) : super(msg) {
    }

    constructor(msg: String, cause: Throwable) : super(msg, cause) {
    }

    constructor(jsonError: JsonError) : super(jsonError.errorMessage) {
        errorCode = jsonError.errorCode
    }

    var errorCode: Int? = null
}
