/*
 * Abstract BaseScreenFragment subclass that declares no members and is marked deprecated.
 */
package calrimex.presentation.fragments

@Deprecated("Unused")
abstract class PortraitBaseScreenFragment : BaseScreenFragment()
