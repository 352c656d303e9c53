/*
 * Adds no members to IDomainBaseClient; DomainRdClient implements it.
 */
package calrimex.domain.model

interface IDomainRdClient: IDomainBaseClient
