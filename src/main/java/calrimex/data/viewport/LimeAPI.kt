/*
 * Declares the session's HTTP endpoints for Retrofit. Each is a POST under /{sid}/{cookie}/ or
 * /{lang}.{sid}/{cookie}/, and every one sends the User-Agent header. Lime calls only the
 * overloads that take lang.
 */
package calrimex.data.viewport

import com.google.gson.JsonObject

import calrimex.domain.viewport.dataobject.ViewportSessionDescription

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

internal interface LimeAPI {
    /**
     * The leading slash makes these paths resolve from the host root, replacing any path included
     * in the base URL.
     */
    @POST("/{sid}/{cookie}/pwd")
    @Deprecated("Use a new version instead")
    fun pwd(
            @Path("sid") sid: String,
            @Path("cookie") cookie: String,
            @Header("User-Agent") userAgent: String,
            @Body password: RequestBody): Call<ResponseBody>

    /**
     * With lang "en" and sid "s" the first segment becomes "en.s"; Retrofit URL-encodes the path
     * values.
     */
    @POST("/{lang}.{sid}/{cookie}/pwd")
    fun pwd(
            @Path("lang") lang: String,
            @Path("sid") sid: String,
            @Path("cookie") cookie: String,
            @Header("User-Agent") userAgent: String,
            @Body password: RequestBody): Call<ResponseBody>

    @POST("/{sid}/{cookie}/start")
    fun start(
            @Path("sid") sid: String,
            @Path("cookie") cookie: String,
            @Header("User-Agent") userAgent: String,
            @Body json: JsonObject): Call<ViewportSessionDescription>

    @POST("/{lang}.{sid}/{cookie}/start")
    fun start(
            @Path("lang") lang: String,
            @Path("sid") sid: String,
            @Path("cookie") cookie: String,
            @Header("User-Agent") userAgent: String,
            @Body json: JsonObject): Call<ViewportSessionDescription>

    @POST("/{sid}/{cookie}/sysinfo")
    @Deprecated("Use a new version instead")
    fun sysinfo(
            @Path("sid") sid: String,
            @Path("cookie") cookie: String,
            @Header("User-Agent") userAgent: String): Call<ResponseBody>

    /**
     * Sends no body and returns the response body unparsed.
     */
    @POST("/{lang}.{sid}/{cookie}/sysinfo")
    fun sysinfo(
            @Path("lang") lang: String,
            @Path("sid") sid: String,
            @Path("cookie") cookie: String,
            @Header("User-Agent") userAgent: String): Call<ResponseBody>

    /**
     * Unlike the lang overload, this one has Gson convert the response to a JsonObject instead of
     * returning the raw body.
     */
    @POST("/{sid}/{cookie}/update")
    fun update(
            @Path("sid") sid: String,
            @Path("cookie") cookie: String,
            @Header("User-Agent") userAgent: String,
            @Body json: JsonObject): Call<JsonObject>

    @POST("/{lang}.{sid}/{cookie}/update")
    fun update(
            @Path("lang") lang: String,
            @Path("sid") sid: String,
            @Path("cookie") cookie: String,
            @Header("User-Agent") userAgent: String,
            @Body json: JsonObject): Call<ResponseBody>
}
