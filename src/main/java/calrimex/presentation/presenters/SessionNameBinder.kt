/*
 * Forwards each session name string to the view's setSessionName.
 */
package calrimex.presentation.presenters

class SessionNameBinder(private val view: ViewportPresenter.View): (String)->Unit {

    override fun invoke(sessionName: String) {
        view.setSessionName(sessionName)
    }

}
