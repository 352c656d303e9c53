/*
 * Add-UA error set: base errors plus add-UA, wrong-password, unset-user and inactive-user errors.
 */
package calrimex.data.jsonrpc.errors.interfaces

interface IAddUAErrors : IBaseErrors, IAddUAError, IWrongConnectionPasswordError, IUserIsNotSetError,
    IUserIsNotActivatedError
