/*
 * Parses each string in the list as JSON with Gson's JsonParser and collects the resulting
 * elements, in input order, into one JsonArray.
 */
package calrimex.domain.managers

import com.google.gson.JsonArray
import com.google.gson.JsonParser

import io.reactivex.functions.Function

internal class JsonParseMapper(private val manager: ViewportManager) : Function<List<String>, JsonArray> {
    override fun apply(list: List<String>) = list.map {
        // A string that is not valid JSON makes parse throw, which fails the whole list rather
        // than skipping that entry.
        JsonParser().parse(it)
    }.also {
        // only the logger state is read; no message is built here
        manager.loggerContext.run {
            loggerTag
            isDebugEnabled
        }
    }.let { elements ->
        JsonArray(elements.size).also { array -> elements.forEach { array.add(it) } }
    }
}
