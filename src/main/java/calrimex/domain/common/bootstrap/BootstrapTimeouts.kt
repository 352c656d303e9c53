/*
 * Holds fixed HTTP read, write and connect timeouts, each 10.
 */
package calrimex.domain.common.bootstrap

class BootstrapTimeouts {
    val httpReadTimeout : Long = 10
    val httpWriteTimeout : Long = 10
    val httpConnectTimeout : Long = 10
}
