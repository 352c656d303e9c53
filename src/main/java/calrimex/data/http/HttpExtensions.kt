package calrimex.data.http

import java.net.SocketException

import kotlinx.coroutines.suspendCancellableCoroutine

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import okhttp3.MediaType
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Suspends until the enqueued call completes. A non-2xx status or a null body throws
 * SocketException, and transport failures are rethrown unchanged. Cancelling the awaiting
 * coroutine cancels the call.
 */
suspend fun <T> Call<T>.await(): T {
    return suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { cancel() }
        enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                if (response.body() != null && response.isSuccessful) {
                    cont.resume(response.body()!!)
                } else {
                    cont.resumeWithException(SocketException("HTTP request failed!"))
                }
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                cont.resumeWithException(t)
            }
        })
    }
}

/**
 * message is evaluated once, immediately. The content type defaults to text/plain.
 */
inline fun requestBody(contentType: MediaType = MediaType.parse("text/plain")!!, crossinline message: () -> String): RequestBody {
    return RequestBody.create(contentType, message())
}
