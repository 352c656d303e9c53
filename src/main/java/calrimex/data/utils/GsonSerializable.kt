/*
 * Serializable base class whose toString returns the object's JSON string.
 */
package calrimex.data.utils

import calrimex.util.toJsonString
import java.io.Serializable

abstract class GsonSerializable : Serializable {
    override fun toString(): String = this.toJsonString()
}
