/*
 * Pulls the special keys list out of a RawInfo, such as one produced by RawInfoMapper.
 */
package calrimex.domain.managers

import calrimex.domain.viewport.dataobject.RawInfo
import calrimex.domain.viewport.dataobject.SpecialKey

import io.reactivex.functions.Function

internal object SpecialKeysMapper : Function<RawInfo, List<SpecialKey>> {
    override fun apply(rawInfo: RawInfo) = rawInfo.specialKeys
}
