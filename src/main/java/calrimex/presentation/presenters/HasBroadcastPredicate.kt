/*
 * Filter for a Boolean stream that lets true values through and drops false ones.
 */
package calrimex.presentation.presenters

import io.reactivex.functions.Predicate

object HasBroadcastPredicate : Predicate<Boolean> {
    override fun test(hasBroadcast: Boolean) = hasBroadcast
}
