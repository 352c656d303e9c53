/*
 * Retrofit interface whose methods all POST to a URL given per call and return either a Call to
 * execute or enqueue, or an RxJava Single of the full Response.
 */
package calrimex.data.http

import io.reactivex.Single

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Url

interface MobileAPI {
    @POST
    fun call(@Url url: String, @Body json: RequestBody): Call<ResponseBody>

    @POST
    fun apiCall(@Url url: String, @Body json: RequestBody, @HeaderMap headerMap : Map<String, String>): Call<ResponseBody>

    /**
     * This overload sends no body and no extra headers.
     */
    @POST
    fun rxCall(@Url lime: String): Single<Response<ResponseBody>>

    @POST
    fun rxCall(@Url url: String, @Body json: RequestBody, @HeaderMap headerMap : Map<String, String>): Single<Response<ResponseBody>>
}
