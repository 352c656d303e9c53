package calrimex.data.utils

/**
 * The connection types of the viewport
 */
enum class ViewportConnectionType {
    /**
     * Combined entries pair a base transport with P2P.
     */
    HTTPS,
    WS,
    P2P,
    WS_P2P,
    HTTPS_P2P,
    UNKNOWN
}
