/*
 * Declares a single refresh operation for objects that can be reset.
 */
package calrimex.util.rx

interface Refreshable {
    fun refresh()
}
