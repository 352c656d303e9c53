/*
 * Error callback that accepts any Throwable and discards it, doing nothing.
 */
package calrimex.domain.managers

internal object IgnoreErrorHandler : (Throwable) -> Unit {
    private fun ignore(error: Throwable) {}

    override fun invoke(error: Throwable) = ignore(error)
}
