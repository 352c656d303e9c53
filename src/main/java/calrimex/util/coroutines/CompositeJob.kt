/*
 * Groups coroutine Jobs so they can be cancelled together, with a flag that records the last
 * cancel and is cleared by any later add or addAll.
 */
package calrimex.util.coroutines

import kotlinx.coroutines.Job
import java.util.concurrent.CancellationException

class CompositeJob {

    private val jobs: MutableList<Job> = mutableListOf()
    private var cancelled = false

    private fun resetCancelled() {
        if (cancelled) {
            cancelled = false
        }
    }

    fun add(job: Job): Boolean {
        return jobs.add(job).also { resetCancelled() }
    }

    fun addAll(vararg jobs: Job): Boolean {
        return this.jobs.addAll(jobs).also { resetCancelled() }
    }

    /**
     * Cancels the held jobs only when not already cancelled, then empties the list so later adds
     * start a fresh group; remove drops a job without cancelling it.
     */
    fun cancel() {
        try {
            if (!cancelled) {
                jobs.filter { !cancelled }.forEach { it.cancel() }
            }
            jobs.clear()
            cancelled = true
        } catch (e: CancellationException) {
            e.printStackTrace()
        }
    }

    fun isActive(): Boolean {
        return jobs.any { it.isActive }
    }

    fun remove(job: Job): Boolean {
        return jobs.remove(job)
    }
}
