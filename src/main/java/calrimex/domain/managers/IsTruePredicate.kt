/*
 * Filters a Boolean stream, letting true values through and dropping every false one.
 */
package calrimex.domain.managers

import io.reactivex.functions.Predicate

internal object IsTruePredicate : Predicate<Boolean> {
    override fun test(value: Boolean): Boolean = value
}
