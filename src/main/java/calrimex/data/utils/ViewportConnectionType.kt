package calrimex.data.utils

/**
 * The connection types of the viewport
 */
enum class ViewportConnectionType {
    /**
     * Combined entries pair a base transport with P2P.
     */
    HTTPS,
    WSS,
    P2P,
    WSS_AND_P2P,
    HTTPS_AND_P2P,
    NOT_USED
}
