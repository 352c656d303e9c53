/*
 * Maps a session description to a deferred Observable backed by FeaturesEmitter, so the feature
 * list is built only when, and each time, that Observable is subscribed.
 */
package calrimex.domain.managers

import calrimex.domain.viewport.dataobject.ViewportSessionDescription
import calrimex.util.viewport.ViewportFeatures

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

internal object FeaturesMapper : Function<ViewportSessionDescription, ObservableSource<out List<ViewportFeatures.Features>>> {
    override fun apply(startSessionDescription: ViewportSessionDescription)
            : ObservableSource<out List<ViewportFeatures.Features>>
    = Observable.create(FeaturesEmitter(startSessionDescription))
}
