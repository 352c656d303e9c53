/*
 * Passes each Boolean through only when it is true.
 */
package calrimex.presentation.presenters

import io.reactivex.functions.Predicate

object TrueFilter: Predicate<Boolean> {

    override fun test(t: Boolean): Boolean {
        return t
    }
}
