/*
 * Presenter lifecycle contract: the view reports when it is shown and hidden, and presenters also
 * extend DLoggerWrapper.
 */
package calrimex.presentation.presenters

import calrimex.util.logger.DLoggerWrapper

interface IPresenter : DLoggerWrapper {
    fun viewShown()
    fun viewHidden()
}
