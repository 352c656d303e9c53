/*
 * Defines error kinds as singleton objects that implement IServerError, each with a fixed numeric
 * code. BaseErrors and its subclasses hold references to these same instances, so errors can be
 * compared by reference or by code. Each object returns its code from a getter rather than a
 * stored field, which still yields the same constant on every call. All codes listed here are
 * distinct, so a code identifies at most one object, and new entries must keep that property.
 */
package calrimex.data.jsonrpc.errors

import calrimex.data.jsonrpc.errors.interfaces.IServerError

object JsonRPCErrorCodes {

    /**
     * Objects are declared out of numeric order (for example -32009 comes before -32008), so no
     * lookup should rely on declaration order to find a code.
     */
    object Errors {
        object LOGIN_ERROR : IServerError {
            override val code: Int
                get() = -32001
        }

        object CONNECT_ERROR : IServerError {
            override val code: Int
                get() = -32003
        }

        object REGISTRY_ERROR : IServerError {
            override val code: Int
                get() = -32004
        }

        object USER_IS_BANNED : IServerError {
            override val code: Int
                get() = -32005
        }

        object RECAPTCHA_ERROR : IServerError {
            override val code: Int
                get() = -32006
        }

        object CLIENT_CHANGED_ERROR : IServerError {
            override val code: Int
                get() = -32007
        }

        object DELETE_CLIENT_ERROR : IServerError {
            override val code: Int
                get() = -32009
        }

        object ADD_UA_ERROR : IServerError {
            override val code: Int
                get() = -32008
        }

        /**
         * Its code, -32002, falls numerically between LOGIN_ERROR and CONNECT_ERROR;
         * DeleteClientsErrors exposes it as unsupportedOperation.
         */
        object UNSUPPORTED_OPERATION_FOR_THIS_USER : IServerError {
            override val code: Int
                get() = -32002
        }

        object USER_IS_NOT_PRO : IServerError {
            override val code: Int
                get() = -32010
        }

        object WRONG_CONNECTION_PASSWORD : IServerError {
            override val code: Int
                get() = -32011
        }

        object DEMO_MACHINE_IS_BUSY : IServerError {
            override val code: Int
                get() = -32012
        }

        object TOO_MANY_CONNECTION : IServerError {
            override val code: Int
                get() = -32013
        }

        object USER_IS_NOT_ACTIVATED : IServerError {
            override val code: Int
                get() = -32015
        }

        object FACEBOOK_ACCOUNT_CONFLICT : IServerError {
            override val code: Int
                get() = -32016
        }

        object USER_NOT_SET : IServerError {
            override val code: Int
                get() = -32017
        }

        object NOT_SUPPORT_PROTOCOL : IServerError {
            override val code: Int
                get() = -32020
        }

        /**
         * These two codes lie in the JSON-RPC 2.0 predefined range, while the other negative codes
         * lie in its -32000 to -32099 server-error range.
         */
        object INVALID_METHOD_FOR_THIS_STATE : IServerError {
            override val code: Int
                get() = -32600
        }

        object METHOD_NOT_FOUND : IServerError {
            override val code: Int
                get() = -32601
        }

        object DUPLICATION_REQUEST_ID : IServerError {
            override val code: Int
                get() = -32094
        }

        object BAD_PARAMS : IServerError {
            override val code: Int
                get() = -32095
        }

        object EXTERNAL_DB_ERROR : IServerError {
            override val code: Int
                get() = -32096
        }

        object EXTERNAL_ERROR : IServerError {
            override val code: Int
                get() = -32097
        }

        object EXTERNAL_UNKNOWN_ERROR : IServerError {
            override val code: Int
                get() = -32099
        }

        /**
         * This code and the three after it are positive, unlike every code above, so they cannot
         * collide with the negative server codes.
         */
        object SOCKET_EXCEPTION : IServerError {
            override val code: Int
                get() = 111
        }

        object TIMEOUT: IServerError {
            override val code: Int
                get() = 408
        }

        object SERVER_IS_UNAVILABLE : IServerError {
            override val code: Int
                get() = 113
        }

        object NETWORK_DISABLED_BY_USER : IServerError {
            override val code: Int
                get() = 112
        }
    }
}
