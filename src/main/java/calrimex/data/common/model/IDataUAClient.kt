/*
 * Marker subtype of the base client interface with no members.
 */
package calrimex.data.common.model

interface IDataUAClient: IDataBaseClient
