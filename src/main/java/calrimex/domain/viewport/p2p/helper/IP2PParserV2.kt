/*
 * Contract for a parser that is fed raw bytes and JSON updates and publishes results of type T on
 * output, with Delegate carrying outgoing payloads.
 */
package calrimex.domain.viewport.p2p.helper

import com.google.gson.JsonObject

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

interface IP2PParserV2<T> {
    interface Delegate {
        fun send(payload: String)
        fun sendViaP2P(payload: String)
    }

    fun registerObservable(observable: Observable<ByteArray>): Disposable

    val output: Observable<T>

    fun onUpdate(jsonObject: JsonObject)
    fun onData(byteArray: ByteArray)
    fun reset()
}
