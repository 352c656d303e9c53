/*
 * Forwards each connection type string to the view's updateConnectionType.
 */
package calrimex.presentation.presenters

class ConnectionTypeBinder(private val view: ViewportPresenter.View): (String)->Unit {

    override fun invoke(connectionType: String) {
        view.updateConnectionType(connectionType)
    }
}
