/*
 * Maps the currently showing screen to a Boolean that is true only when it is the VIEWPORT screen.
 */
package calrimex.domain.managers

import calrimex.presentation.managers.ScreenManager

import io.reactivex.functions.Function

internal object IsViewportScreen : Function<ScreenManager.ShowingScreen, Boolean> {
    override fun apply(screen: ScreenManager.ShowingScreen): Boolean = screen == ScreenManager.ShowingScreen.VIEWPORT
}
