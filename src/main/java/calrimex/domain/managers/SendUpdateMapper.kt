/*
 * Turns each JSON update into its own Observable, fitting an Rx flatMap-style operator that sends
 * the update through SendUpdateObservable.
 */
package calrimex.domain.managers

import com.google.gson.JsonObject

import calrimex.domain.viewport.dataobject.JsonWithBinaryData

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

internal class SendUpdateMapper(private val manager: ViewportManager) :
    Function<JsonObject, ObservableSource<JsonWithBinaryData>> {
    /**
     * Observable.create defers the work: nothing is sent until the result is subscribed, and each
     * subscription sends again.
     */
    override fun apply(jsonObject: JsonObject) = Observable.create(SendUpdateObservable(manager, jsonObject))
}
