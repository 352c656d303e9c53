/*
 * Concrete client model adding nothing to the shared base fields.
 */
package calrimex.data.common.model

class DataRDClient: DataBaseClient(), IDataRDClient
