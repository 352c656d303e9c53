/*
 * Shared core of the operation error sets: eight protocol and server-side error traits, plus four
 * connection failures (disabled network, unavailable server, socket exception and timeout).
 */
package calrimex.data.jsonrpc.errors.interfaces

interface IBaseErrors : INotSupportProtocolError, IBadParamsError, IExternalDBError, IExternalError,
    IExternalUnknownError, IDuplicateRequestIDError, IInvalidState, IMethodNotFound {
    val networkIsDisabledByUser: IServerError
    val serverIsUnavailable: IServerError
    val socketException: IServerError
    val timeout: IServerError
}
