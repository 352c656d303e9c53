/*
 * Adds no members, keeping nullable properties and the default checks.
 */
package calrimex.domain.model

interface IUnsafeDomainRdClient: IUnsafeMutableDomainBaseClient
