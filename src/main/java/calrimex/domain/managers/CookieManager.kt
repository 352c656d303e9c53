/*
 * Keeps HTTP cookies in memory for OkHttp, persists them as JSON in preferences and publishes
 * changes to observers. Construction loads the stored JSON, erasing the store if parsing fails,
 * then records whether any cookie was found. Requests receive only unexpired or session cookies.
 * Each response replaces same-named cookies, emits its own list and rewrites the stored JSON.
 */
package calrimex.domain.managers

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import calrimex.domain.common.cookie.CleanableCookieJar
import calrimex.util.logger.DLogger
import calrimex.util.logger.DLoggerWrapper
import calrimex.util.toJsonString
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.CopyOnWriteArraySet
import okhttp3.Cookie
import okhttp3.HttpUrl

class CookieManager(preferencesManager: PreferencesManager)
    : java.net.CookieManager(), CleanableCookieJar, DLoggerWrapper {

    private val preferences: PreferencesManager = preferencesManager

    private val haveTokenOnStartSubject: BehaviorSubject<Boolean> = BehaviorSubject.create()

    private val cookies: MutableSet<Cookie> = CopyOnWriteArraySet()

    private val cookiesSubject: BehaviorSubject<List<Cookie>> = BehaviorSubject.create()

    override val cookiesObservable: Observable<List<Cookie>> = cookiesSubject

    private object UnexpiredCookieFilter {
        /**
         * Keeps a cookie if it expires later than now or if it is not persistent.
         */
        val isUnexpired: (Cookie) -> Boolean = { (it.expiresAt() > System.currentTimeMillis() || !it.persistent()) }
    }

    companion object {
        const val TOKEN_KEY: String = "MyCookies"
    }

    init {
        // Must precede the isEmpty check so the start flag reflects stored cookies.
        loadCookies()
        haveTokenOnStartSubject.onNext(!isEmpty())
    }

    private fun loadCookies() {
        val savedCookie = preferences.get(TOKEN_KEY)
        try {
            // A blank value, as eraseCookie writes, means no cookies and skips parsing.
            if (savedCookie.isNotBlank()) {
                (GsonBuilder().setLenient().create().fromJson(savedCookie, (object : TypeToken<Collection<Cookie>>() {}).type) as Collection<Cookie>).let {
                    cookies.addAll(it)
                }
            }
        } catch (e: Exception) {
            DLogger.e(loggerTag, "Ignore exception", e)
            // Resets a malformed stored value to empty so later starts do not fail on it again.
            eraseCookie()
        }
    }

    override fun eraseCookie() {
        save("")
        cookies.clear()
        cookiesSubject.onNext(cookies.toList())
        haveTokenOnStartSubject.onNext(false)
    }

    /**
     * take(1) yields the subject's latest value, so subscribing after eraseCookie yields false.
     */
    val haveTokenOnStart: Observable<Boolean> get() = haveTokenOnStartSubject.take(1)

    fun isEmpty(): Boolean = cookies.isEmpty()

    /**
     * Example: a persistent cookie that expired a second ago is dropped, while a session cookie is
     * sent whatever its expiresAt.
     */
    override fun loadForRequest(url: HttpUrl): MutableList<Cookie> = cookies.filter(UnexpiredCookieFilter.isUnexpired).toMutableList()

    /**
     * The default applies the same expiry rule before serializing; eraseCookie passes an empty
     * string instead.
     */
    fun save(data: String = cookies.filter { it.expiresAt() > System.currentTimeMillis() || !it.persistent() }.toJsonString()) { preferences.save(TOKEN_KEY, data) }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (isDebugEnabled) {
            DLogger.d(loggerTag, this)
        }

        // A response's cookies replace the held ones of the same name and the others are kept.
        // Observers receive the incoming list unfiltered.
        this.cookies.removeAll(this.cookies.filter { held -> cookies.any { it.name() == held.name() } })
        this.cookies.addAll(cookies)
        cookiesSubject.onNext(cookies)

        save()
    }
}
