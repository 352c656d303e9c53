/*
 * Base fragment that turns off screen rotation through its activity whenever it starts.
 */
package calrimex.presentation.fragments

abstract class PortraitBaseFragment : BaseFragment() {

    override fun onStart() {
        super.onStart()

        baseActivity.setRotationEnabled(false)
    }
}
