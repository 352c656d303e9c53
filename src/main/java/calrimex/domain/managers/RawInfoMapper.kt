/*
 * Extracts the rawInfo part of a session description, which SpecialKeysMapper can in turn reduce
 * to its special keys.
 */
package calrimex.domain.managers

import calrimex.domain.viewport.dataobject.RawInfo
import calrimex.domain.viewport.dataobject.ViewportSessionDescription

import io.reactivex.functions.Function

internal object RawInfoMapper : Function<ViewportSessionDescription, RawInfo> {
    override fun apply(startSessionDescription: ViewportSessionDescription) = startSessionDescription.rawInfo
}
