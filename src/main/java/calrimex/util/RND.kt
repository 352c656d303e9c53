/*
 * Supplies a shared SecureRandom and non-negative random integers below a bound.
 */
package calrimex.util

import java.security.SecureRandom
import kotlin.math.abs

val random = SecureRandom()

fun randomPositive(bound: Int = 1000) = abs(random.nextInt(bound))
