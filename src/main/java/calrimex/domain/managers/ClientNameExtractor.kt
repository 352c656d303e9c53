package calrimex.domain.managers

import calrimex.domain.viewport.dataobject.ViewportSessionDescription
import calrimex.util.replaceSpecialChars
import io.reactivex.functions.Function

object ClientNameExtractor : Function<ViewportSessionDescription, String> {
    override fun apply(startSessionDescription: ViewportSessionDescription): String {
        // The client field passes through replaceSpecialChars before it is returned.
        return startSessionDescription.client.replaceSpecialChars()
    }
}
