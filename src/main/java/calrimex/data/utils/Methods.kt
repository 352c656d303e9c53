/*
 * Holds the method name strings used with the server: constants for calls the client makes,
 * wrapped one-to-one by RequestMethods, and a separate enum of names for requests from the server.
 */
package calrimex.data.utils

object Methods {
    const val CLIENT_CHANGE = "clientChange"
    const val CONNECT = "connect"
    const val CONNECT_TO_DEMO = "demoConnect"
    const val DELETE_CLIENT = "clientDelete"
    const val GET_CLIENT_LIST = "getClientList"
    const val GET_USERINFO = "getUserInfo"
    const val GET_AUTOLOGIN_TOKEN = "getAutologinToken"
    const val LINK_UA = "linkUA"
    const val LOGIN = "login"
    const val LOGOUT = "logout"
    const val REGISTRATION = "registry"
    const val TFA_VERIFY = "twoFaVerify"

    /**
     * Each entry reuses a constant above, so a name changes in one place; GET_USER_INFO and
     * GET_CLIENTS differ from their constant names.
     */
    enum class RequestMethods(val method: String) {
        CLIENT_CHANGE(Methods.CLIENT_CHANGE),
        CONNECT(Methods.CONNECT),
        CONNECT_TO_DEMO(Methods.CONNECT_TO_DEMO),
        DELETE_CLIENT(Methods.DELETE_CLIENT),
        GET_USER_INFO(Methods.GET_USERINFO),
        LOGIN(Methods.LOGIN),
        GET_CLIENTS(Methods.GET_CLIENT_LIST),
        LINK_UA(Methods.LINK_UA),
        LOGOUT(Methods.LOGOUT),
        REGISTRATION(Methods.REGISTRATION),
        TFA_VERIFY(Methods.TFA_VERIFY),
        GET_AUTOLOGIN_TOKEN(Methods.GET_AUTOLOGIN_TOKEN)
    }

    /**
     * LOGOUT here has the same string as the client-side LOGOUT, so the string alone doesn't show
     * direction.
     */
    enum class RequestMethodsFromServer(val method: String) {
        SET_COOKIE("setCookie"),
        SET_GOOGLE_API_TOKEN("setGoogleApiToken"),
        UPDATE_USER("userUpdate"),
        CHANGE_SESSION("sessionChange"),
        LOGOUT("logout"),
        UPDATE("update"),
        UPDATE_DATA_SET("updateDataset")
    }
}
