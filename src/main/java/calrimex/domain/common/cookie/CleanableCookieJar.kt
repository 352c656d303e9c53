/*
 * Adds an operation that erases its cookies to the observable cookie jar.
 */
package calrimex.domain.common.cookie

interface CleanableCookieJar : ObservableCookieJar {
    fun eraseCookie()
}
