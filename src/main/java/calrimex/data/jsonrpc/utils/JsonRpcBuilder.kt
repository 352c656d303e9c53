/*
 * Builds outgoing JSON-RPC requests: each function takes the method name from a RequestMethods
 * entry, packs its arguments into a params object under fixed keys, and wraps both in a new
 * JsonRequest, which gets its id from JsonRPC at construction. Nothing is sent or kept here;
 * callers pass the returned RPCRequest on.
 */
package calrimex.data.jsonrpc.utils

import com.google.gson.JsonObject
import calrimex.data.jsonrpc.objects.JsonRequest
import calrimex.data.jsonrpc.objects.RPCRequest
import calrimex.data.utils.Methods.RequestMethods
import calrimex.data.utils.jsonObjectOf
import calrimex.util.LoginPass

@Suppress("unused")
object JsonRpcBuilder {

    /**
     * The 2FA code is passed unchanged under the twoFAPassword key.
     */
    fun create2FAAuthRequest(code: String): RPCRequest {
        val method = RequestMethods.TFA_VERIFY.method
        val params = jsonObjectOf("twoFAPassword" to code)
        return JsonRequest(method, params)
    }

    /**
     * Sends only the password with the LINK_UA method; no other key is set.
     */
    fun createAddUACall(password: String): RPCRequest {
        val method = RequestMethods.LINK_UA.method
        val params = jsonObjectOf("password" to password)
        return JsonRequest(method, params)
    }

    /**
     * Shares the LOGIN method with createAuthRequest, and the "type" value, here "facebook", tells
     * the two login forms apart.
     */
    fun createAuthFacebook(facebookToken: String): RPCRequest {
        val method = RequestMethods.LOGIN.method
        val params = jsonObjectOf("type" to "facebook",
                "fb_token" to facebookToken)
        return JsonRequest(method, params)
    }

    /**
     * Password login: the LoginPass login goes out under the "email" key, and "type" is
     * "password".
     */
    fun createAuthRequest(loginPass: LoginPass): RPCRequest {
        val method = RequestMethods.LOGIN.method
        val params = jsonObjectOf(
                "type" to "password",
                "email" to loginPass.login,
                "password" to loginPass.pass)
        return JsonRequest(method, params)
    }

    /**
     * Uses the same REGISTRATION method as createRegisterRequest, adding captcha_token beside the
     * same email and password keys.
     */
    fun createCaptchaResult(email: String, password: String, tokenResult: String): RPCRequest {
        val method = RequestMethods.REGISTRATION.method
        val params = jsonObjectOf(
                "captcha_token" to tokenResult,
                "email" to email,
                "password" to password)
        return JsonRequest(method, params)
    }

    /**
     * The guid and type together pick the client to connect to; createConnectWithPasswordRequest
     * uses the same method.
     */
    fun createConnectRequest(guid: Int, type: String): RPCRequest {
        val method = RequestMethods.CONNECT.method
        val params = jsonObjectOf("guid" to guid, "type" to type)
        return JsonRequest(method, params)
    }

    fun createConnectToDemo(): RPCRequest {
        val method = RequestMethods.CONNECT_TO_DEMO.method
        val params = jsonObjectOf()
        return JsonRequest(method, params)
    }

    /**
     * Same CONNECT method as createConnectRequest, but sends a client_password and a fixed guid of
     * -1 in place of a caller-given guid.
     */
    fun createConnectWithPasswordRequest(password: String, type: String): RPCRequest {
        val method = RequestMethods.CONNECT.method
        val params = jsonObjectOf(
                "client_password" to password,
                "type" to type,
                "guid" to -1)
        return JsonRequest(method, params)
    }

    /**
     * Sends an empty params object, as createLogoutCall does.
     */
    fun createGetAutoLoginTokenRequest(): RPCRequest {
        val method = RequestMethods.GET_AUTOLOGIN_TOKEN.method
        val params = JsonObject()
        return JsonRequest(method, params)
    }

    /**
     * Asks for the client list of the given type under GET_CLIENTS.
     */
    fun createGetListRequest(type: String): RPCRequest {
        val method = RequestMethods.GET_CLIENTS.method
        val params = jsonObjectOf("type" to type)
        return JsonRequest(method, params)
    }

    fun createLogoutCall(): RPCRequest {
        val method = RequestMethods.LOGOUT.method
        val params = JsonObject()
        return JsonRequest(method, params)
    }

    fun createRegisterRequest(email: String, password: String): RPCRequest {
        val method = RequestMethods.REGISTRATION.method
        val params = jsonObjectOf("email" to email, "password" to password)
        return JsonRequest(method, params)
    }

    /**
     * Identifies the client to delete by guid and type, the same pair that createConnectRequest
     * and createUpdateCall use.
     */
    fun createRemoveCall(guid: Int, clientType: String): RPCRequest {
        val method = RequestMethods.DELETE_CLIENT.method
        val params = jsonObjectOf("guid" to guid, "type" to clientType)
        return JsonRequest(method, params)
    }

    /**
     * changedFields is nested whole under "changed_fields", so its keys are sent exactly as the
     * caller built them, next to the guid and type that pick the client.
     */
    fun createUpdateCall(guid: Int, clientType: String, changedFields: JsonObject): RPCRequest {
        val method = RequestMethods.CLIENT_CHANGE.method
        val params = jsonObjectOf(
                "guid" to guid,
                "type" to clientType,
                "changed_fields" to changedFields)
        return JsonRequest(method, params)
    }

    /**
     * Builds, but does not send, a GET_USER_INFO request whose single param fixes "type" to
     * "token".
     */
    fun getUserInfo(): RPCRequest {
        val method = RequestMethods.GET_USER_INFO.method
        val params = jsonObjectOf("type" to "token")
        return JsonRequest(method, params)
    }

}
