package calrimex.domain.managers

import com.google.gson.JsonObject

import io.reactivex.functions.Predicate

/**
 * Пропускает события, только если корутина уже не активна.
 * */
internal class InactiveFilter(private val loop: HttpUpdateLoop) : Predicate<JsonObject> {

    /**
     * Evaluated per batch when it reaches this filter; batches are dropped while updateJob is
     * active.
     */
    override fun test(batch: JsonObject): Boolean = !loop.owner.updateJob.isActive

}
