package calrimex.data.common

/**
 * Content type for JSON-RPC bodies sent over HTTP.
 */
const val APPLICATION_JSON_CHARSET_UTF8 = "application/json; charset=utf-8"
