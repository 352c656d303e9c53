/*
 * Builds one OkHttp client and a Retrofit proxy of MobileAPI that send JSON POST requests to paths
 * resolved against a single base URL. The constructor sets everything up once: timeouts in
 * seconds, the cookie jar, and a fixed header map that every apiCall sends. apiCall returns an
 * unexecuted Retrofit Call, so the caller decides whether to execute or enqueue it, for example
 * through the await extension.
 */
package calrimex.data.http

import calrimex.data.common.APPLICATION_JSON_CHARSET_UTF8
import calrimex.util.logger.DLoggerWrapper

import java.util.concurrent.TimeUnit

import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.internal.http2.Header
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class HTTPClient(
        url: HttpUrl,
        cookieJar: CookieJar = CookieJar.NO_COOKIES,
        headers: List<Header> = listOf(),
        connectTimeout: Long = 10L,
        readTimeout: Long = 10L,
        writeTimeout: Long = 10L
) : DLoggerWrapper {

    private var loggingInterceptor: HttpLoggingInterceptor
    private var okHttpClient: OkHttpClient
    private val retrofit : Retrofit
    private var mobileApi : MobileAPI
    private val headers : Map<String, String>

    init {
        loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
        okHttpClient = OkHttpClient().newBuilder()
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .cookieJar(cookieJar)
                .build()

        // The RxJava2 adapter lets MobileAPI's rxCall methods return Single, while apiCall's
        // Call<ResponseBody> needs no adapter.
        retrofit = Retrofit.Builder()
                .baseUrl(url)
                .client(okHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        mobileApi = retrofit.create(MobileAPI::class.java)

        // Caller headers come after the default Content-Type, so a caller header named exactly
        // "Content-Type" replaces it, and among duplicate names the last one wins.
        this.headers = mapOf<String, String>("Content-Type" to APPLICATION_JSON_CHARSET_UTF8) + headers.map{it.name.utf8() to it.value.utf8()}.toMap()

        loggingInterceptor.level = HttpLoggingInterceptor.Level.HEADERS
    }


    @Suppress("DEPRECATION")
    private fun getAppJsonRequestBody(content: String): RequestBody =
        RequestBody.create(MediaType.parse(APPLICATION_JSON_CHARSET_UTF8), content)

    @Suppress("DEPRECATION")
    fun apiCall(uri: String, message: String) : Call<ResponseBody> = mobileApi.apiCall(uri, getAppJsonRequestBody(message), headers)

    /**
     * The identity hash tells apart log lines from several client instances.
     */
    override val loggerTag: String
        get() = "Retrofit@${hashCode()}"
}
