/*
 * Adds no members to IDomainBaseClient; DomainUaClient implements it.
 */
package calrimex.domain.model

interface IDomainUaClient: IDomainBaseClient
