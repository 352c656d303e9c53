/*
 * Lets a demo computer pass wherever either client kind is expected.
 */
package calrimex.domain.model

interface IDomainDemoComputer: IDomainUaClient, IDomainRdClient
