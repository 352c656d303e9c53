/*
 * Maps a thrown exception, rather than a numeric code, to one of the shared base errors, with no
 * lookup by number.
 */
package calrimex.data.jsonrpc.handlers

import calrimex.data.jsonrpc.errors.interfaces.IServerError
import kotlinx.coroutines.TimeoutCancellationException
import java.net.ConnectException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException

class NetworkExceptionsHandler() {
    fun process(e: Throwable): IServerError {

        // Timeouts and refused connections give socketException; unknown hosts and protocol errors
        // give serverIsUnavailable; anything else, such as a plain IOException, gives
        // externalUnknownError.
        return when {
            e is SocketTimeoutException ||
            e is TimeoutCancellationException ||
            e is TimeoutException ||
            e is ConnectException -> {
                BaseErrorHandler.baseErrors.socketException
            }
            e is UnknownHostException ||
            e is ProtocolException -> {
                BaseErrorHandler.baseErrors.serverIsUnavailable
            }
            else -> {
                BaseErrorHandler.baseErrors.externalUnknownError
            }

        }

    }
}
