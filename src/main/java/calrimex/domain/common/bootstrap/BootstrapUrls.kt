/*
 * Holds fixed base addresses for the stage, dev and prod environments: a site address, an HTTP API
 * address and a WebSocket API host for each.
 */
package calrimex.domain.common.bootstrap

class BootstrapUrls {
    val CALRIMEX_STAGE: String = "https://stage1.acme.example"
    val CALRIMEX_API_HTTP_STAGE: String = "https://mobile-api-stage.acme.example"
    /**
     * WebSocket entries carry no scheme, unlike the HTTP ones.
     */
    val CALRIMEX_API_WS_STAGE: String = "mobile-api-wss-stage.acme.example"
    // Dev
    val CALRIMEX_DEV: String = "http://dev.acme.example"
    val CALRIMEX_API_WS_DEV: String = "192.168.147.82:1338"
    val CALRIMEX_API_HTTP_DEV: String = "http://192.168.147.82:9020"

    val CALRIMEX_PROD: String = "http://acme.example"
    val CALRIMEX_API_HTTP_PROD: String = "https://mobile-api.acme.example"
    val CALRIMEX_API_WS_PROD: String = "mobile-api-wss.acme.example"
}
