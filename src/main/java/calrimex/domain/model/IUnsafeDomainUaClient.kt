/*
 * Adds no members to IUnsafeMutableDomainBaseClient, so properties stay nullable.
 */
package calrimex.domain.model

interface IUnsafeDomainUaClient: IUnsafeMutableDomainBaseClient
