/*
 * Turns a reboot outcome into the manager State it leads to: OK becomes RUNNING and FAILED becomes
 * FAILED.
 */
package calrimex.domain.managers

import calrimex.domain.managers.ViewportManager.RebootResult
import calrimex.domain.managers.ViewportManager.State

import io.reactivex.functions.Function

internal object RebootResultMapper : Function<RebootResult, State> {
    override fun apply(result: RebootResult): State = when (result) {
        RebootResult.OK -> State.RUNNING
        RebootResult.FAILED -> State.FAILED
    }
}
