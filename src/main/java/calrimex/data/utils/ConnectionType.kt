/*
 * Declares a member-less marker annotation kept only in source code.
 */
package calrimex.data.utils

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Retention(value = AnnotationRetention.SOURCE)
annotation class ConnectionType
