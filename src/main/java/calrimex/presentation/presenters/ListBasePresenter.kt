/*
 * Base for list presenters. It holds keyboard and profile managers, a delegate that performs
 * logout, and a View contract for alerts, snackbars and opening a viewport. Its two ordering
 * helpers sort items into online non-demo by name, then offline non-demo by name, then at most one
 * demo item last. Subclasses override viewShown and viewHidden and must call the base versions.
 */
package calrimex.presentation.presenters

import androidx.annotation.CallSuper
import calrimex.data.common.model.ViewportConnectionInfo
import calrimex.domain.managers.ProfileManager
import calrimex.domain.model.IDomainBaseClient
import calrimex.presentation.managers.KeyboardManager
import calrimex.presentation.renderers.BaseItemModel
import calrimex.presentation.views.IView

abstract class ListBasePresenter(
        val keyboardManager: KeyboardManager,
        val profileManager: ProfileManager,
        val delegate: Delegate,
        open val view: View
) : IPresenter {

    // region Delegate
    interface Delegate {

        /**
         * Called by onInvalidState; the implementer decides how logout happens.
         */
        fun logout()
    }
    // endregion

    // region 'View->Presenter' methods
    fun onInvalidState() {
        delegate.logout()
    }
    // endregion

    // region 'mappers'
    fun <IN : IDomainBaseClient, OUT : BaseItemModel> mapToUI(dataSet: List<IN>, transform: (IN) -> OUT): List<OUT> {

        val result = dataSet.map { transform(it) }

        // Demo items are left out of both online and offline, so each appears at most once.
        val online = result.filter { it.isOnline && !it.isDemo }.sortedBy { it.name }

        val offline = result.filter { !it.isOnline && !it.isDemo }.sortedBy { it.name }

        // Only the first demo item is kept, and any others are dropped. For example, [B online, A
        // online, C offline, D demo, E demo] gives [A, B, C, D].
        val demo = result.firstOrNull { it.isDemo }

        return if (demo != null) {
            online + offline + demo
        } else {
            online + offline
        }
    }

    /**
     * Applies mapToUI's ordering to a list that is already mapped. As a member extension, it can
     * be called only within this presenter or its subclasses.
     */
    fun <OUT : BaseItemModel> List<OUT>.sortForUI(): List<OUT> {

        val online = filter { it.isOnline && !it.isDemo }.sortedBy { it.name }

        val offline = filter { !it.isOnline && !it.isDemo }.sortedBy { it.name }

        val demo = firstOrNull { it.isDemo }

        return if (demo != null) {
            online + offline + demo
        } else {
            online + offline
        }
    }
    // endregion

    // region Presenter->View methods
    interface View : IView {

        /**
         * By default the cancel button is hidden and the action does nothing.
         */
        fun showAlertDialog(message: String, hideCancelButton: Boolean = true, action: (() -> Unit) = {})

        fun showSnackbar(resID: Int)

        fun showSnackbar(message: String)

        fun showViewport(connectionInfo: ViewportConnectionInfo)
    }
    // endregion

    // region 'IPresenter' methods
    @CallSuper
    override fun viewShown() {

    }

    /**
     * CallSuper makes lint flag overrides that skip super, even though both base bodies are empty.
     */
    @CallSuper
    override fun viewHidden() {

    }
    // endregion
}
