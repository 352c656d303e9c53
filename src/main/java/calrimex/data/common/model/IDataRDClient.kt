/*
 * Marker subtype of the base client interface, declaring no members.
 */
package calrimex.data.common.model

interface IDataRDClient: IDataBaseClient
