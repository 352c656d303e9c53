/*
 * Suspending helper that passes the password to manager.lime.pwd, so it must be called from a
 * coroutine.
 */
package calrimex.domain.managers

internal suspend fun passwordCoroutine(manager: ViewportManager, password: String) {
    manager.lime.pwd(password)
}
