/*
 * Extends OkHttp's CookieJar with an RxJava stream of cookie lists. The companion offers a jar
 * that stores nothing, loads no cookies and emits one empty list.
 */
package calrimex.domain.common.cookie

import io.reactivex.Observable
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

interface ObservableCookieJar : CookieJar {

    companion object {
        /**
         * Each read builds a new instance.
         */
        val NO_COOKIES: ObservableCookieJar
            get() = object : ObservableCookieJar {
                override val cookiesObservable: Observable<List<Cookie>>
                    get() = Observable.just(emptyList())

                override fun loadForRequest(url: HttpUrl?): MutableList<Cookie> = mutableListOf()
                override fun saveFromResponse(url: HttpUrl?, cookies: MutableList<Cookie>?) { }
            }
    }

    val cookiesObservable: Observable<List<Cookie>>
}
