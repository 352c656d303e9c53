/*
 * Each read of requestCounter returns a fresh random number below 1000.
 */
package calrimex.util

val requestCounter: Int
    get() = randomPositive()
