/*
 * Wraps a JSON array of events in a new object under the key "events", forming the batch body
 * HttpUpdateLoop sends.
 */
package calrimex.domain.managers

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import io.reactivex.functions.Function

internal object EventsWrapper : Function<JsonArray, JsonObject> {

    override fun apply(events: JsonArray): JsonObject {
        return JsonObject().apply {
            add("events", events)
        }
    }
}
