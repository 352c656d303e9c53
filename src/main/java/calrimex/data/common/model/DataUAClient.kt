/*
 * Concrete client model whose fields all come from the shared base.
 */
package calrimex.data.common.model

class DataUAClient: DataBaseClient(), IDataUAClient
