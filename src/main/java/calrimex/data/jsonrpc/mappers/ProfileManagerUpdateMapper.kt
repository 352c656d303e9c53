package calrimex.data.jsonrpc.mappers

import calrimex.data.jsonrpc.objects.JsonNotification
import calrimex.data.utils.Methods.RequestMethodsFromServer
import calrimex.domain.managers.NetworkManager.ResponseKeys
import calrimex.domain.managers.ProfileManager
import calrimex.domain.mapping.ProfileManagerUpdateObservable
import calrimex.util.logger.DLoggerWrapper
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

/**
 * Reads the profile fields from userUpdate notifications: those the server pushes and those
 * JsonRPCHandler builds from the login, registry, twoFaVerify and getUserInfo replies.
 */
class ProfileManagerUpdateMapper(
    private val updateObservable: Observable<JsonNotification>
) : ProfileManagerUpdateObservable, DLoggerWrapper {

    /**
     * Like the SessionManagerUpdateMapper getters, each read builds a new chain.
     */
    override val statusObservable: Observable<ProfileManager.Status>
        get() = fieldObservable(ResponseKeys.STATUS)
            .flatMap(EnumMapper(ProfileManager.Status.values()))

    override val licenseObservable: Observable<ProfileManager.License>
        get() = fieldObservable(ResponseKeys.LICENSE)
            .flatMap(EnumMapper(ProfileManager.License.values()))

    /**
     * Seconds of licence left, from "pro_seconds"; a value that is not a whole number emits nothing.
     */
    override val dateOfExpireObservable: Observable<Long>
        get() = fieldObservable(ResponseKeys.PRO_SECONDS)
            .flatMap { seconds ->
                seconds.toLongOrNull()?.let { Observable.just(it) } ?: Observable.empty()
            }

    override val emailObservable: Observable<String>
        get() = fieldObservable(ResponseKeys.EMAIL)

    override val masterObservable: Observable<String>
        get() = fieldObservable(ResponseKeys.MASTER)

    override val displayNameObservable: Observable<String>
        get() = fieldObservable(ResponseKeys.DISPLAY_NAME)

    private fun fieldObservable(key: String): Observable<String> =
        updateObservable.flatMap(FieldExtractor(key))

    /**
     * Emits the field of a userUpdate notification as a string. Other methods, a missing key, a
     * value that is not a plain JSON value, and a blank value emit nothing, as JsonRPCHandler
     * drops blank getUserInfo fields.
     */
    private class FieldExtractor(private val key: String) : Function<JsonNotification, ObservableSource<out String>> {
        override fun apply(t: JsonNotification): ObservableSource<out String> {
            if (t.method != RequestMethodsFromServer.UPDATE_USER.method) return Observable.empty()
            val value = t.params[key]
            if (value == null || !value.isJsonPrimitive) return Observable.empty()
            val text = value.asString
            return if (text.isNotBlank()) Observable.just(text) else Observable.empty()
        }
    }

    /**
     * Matches the text to a constant by name, ignoring case; an unknown text emits nothing.
     */
    private class EnumMapper<T : Enum<T>>(private val values: Array<T>) : Function<String, ObservableSource<out T>> {
        override fun apply(t: String): ObservableSource<out T> =
            values.find { it.name.equals(t, ignoreCase = true) }
                ?.let { Observable.just(it) } ?: Observable.empty()
    }
}
