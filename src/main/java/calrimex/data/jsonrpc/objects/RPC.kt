/*
 * Marks network calls that carry an id, which requests and responses share.
 */
package calrimex.data.jsonrpc.objects

interface RPC : SerializableNetworkCall {
    val id: Int
}
