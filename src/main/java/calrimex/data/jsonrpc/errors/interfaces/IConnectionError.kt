/*
 * Connection error set: base errors plus seven traits covering connect, pro, password,
 * demo-machine, connection-limit and user-state failures.
 */
package calrimex.data.jsonrpc.errors.interfaces

interface IConnectionError : IBaseErrors, IConnectError, IUserIsNotProError, IWrongConnectionPasswordError,
    IDemoMachineIsBusyError, ITooManyConnectionsError, IUserIsNotActivatedError, IUserIsNotSetError
