/*
 * Immutable presentation-layer record of a client that supplies every BaseItemModel property
 * through its constructor.
 */
package calrimex.presentation.model

import calrimex.domain.model.DomainBaseClient
import calrimex.presentation.renderers.BaseItemModel

/**
 * As a data class, equals compares all ten fields, not just guid.
 */
data class ClientModel(
    override val type: DomainBaseClient.ClientType,
    override val guid: Int,
    override val name: String,
    override val status: String,
    override val photoID: Int,
    override val company: String,
    override val description: String,
    override val isOnline: Boolean,
    override val isReady: Boolean,
    override val isDemo: Boolean
) : BaseItemModel
