package calrimex.domain.mapping

import io.reactivex.Observable
import okhttp3.Cookie

interface SessionManagerUpdateObservable {
    val logoutByServerObservable: Observable<Boolean>
    /**
     * Emits the whole cookie list each time, not single cookies.
     */
    val cookieObservable: Observable<List<Cookie>>
    val googleAPITokenObservable: Observable<String>
}
