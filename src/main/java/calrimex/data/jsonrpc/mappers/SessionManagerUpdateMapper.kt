/*
 * Splits one stream of server JSON notifications into three session streams: cookies, a Google API
 * token and logout by the server. Each stream first sends every notification through a mapper that
 * looks up its method in RequestMethodsFromServer and passes on only the wanted kind. An extractor
 * then reads one string param, or a predicate keeps only true values. Cookie strings are parsed
 * against the base URL that the Delegate supplies. Each getter builds a new chain on every access,
 * so each caller subscribes to updateObservable separately.
 */
package calrimex.data.jsonrpc.mappers

import calrimex.data.jsonrpc.objects.JsonNotification
import calrimex.data.utils.Methods.RequestMethodsFromServer
import calrimex.domain.mapping.SessionManagerUpdateObservable
import calrimex.util.logger.DLoggerWrapper
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import okhttp3.Cookie
import okhttp3.HttpUrl

class SessionManagerUpdateMapper(
    private val updateObservable: Observable<JsonNotification>,
    private val delegate: Delegate
) : SessionManagerUpdateObservable, DLoggerWrapper {

    /**
     * Each valid cookie is wrapped in a one-element list, so a SET_COOKIE notification yields a
     * list of size one or nothing.
     */
    override val cookieObservable: Observable<List<Cookie>>
        get() = updateObservable
            .flatMap(CookieNotificationMapper)
            .map(CookieStringExtractor)
            .flatMap {
                // The inner source completes after its one cookie, so flatMap releases it. A
                // cookie string that Cookie.parse rejects emits nothing.
                Observable.create<List<Cookie>> { observer ->
                    Cookie.parse(delegate.baseURL, it)?.let {
                        observer.onNext(listOf(it))
                    }
                    observer.onComplete()
                }
            }

    /**
     * Emits the g_api_token param of each SET_GOOGLE_API_TOKEN notification; other notifications
     * emit nothing.
     */
    override val googleAPITokenObservable: Observable<String>
        get() = updateObservable
            .flatMap(GoogleTokenNotificationMapper)
            .map(GoogleTokenExtractor)

    /**
     * Emits true once per LOGOUT notification and never false, because TruePredicate drops the
     * false values that the mapper gives to other known methods.
     */
    override val logoutByServerObservable: Observable<Boolean>
        get() = updateObservable
            .flatMap(LogoutNotificationMapper)
            .filter(TruePredicate)

    /**
     * Cookie.parse takes the domain and path defaults of each cookie from this URL.
     */
    interface Delegate {
        val baseURL: HttpUrl
    }

    private object CookieNotificationMapper : Function<JsonNotification, ObservableSource<out JsonNotification>> {
        override fun apply(t: JsonNotification): ObservableSource<out JsonNotification> {
            // Methods missing from RequestMethodsFromServer, and any method other than SET_COOKIE,
            // emit nothing. The source completes either way.
            return Observable.create<JsonNotification> { observer ->
                RequestMethodsFromServer.values().find { it.method == t.method }?.let {
                    if (it == RequestMethodsFromServer.SET_COOKIE) {
                        observer.onNext(t)
                    }
                }
                observer.onComplete()
            }
        }
    }

    private object CookieStringExtractor : Function<JsonNotification, String> {
        override fun apply(t: JsonNotification): String {
            // The value is read as a Set-Cookie style string, which Cookie.parse then checks.
            return t.params["cookie"].asString
        }
    }

    private object GoogleTokenNotificationMapper : Function<JsonNotification, ObservableSource<out JsonNotification>> {
        override fun apply(t: JsonNotification): ObservableSource<out JsonNotification> {
            // Uses the same lookup as CookieNotificationMapper but lets only SET_GOOGLE_API_TOKEN
            // through.
            return Observable.create<JsonNotification> { observer ->
                RequestMethodsFromServer.values().find { it.method == t.method }?.let {
                    if (it == RequestMethodsFromServer.SET_GOOGLE_API_TOKEN) {
                        observer.onNext(t)
                    }
                }
                observer.onComplete()
            }
        }
    }

    private object GoogleTokenExtractor : Function<JsonNotification, String> {
        override fun apply(t: JsonNotification): String {
            return t.params["g_api_token"].asString
        }
    }

    // Emits for every known server method; only LOGOUT maps to true
    private object LogoutNotificationMapper : Function<JsonNotification, ObservableSource<out Boolean>> {
        override fun apply(t: JsonNotification): ObservableSource<out Boolean> {
            return Observable.create<Boolean> { observer ->
                RequestMethodsFromServer.values().find { it.method == t.method }?.let {
                    // For example, a SET_COOKIE notification emits false here, and an unknown
                    // method emits nothing.
                    observer.onNext(it == RequestMethodsFromServer.LOGOUT)
                }
                observer.onComplete()
            }
        }
    }

    /**
     * Identity test: keeps true and drops false.
     */
    private object TruePredicate : Predicate<Boolean> {
        override fun test(t: Boolean): Boolean = t
    }
}
