package calrimex.domain.managers

import calrimex.domain.viewport.dataobject.ViewportSessionDescription
import io.reactivex.functions.Function

object SessionModeMapper : Function<ViewportSessionDescription, ViewportManager.SessionMode> {

    override fun apply(description: ViewportSessionDescription): ViewportManager.SessionMode {
        // Only mode 1 maps to ONE; every other value, including zero, maps to TWO.
        return when (description.sessionMode.toInt()) {
            1 -> ViewportManager.SessionMode.ONE
            else -> ViewportManager.SessionMode.TWO
        }
    }

}
