/*
 * When subscribed, emits one list of Features enum values built from the description's raw
 * supported-feature strings.
 */
package calrimex.domain.managers

import calrimex.domain.viewport.dataobject.ViewportSessionDescription
import calrimex.util.viewport.ViewportFeatures

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

internal class FeaturesEmitter(private val description: ViewportSessionDescription) : ObservableOnSubscribe<List<ViewportFeatures.Features>> {

    override fun subscribe(emitter: ObservableEmitter<List<ViewportFeatures.Features>>) {
        // Unknown strings are dropped and input order is kept, so three strings with one unmatched
        // give a two-entry list.
        description.rawInfo.supportedFeatures
                .mapNotNull { supportedFeature -> ViewportFeatures.Features.values().find { it.string == supportedFeature } }
                .run(emitter::onNext)
    }

}
