/*
 * Drives a remote viewport screen by joining a ViewportManager session to a passive View.
 * viewShown subscribes to the manager's state, feature, speed, display, special-key, admin-rights
 * and client-type streams, and turns each emission into a rebuilt drawer item, a dialog, a
 * progress change or a frame update; viewHidden disposes those subscriptions again. Most user
 * actions (pointer events, drawer clicks) take one sample of the state stream and send a command
 * on Schedulers.io() only when that sample is RUNNING. Drawer clicks are recognised by the Long
 * identifiers in the companion object, some of which encode list positions or key ids.
 * compositeDisposable exists only after viewShown, so any call that touches it must come later.
 */
package calrimex.presentation.presenters

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.view.KeyEvent

import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity

import com.mikepenz.materialdrawer.model.ExpandableDrawerItem
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem

import calrimex.R
import calrimex.data.common.model.ViewportConnectionInfo
import calrimex.data.utils.ViewportConnectionType
import calrimex.data.utils.ViewportEvents
import calrimex.domain.managers.ViewportManager
import calrimex.domain.model.DomainBaseClient
import calrimex.domain.viewport.dataobject.SpecialKey
import calrimex.presentation.items.MenuItem
import calrimex.presentation.managers.FirebaseManager
import calrimex.presentation.managers.KeyboardManager
import calrimex.presentation.managers.OptionsMenuManager
import calrimex.presentation.util.IKeyEventObservable
import calrimex.util.coroutines.CompositeJob
import calrimex.util.logger.DLoggerWrapper
import calrimex.util.viewport.Display
import calrimex.util.viewport.ViewportFeatures
import calrimex.util.viewport.ViewportFrame

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Constructor collaborators are used as follows: keyboardParser and keyboardManager supply typed
 * keys, back presses and the keyboard-open flag; optionsMenuManager supplies toolbar item ids;
 * firebaseManager records the help-dialog event; and connectionInfo is passed to startSession when
 * the state becomes ALIVE.
 */
@Suppress("IMPLICIT_CAST_TO_ANY")
class ViewportPresenter(
        val viewportManager: ViewportManager,
        private val optionsMenuManager: OptionsMenuManager,
        private val keyboardManager: KeyboardManager,
        private val firebaseManager: FirebaseManager,
        private val keyboardParser: IKeyEventObservable,
        private val connectionInfo: ViewportConnectionInfo,
        val view: View
) : IPresenter {

    /**
     * Screen-side operations driven by the presenter; apart from the string lookups, isOpenedMenu
     * is the only UI state the presenter queries.
     */
    interface View {

        fun getActivity(): AppCompatActivity

        /**
         * Formats a string resource with arguments, for example the resolution confirmation filled
         * with a display name and a resolution text.
         */
        fun getString(@StringRes id: Int, vararg value: Any): String
        /**
         * Returns a CharSequence rather than a String; showStopReason uses it for the demo and
         * trial expiry messages and passes the result straight to showAlertDialog.
         */
        fun getText(@StringRes id: Int): CharSequence

        fun resizeViewport(widthPixels: Int, heightPixels: Int)

        fun hideKeyboard()

        fun showKeyboard()

        fun showMenu()
        fun hideMenu()
        /**
         * True while the drawer is open; the pointer handlers drop their input then, and the
         * toolbar HOME item uses it to toggle the drawer.
         */
        fun isOpenedMenu(): Boolean

        fun setSessionName(sessionName: String)

        fun hidePauseButton()
        fun showPauseButton()

        fun hideProgressBar()

        fun setSpecialKeys(specialKeys: List<SpecialKey>)
        /**
         * Called again with a freshly built item each time one of the feature-gated streams emits,
         * and that item carries the same identifier as its previous build.
         */
        fun setMenuItem(item: IDrawerItem<*, *>)
        fun setMenuItems(items: List<IDrawerItem<*, *>>)
        /**
         * Used only for START_AS_ADMIN_ITEM_ID, once the session reports admin rights.
         */
        fun removeMenuItem(id: Long)
        fun openBrowser(systemInfoUrl: String)
        fun collapseItems()
        fun collapseItems(position: Int, notifyItemChanged: Boolean)
        fun showSnackBar(message: String)
        fun showViewportHelpDialog()

        fun cleanDrawer()

        fun close()

        /**
         * Every caller here passes the confirm action as the trailing lambda; the defaults give a
         * cancellable dialog with a cancel button, no cancel callback and a confirm that does
         * nothing.
         */
        fun showAlertDialog(message: CharSequence,
                            hasCancellable: Boolean = true,
                            hideCancelButton: Boolean = false,
                            negativeAction: (() -> Unit)? = null,
                            positiveAction: () -> Unit = {}
        )

        fun hideAlertDialog()

        fun showPasswordDialog()

        fun showProgressBarWithMessage(message: String, buttonName: String = "", buttonAction: (() -> Unit)? = null)

        /**
         * Called from viewShown and again each time the state becomes RUNNING, together with the
         * renewed frame subscription.
         */
        fun resubscribeOnViewportRender()
        fun updateConnectionType(type: String)
        fun updateItem(item: IDrawerItem<*, *>)
        fun updateViewport(bitmap: Bitmap)
        fun updateViewport(frame: ViewportFrame)
        fun showViewportHelpDialogWithChecking()
    }
    /**
     * Created in viewShown and disposed in viewHidden. Before the first viewShown, any access
     * throws UninitializedPropertyAccessException. After viewHidden, RxJava disposes anything
     * added to the disposed container at once, and stopSession reads isDisposed to tell whether
     * the screen is still shown.
     */
    private lateinit var compositeDisposable: CompositeDisposable
    /**
     * The frame stream has its own container so the RUNNING branch of handleStateChange can
     * replace it without touching the other subscriptions; it is null while the screen is hidden.
     */
    private var frameDisposables: CompositeDisposable? = null

    /**
     * Collects the coroutine jobs that call startSession when the state reaches ALIVE.
     */
    private val jobs = CompositeJob()

    /**
     * The cancel action defaults to an empty lambda rather than the View's null default. Each
     * caller in this class confirms with stopSession: confirmSessionClose, the back key in
     * sendKeyPress and the toolbar SESSION_CLOSE item.
     */
    fun showFinishSessionDialog(negativeAction: (() -> Unit)? = {},
                                        positiveAction: () -> Unit
    ) = view.showAlertDialog(view.getString(R.string.finish_session),
            negativeAction = negativeAction,
            positiveAction = positiveAction
    )


    /**
     * Turns a stop reason into a single alert whose only button ends the session. The when is
     * exhaustive over ReasonForStopping with no else, so a new reason constant stops compilation
     * here until it gets a message. Two of the reasons have wording that depends on the client
     * type.
     */
    private fun showStopReason(type: DomainBaseClient.ClientType, reason: ViewportManager.ReasonForStopping) {
        // Removes any progress bar before the dialog appears.
        view.hideProgressBar()
        val reasonMessage: CharSequence = when (reason) {
            ViewportManager.ReasonForStopping.SESSION_TIME_IS_UP ->
                view.getString(R.string.session_has_expired)
            ViewportManager.ReasonForStopping.ACCESS_DENIED ->
                view.getString(R.string.session_declined)
            ViewportManager.ReasonForStopping.ACCESS_TIMEOUT ->
                view.getString(R.string.session_has_been_stopped_by_client)
            ViewportManager.ReasonForStopping.CLIENT_BUSY ->
                view.getString(R.string.client_is_busy)
            ViewportManager.ReasonForStopping.TECHNICIAN_ABORT_SESSION ->
                view.getString(R.string.technician_stopped)
            ViewportManager.ReasonForStopping.TECHNICIAN_LOST_CONNECTION, ViewportManager.ReasonForStopping.TECHNICIAN_DISCONNECT ->
                view.getString(R.string.technician_disconnected)
            // RD clients get the client wording and every other type gets the computer wording.
            // For example, CLIENT_DISCONNECT yields client_has_disconnected for an RD client and
            // computer_has_disconnected for a UA client.
            ViewportManager.ReasonForStopping.CLIENT_LOST_CONNECTION, ViewportManager.ReasonForStopping.CLIENT_DISCONNECT -> when (type) {
                DomainBaseClient.ClientType.RD ->
                    view.getString(R.string.client_has_disconnected)
                else ->
                    view.getString(R.string.computer_has_disconnected)
            }
            ViewportManager.ReasonForStopping.SESSION_TERMINATED ->
                view.getString(R.string.session_has_been_terminated)
            ViewportManager.ReasonForStopping.SESSION_REJECTED_BY_NEW_TRANSACTION -> when (type) {
                DomainBaseClient.ClientType.RD ->
                    view.getString(R.string.new_session_client)
                else ->
                    view.getString(R.string.new_session_computer)
            }
            ViewportManager.ReasonForStopping.UA_UPDATE ->
                view.getString(R.string.ua_updating)
            ViewportManager.ReasonForStopping.COMPANY_UNLINKED ->
                view.getString(R.string.session_stop_unlink_client)
            ViewportManager.ReasonForStopping.SESSION_FAIL_WITH_PASSWORD ->
                view.getString(R.string.wrong_session_password)
            // Only DEMO clients get the demo text; any other type that hits this timeout gets the
            // trial text.
            ViewportManager.ReasonForStopping.SESSION_DEMO_TIMEOUT ->
                if (type == DomainBaseClient.ClientType.DEMO) {
                    view.getText(R.string.demo_session_has_expired)
                } else {
                    view.getText(R.string.trial_session_has_expired)
                }
            ViewportManager.ReasonForStopping.TECHNICIAN_INVALID_ADMINRIGHTS ->
                view.getString(R.string.client_is_busy)
            ViewportManager.ReasonForStopping.SERVER_UNAVAILABLE ->
                view.getString(R.string.pineapple_stopped)
            ViewportManager.ReasonForStopping.SOCKETERROR ->
                view.getString(R.string.internal_error)
            ViewportManager.ReasonForStopping.CONNECTION_FAILURE ->
                view.getString(R.string.connection_failure)
            ViewportManager.ReasonForStopping.OPENGL_TEXTURE_EXCEPTION ->
                view.getString(R.string.too_big_resolution)
        }

        // hideCancelButton leaves confirm as the only button, and confirming calls stopSession,
        // which also closes the screen while it is still shown.
        view.showAlertDialog(reasonMessage, hideCancelButton = true) { stopSession() }
    }

    /**
     * Fixed drawer entries, built once per presenter and pushed to the view on every viewShown:
     * the keyboard item, and a View group holding fit-to-window and actual-size. Unlike the other
     * items, they depend on no feature or state.
     */
    private val drawerItems = arrayListOf(
            PrimaryDrawerItem()
                    .withIdentifier(KEYBOARD_MENU_ITEM_ID)
                    .withIcon(R.drawable.ic_keyboard_black)
                    .withName(R.string.keyboard)
                    .withSelectable(false)
                    .withTextColorRes(R.color.white),
            ExpandableDrawerItem()
                    .withIdentifier(SCREENS_ITEM_ID)
                    .withArrowColorRes(R.color.white)
                    .withIcon(R.drawable.ic_view_black)
                    .withName(R.string.view)
                    .withSelectable(false)
                    .withTextColorRes(R.color.white)
                    .withSubItems(
                            SecondaryDrawerItem()
                                    .withIdentifier(FIT_TO_WINDOW_ITEM_ID)
                                    .withIcon(R.drawable.ic_fit_to_window)
                                    .withSelectable(false)
                                    .withTextColorRes(R.color.white)
                                    .withName(R.string.fit_to_window)
                                    .withLevel(2),
                            SecondaryDrawerItem()
                                    .withIdentifier(ACTUAL_SIZE_ITEM_ID)
                                    .withIcon(R.drawable.ic_actual_size)
                                    .withSelectable(false)
                                    .withTextColorRes(R.color.white)
                                    .withName(R.string.actual_size)
                                    .withLevel(2)
                    )
    )

    /**
     * Subscribed to the keyboard manager's back-press stream in viewShown.
     */
    fun confirmSessionClose() = showFinishSessionDialog { stopSession() }

    /**
     * Sends a pointer move to the session. The pipeline samples the state stream once. Because
     * take(1) comes before filter, a first state other than RUNNING completes the chain, and the
     * move is dropped rather than held until the session runs. observeOn moves the send onto
     * Schedulers.io().
     */
    fun onMove(pointerId: Int, pointerType: Int) {
        if (view.isOpenedMenu()) return

        // Wrapped in a lambda so the event is built and logged on the io thread at send time, and
        // only after the RUNNING check has passed.
        val action = {
            val event = ViewportEvents.mouseMove(pointerId, pointerType)
            logger.debug(wrapper = loggerContext) {
                "Performing action: $event"
            }
            viewportManager.send(event)
        }

        viewportManager.stateObservable
                .map { state -> state == ViewportManager.State.RUNNING }
                .take(1)
                .observeOn(Schedulers.io())
                .filter { hasBroadcast -> hasBroadcast }
                .subscribe { action() }
    }


    /**
     * Same single-sample RUNNING gate as onMove; sends the release with specialKeys passed through
     * unchanged.
     */
    fun onUp(pointerId: Int, pointerType: Int, specialKeys: Int) {
        if (view.isOpenedMenu()) return

        val action = {
            val event = ViewportEvents.buttonReleased(pointerId, pointerType, specialKeys)
            logger.debug(wrapper = loggerContext) {
                "Performing action: $event"
            }
            viewportManager.send(event)
        }

        viewportManager.stateObservable
                .map { state -> state == ViewportManager.State.RUNNING }
                .take(1)
                .observeOn(Schedulers.io())
                .filter { hasBroadcast -> hasBroadcast }
                .subscribe { action() }
    }


    /**
     * Press and release are gated separately, so if the state changes between the two calls, one
     * can be sent while the other is dropped.
     */
    fun onDown(pointerId: Int, pointerType: Int, specialKeys: Int) {
        if (view.isOpenedMenu()) return

        val action = {
            val event = ViewportEvents.buttonPressed(pointerId, pointerType, specialKeys)
            logger.debug(wrapper = loggerContext) {
                "Performing action: $event"
            }
            viewportManager.send(event)
        }

        viewportManager.stateObservable
                .map { state -> state == ViewportManager.State.RUNNING }
                .take(1)
                .observeOn(Schedulers.io())
                .filter { hasBroadcast -> hasBroadcast }
                .subscribe { action() }
    }

    /**
     * The tap is logged before the drawer check, so it is logged even when it is then ignored.
     */
    fun onDoubleTap(normalizedX: Int, normalizedY: Int, buttonID: Int) {
        logger.verbose(wrapper = loggerContext) { "Tap" }

        if (view.isOpenedMenu()) return

        // Two press-release pairs in strict order (press, release, press, release), all sent
        // inside one io callback.
        val action = {
            repeat(2) {
                viewportManager.send(ViewportEvents.buttonPressed(normalizedX, normalizedY, buttonID))
                viewportManager.send(ViewportEvents.buttonReleased(normalizedX, normalizedY, buttonID))
            }
        }

        viewportManager.stateObservable
                .map { state -> state == ViewportManager.State.RUNNING }
                .take(1)
                .observeOn(Schedulers.io())
                .filter { hasBroadcast -> hasBroadcast }
                .subscribe { action() }
    }

    /**
     * Delegates to the manager; nothing is cached here.
     */
    fun getCurrentBitmap(): Bitmap = viewportManager.getCurrentBitmap()

    /**
     * Shown by startAsAdminMenuItemHandler only while the START_AS_ADMIN feature is present and
     * admin rights are missing.
     */
    fun buildStartAsAdminItem(): PrimaryDrawerItem = PrimaryDrawerItem()
            .withIdentifier(START_AS_ADMIN_ITEM_ID)
            .withIcon(R.drawable.ic_account_key_black)
            .withName(R.string.start_as_admin)
            .withSelectable(false)
            .withTextColorRes(R.color.white)

    /**
     * Added by viewShown whenever the feature list contains SYSTEM_INFO.
     */
    fun buildSystemInfoItem(): PrimaryDrawerItem = PrimaryDrawerItem()
            .withIdentifier(SYSTEM_INFO_ITEM_ID)
            .withIcon(R.drawable.ic_system_info_black)
            .withName(R.string.system_info)
            .withSelectable(false)
            .withTextColorRes(R.color.white)

    /**
     * The icon flips with isPause, ic_start_black when true and ic_pause_black when false; the
     * label is R.string.pause in both cases.
     */
    fun buildPauseItem(isPause: Boolean): PrimaryDrawerItem = PrimaryDrawerItem()
            .withIdentifier(PAUSE_ITEM_ID)
            .withIcon(if (isPause) R.drawable.ic_start_black else R.drawable.ic_pause_black)
            .withName(R.string.pause)
            .withSelectable(false)
            .withTextColorRes(R.color.white)

    /**
     * Builds the special-keys group from the session's key list. Each key id is a string parsed
     * with Long.decode, so decimal, 0x or # hex and leading-zero octal are accepted, and anything
     * else throws NumberFormatException. SPECIAL_KEY_ID_BASE is added so that key items stay above
     * the other drawer ids, and onSpecialKeyClicked subtracts it again. Example: id "0x10" becomes
     * identifier 20016, and clicking it sends 16.
     */
    fun buildSpecialKeysItem(specialKeys: List<SpecialKey>): IDrawerItem<*, *> {
        val keys = ArrayList<IDrawerItem<*, *>>()
        specialKeys.forEach {
            val key = SecondaryDrawerItem()
                    .withIdentifier(java.lang.Long.decode(it.id) + SPECIAL_KEY_ID_BASE)
                    .withName(it.title)
                    .withSelectable(false)
                    .withSelectedColorRes(R.color.viewport_drawer_background)
                    .withLevel(2)
                    .withTextColorRes(R.color.white)

            // The hex form in the log uses only the low 32 bits, because of toInt.
            logger.verbose(loggerContext) { "Build special key: " + it.title + ":" + Integer.toHexString(java.lang.Long.decode(it.id).toInt()) }

            keys.add(key)
        }

        return ExpandableDrawerItem()
                .withIdentifier(SPECIAL_KEYS_ID)
                .withIcon(R.drawable.ic_special_keys_black)
                .withSelectedTextColorRes(R.color.green)
                .withName(R.string.specials_keys)
                .withSelectable(false)
                .withTextColorRes(R.color.white)
                .withArrowColorRes(R.color.white)
                .withSubItems(keys)
    }


    /**
     * Builds the speed group with the current speed both selected and disabled, so it cannot be
     * chosen again, and its green disabled text marks it as current. Example: speed HIGH makes
     * highSpeed selected and disabled, leaves the other three enabled, and gives the group the
     * ic_speed_high_black icon. The icon when is exhaustive, so a new speed needs an icon here as
     * well as a sub-item.
     */
    fun buildSpeedItem(speed: ViewportManager.Speed): IDrawerItem<*, *> {
        val lowSpeed = SecondaryDrawerItem()
                .withIdentifier(LOW_SPEED_ID)
                .withIcon(R.drawable.ic_speed_low_black)
                .withName(R.string.low_speed)
                .withSelectable(true)
                .withSelectedColorRes(R.color.viewport_drawer_background)
                .withSetSelected(speed == ViewportManager.Speed.LOW)
                .withSelectedTextColorRes(R.color.green)
                .withDisabledTextColorRes(R.color.green)
                .withEnabled(speed != ViewportManager.Speed.LOW)
                .withLevel(2)
                .withTextColorRes(R.color.white)

        val medSpeed = SecondaryDrawerItem()
                .withIdentifier(MED_SPEED_ID)
                .withIcon(R.drawable.ic_speed_med_black)
                .withSelectedColorRes(R.color.viewport_drawer_background)
                .withSetSelected(speed == ViewportManager.Speed.MEDIUM)
                .withSelectedTextColorRes(R.color.green)
                .withDisabledTextColorRes(R.color.green)
                .withName(R.string.medium_speed)
                .withSelectable(true)
                .withEnabled(speed != ViewportManager.Speed.MEDIUM)
                .withLevel(2)
                .withTextColorRes(R.color.white)

        val highSpeed = SecondaryDrawerItem()
                .withIdentifier(HIGH_SPEED_ID)
                .withIcon(R.drawable.ic_speed_high_black)
                .withSelectedColorRes(R.color.viewport_drawer_background)
                .withSetSelected(speed == ViewportManager.Speed.HIGH)
                .withSelectedTextColorRes(R.color.green)
                .withDisabledTextColorRes(R.color.green)
                .withEnabled(speed != ViewportManager.Speed.HIGH)
                .withName(R.string.high_speed)
                .withSelectable(true)
                .withLevel(2)
                .withTextColorRes(R.color.white)

        val maxSpeed = SecondaryDrawerItem()
                .withIdentifier(MAX_SPEED_ID)
                .withIcon(R.drawable.ic_speed_max_black)
                .withSelectedColorRes(R.color.viewport_drawer_background)
                .withSetSelected(speed == ViewportManager.Speed.MAX)
                .withDisabledTextColorRes(R.color.green)
                .withSelectedTextColorRes(R.color.green)
                .withName(R.string.max_speed)
                .withSelectable(true)
                .withEnabled(speed != ViewportManager.Speed.MAX)
                .withLevel(2)
                .withTextColorRes(R.color.white)

        return ExpandableDrawerItem()
                .withIdentifier(SPEED_ID)
                .withArrowColorRes(R.color.white)
                .withIcon(when (speed) {
                    ViewportManager.Speed.LOW -> R.drawable.ic_speed_low_black
                    ViewportManager.Speed.MEDIUM -> R.drawable.ic_speed_med_black
                    ViewportManager.Speed.HIGH -> R.drawable.ic_speed_high_black
                    ViewportManager.Speed.MAX -> R.drawable.ic_speed_max_black
                })
                .withName(R.string.speed)
                .withSelectable(false)
                .withTextColorRes(R.color.white)
                .withSubItems(listOf(lowSpeed, medSpeed, highSpeed, maxSpeed))
    }


    /**
     * Added unconditionally at the end of viewShown, without any feature check.
     */
    fun buildHelpItem() = PrimaryDrawerItem()
            .withIdentifier(HELP_ITEM_ID)
            .withIcon(R.drawable.ic_help)
            .withName(R.string.show_help_dialog)
            .withSelectable(false)
            .withTextColorRes(R.color.white)


    /**
     * Records the OPEN_HELP Firebase event, then closes the drawer before the dialog appears; the
     * View's showViewportHelpDialogWithChecking, called on RUNNING, is the other way this dialog
     * is reached.
     */
    fun showViewportHelpDialogWithoutChecking() {
        firebaseManager.addFirebaseEvent(FirebaseManager.Event.OPEN_HELP)

        view.hideMenu()
        view.showViewportHelpDialog()
    }

    /**
     * Normal reboot is always offered and safe reboot only for UA clients; viewShown never builds
     * this item for DEMO clients.
     */
    fun buildRebootItem(clientType: DomainBaseClient.ClientType): IDrawerItem<*, *> {
        val rebootList = ArrayList<IDrawerItem<*, *>>()
        rebootList.add(SecondaryDrawerItem()
                .withIdentifier(BASIC_REBOOT_ID)
                .withIcon(R.drawable.ic_normal_reboot)
                .withName(R.string.normal_reboot)
                .withSelectable(false)
                .withLevel(2)
                .withTextColorRes(R.color.white))

        if (clientType == DomainBaseClient.ClientType.UA) {
            rebootList.add(SecondaryDrawerItem()
                    .withIdentifier(SAFE_REBOOT_ID)
                    .withIcon(R.drawable.ic_safe_reboot)
                    .withName(R.string.safe_reboot)
                    .withSelectable(false)
                    .withLevel(2)
                    .withTextColorRes(R.color.white))
        }

        return ExpandableDrawerItem()
                .withIdentifier(REBOOT_ID)
                .withArrowColorRes(R.color.white)
                .withIcon(R.drawable.ic_reboot_black)
                .withName(R.string.remote_reboot)
                .withSelectable(false)
                .withTextColorRes(R.color.white)
                .withSubItems(rebootList)
    }

    /**
     * Decodes a resolution item identifier back into list positions. Example: for 7203, rem(1000)
     * gives 203, dividing by DISPLAY_ID gives 2, so the display index is 1; rem(100) gives 3, so
     * the resolution index is 2. Decoding only round-trips while the display number is at most 9
     * and the resolution number at most 99. It also assumes displays are in the same order as when
     * buildDisplaysItem ran, and an out-of-range index throws IndexOutOfBoundsException.
     */
    fun confirmResolutionChange(displays: List<Display>, identifier: Long) {
        // Resolution item ids are 7000 + 100 * (display index + 1) + (resolution index + 1)
        val displayIndex = identifier.rem(1000) / DISPLAY_ID - 1
        val selectedDisplay = displays[displayIndex.toInt()]
        val resolutionIndex = identifier.rem(DISPLAY_ID) - 1
        val selectedResolution = selectedDisplay.resolutions[resolutionIndex.toInt()]
        // Uses the same prefix stripping as buildDisplaysItem, so the dialog names the display as
        // the drawer does; for instance "1: Main" becomes "Main".
        val displayName = selectedDisplay.name.dropWhile { !it.isLetter() }

        // On confirm, the switch request and then cleanViewport run on the io scheduler, and only
        // if one state sample is RUNNING.
        view.showAlertDialog(view.getString(R.string.resolutionChangeConfirmation, displayName, selectedResolution.toString())) {
            viewportManager.stateObservable
                    .map { state -> state == ViewportManager.State.RUNNING }
                    .take(1)
                    .observeOn(Schedulers.io())
                    .filter { hasBroadcast -> hasBroadcast }
                    .subscribe {
                        viewportManager.send(ViewportEvents.switchResolution(selectedDisplay.id, selectedResolution.widthInt, selectedResolution.heightInt))
                        viewportManager.cleanViewport()
                    }
        }
    }

    /**
     * Builds one expandable per display, each listing its resolutions. Display items get 7000 +
     * 100 * (index + 1), so their last two digits are zero, and the second display's third
     * resolution is 7203 under display item 7200. The current resolution is disabled and, since
     * the later withSelectable call overrides the earlier one, is the only selectable entry. A
     * display shows as selected while isEnable is true.
     */
    fun buildDisplaysItem(displays: List<Display>): IDrawerItem<*, *> {
        val displayItems = displays.mapIndexed { index, display ->
            val resolutionItems = display.resolutions.mapIndexed { rIndex, resolution ->
                SecondaryDrawerItem()
                        .withIdentifier(RESOLUTION_ID + DISPLAY_ID * (index + 1) + (rIndex + 1))
                        .withName(resolution.toString())
                        .withSelectedTextColorRes(R.color.green)
                        .withDisabledTextColorRes(R.color.green)
                        .withEnabled(display.getCurrentResolutionEntry() != resolution)
                        .withSelectable(true)
                        .withLevel(3)
                        .withTextColorRes(R.color.white)
                        .withSelectable(display.getCurrentResolutionEntry() == resolution)
            }

            ExpandableDrawerItem()
                    .withIdentifier(DISPLAYS_ID + DISPLAY_ID * (index + 1))
                    .withName(display.name.dropWhile { !it.isLetter() })
                    .withArrowColorRes(R.color.white)
                    .withSelectedColorRes(R.color.viewport_drawer_background)
                    .withSelectedTextColorRes(R.color.green)
                    .withSelectable(false)
                    .withSetSelected(display.isEnable)
                    .withLevel(2)
                    .withTextColorRes(R.color.white)
                    .withSubItems(resolutionItems)
        }


        return ExpandableDrawerItem()
                .withIdentifier(DISPLAYS_ID)
                .withArrowColorRes(R.color.white)
                .withIcon(R.drawable.ic_displays_black)
                .withName(R.string.displays)
                .withSelectable(false)
                .withTextColorRes(R.color.white)
                .withSubItems(displayItems)
    }

    /**
     * The drawer identifier still carries SPECIAL_KEY_ID_BASE, which is removed before sending,
     * and the log shows the whole identifier in hex. Example: 20016 is logged as 4e30 and sends
     * 16.
     */
    fun onSpecialKeyClicked(id: Long) {
        logger.debug(wrapper = loggerContext) { "Special key clicked (id): ${id.toString(16)}" }

        view.collapseItems()
        view.hideMenu()
        viewportManager.stateObservable
                .map { state -> state == ViewportManager.State.RUNNING }
                .take(1)
                .observeOn(Schedulers.io())
                .filter { hasBroadcast -> hasBroadcast }
                .subscribe {
                    viewportManager.send(ViewportEvents.specialKey(id - SPECIAL_KEY_ID_BASE))
                }

    }


    /**
     * Closes the drawer, then asks the manager for LOW if a single state sample is RUNNING.
     * viewShown also calls whichever speed handler matches the starting speed, once.
     */
    fun onLowSpeedButtonClicked() {
        logger.debug(loggerContext) { "Low speed button is clicked" }
        view.hideMenu()
        view.collapseItems()
        viewportManager.stateObservable
                .map { state -> state == ViewportManager.State.RUNNING }
                .take(1)
                .observeOn(Schedulers.io())
                .filter { hasBroadcast -> hasBroadcast }
                .subscribe {
                    viewportManager.onChangeSpeed(ViewportManager.Speed.LOW)
                }
    }

    /**
     * Same flow as onLowSpeedButtonClicked but for MEDIUM; the high and max handlers below follow
     * it too.
     */
    fun onMediumSpeedButtonClicked() {
        logger.debug(loggerContext) { "Med speed button is clicked" }
        view.hideMenu()
        view.collapseItems()
        viewportManager.stateObservable
                .map { state -> state == ViewportManager.State.RUNNING }
                .take(1)
                .observeOn(Schedulers.io())
                .filter { hasBroadcast -> hasBroadcast }
                .subscribe {
                    viewportManager.onChangeSpeed(ViewportManager.Speed.MEDIUM)
                }
    }

    fun onHighSpeedButtonClicked() {
        logger.debug(loggerContext) { "High speed button is clicked" }
        view.hideMenu()
        view.collapseItems()
        viewportManager.stateObservable
                .map { state -> state == ViewportManager.State.RUNNING }
                .take(1)
                .observeOn(Schedulers.io())
                .filter { hasBroadcast -> hasBroadcast }
                .subscribe {
                    viewportManager.onChangeSpeed(ViewportManager.Speed.HIGH)
                }
    }

    fun onMaxSpeedButtonClicked() {
        logger.debug(loggerContext) { "Max speed button is clicked" }
        view.hideMenu()
        view.collapseItems()
        viewportManager.stateObservable
                .map { state -> state == ViewportManager.State.RUNNING }
                .take(1)
                .observeOn(Schedulers.io())
                .filter { hasBroadcast -> hasBroadcast }
                .subscribe {
                    viewportManager.onChangeSpeed(ViewportManager.Speed.MAX)
                }
    }

    /**
     * Pauses the manager and shows the pause button only when a state sample is RUNNING.
     * onPauseOrResume reaches this method, while the isSuspend subscription in viewShown pauses
     * the manager directly and leaves the button alone.
     */
    fun onPause() {
        logger.debug(loggerContext) { "Pause button is clicked" }

        viewportManager.stateObservable
                .map { state -> state == ViewportManager.State.RUNNING }
                .take(1)
                .observeOn(Schedulers.io())
                .filter { hasBroadcast -> hasBroadcast }
                .subscribe {
                    viewportManager.onPause()
                    view.showPauseButton()
                }

    }

    /**
     * The display is toggled after confirmation, and the last enabled display is never turned off.
     * The server's new display list then rebuilds the displays item.
     */
    @SuppressLint("CheckResult")
    fun onEnableOrDisableDisplay(identifier: Long) {
        // Only the first displays list emitted is handed to DisplayToggleConsumer, together with
        // the identifier.
        viewportManager.displaysObservable
                .take(1)
                .subscribe(DisplayToggleConsumer(this, identifier))
    }

    /**
     * Returns the IPresenter default unchanged; every logger call in this class passes it.
     */
    override val loggerContext: DLoggerWrapper
        get() = super.loggerContext

    /**
     * Reads the admin-rights flag once. Without rights, it asks for confirmation and then sends
     * startAsAdmin if a state sample is RUNNING. With rights, it shows an information dialog with
     * no cancel button. The subscription goes into compositeDisposable, so viewShown must already
     * have run.
     */
    fun onStartAsAdminClicked() {
        logger.verbose(loggerContext) { "User has clicked to start-as-admin" }

        view.hideMenu()
        view.collapseItems()

        viewportManager.adminsRightsObservable
                .take(1)
                .subscribe { hasAdminRights ->
                    when (hasAdminRights) {
                        false -> {
                            view.collapseItems()
                            view.hideMenu()

                            view.showAlertDialog(view.getString(R.string.start_as_admin_phrase)) {
                                viewportManager.stateObservable
                                        .map { state -> state == ViewportManager.State.RUNNING }
                                        .take(1)
                                        .observeOn(Schedulers.io())
                                        .filter { hasBroadcast -> hasBroadcast }
                                        .subscribe {
                                            viewportManager.send(ViewportEvents.startAsAdmin())
                                        }
                            }
                        }
                        true -> {
                            view.showAlertDialog(view.getString(R.string.your_already_have_admin_rights), hideCancelButton = true)
                        }
                    }
                }.also {
                    compositeDisposable.add(it)

                }
    }

    /**
     * Builds the URL from the connectionInfo argument, not from the constructor property of the
     * same name, and hands it to the view to open.
     */
    fun onShowSystemInfo(connectionInfo: ViewportConnectionInfo) {
        val url = viewportManager.getSystemInfoUrl(connectionInfo)
        view.openBrowser(url)
    }

    /**
     * Marks the session failed with OPENGL_TEXTURE_EXCEPTION, a reason that showStopReason maps to
     * the too_big_resolution message.
     */
    fun onUnsupportedTextureSize() {
        viewportManager.setFailedState(ViewportManager.ReasonForStopping.OPENGL_TEXTURE_EXCEPTION)
    }

    /**
     * Fetches the current displays once so confirmResolutionChange can decode the identifier
     * against them; the subscription stays in compositeDisposable until viewHidden.
     */
    fun onChangeResolution(identifier: Long) {
        logger.debug(loggerContext) { "Changing resolution" }
        view.hideMenu()
        view.collapseItems()
        viewportManager.displaysObservable
                .take(1)
                .subscribe { displays ->
                    confirmResolutionChange(displays, identifier)
                }.also {
                    compositeDisposable.add(it)

                }
    }

    /**
     * Waits for one emission of the state stream, whatever its value, then shows a dialog that
     * cannot be cancelled; handleStateChange uses it for the connecting, rebooting and
     * security-lock messages.
     */
    @SuppressLint("CheckResult")
    fun showMessageDialog(@StringRes messageId: Int) {
        viewportManager.stateObservable
                .take(1)
                .subscribe {
                    view.showAlertDialog(view.getString(messageId), hasCancellable = false)
                }
    }

    /**
     * Resumes only if the first state sample is PAUSE, so calling it while running, as the
     * isSuspend subscription may, does nothing.
     */
    fun resumeViewport() {
        logger.debug(wrapper = loggerContext) { "Continuing viewportManager" }

        viewportManager.stateObservable
                .take(1)
                .filter { it == ViewportManager.State.PAUSE }
                .subscribeBy(onNext = {
                    viewportManager.onResume()
                    view.hidePauseButton()
                })
    }

    /**
     * Always tells the manager to stop, but closes the screen only between viewShown and
     * viewHidden, judged by compositeDisposable not yet being disposed. Before the first
     * viewShown, the isDisposed check throws.
     */
    fun stopSession() {
        logger.verbose(loggerContext) { "User stops session" }
        view.hideKeyboard()

        viewportManager.onStopSession()
        if (!compositeDisposable.isDisposed) {
            view.hideProgressBar()
            view.close()
        }
    }

    /**
     * Toggles based on one state sample: PAUSE resumes, RUNNING pauses, and any other state leaves
     * things as they are. Both paths sample the state again before acting, because resumeViewport
     * and onPause carry their own checks.
     */
    fun onPauseOrResume() {
        view.collapseItems()
        view.hideMenu()
        viewportManager.stateObservable
                .take(1)
                .subscribe {
                    when (it) {
                        // resumeViewport hides the button itself after its own check; this direct
                        // call hides it even if that check fails.
                        ViewportManager.State.PAUSE -> {
                            resumeViewport()
                            view.hidePauseButton()
                        }
                        // This path checks for RUNNING again here, and a third time inside
                        // onPause, before the manager is paused.
                        ViewportManager.State.RUNNING -> {
                            viewportManager.stateObservable
                                    .map { state -> state == ViewportManager.State.RUNNING }
                                    .take(1)
                                    .observeOn(Schedulers.io())
                                    .filter { hasBroadcast -> hasBroadcast }
                                    .subscribe {
                                        onPause()
                                        view.showPauseButton()
                                    }
                        }
                        else -> {
                        }
                    }
                }.also {
                    compositeDisposable.add(it)
                }
    }

    /**
     * The safe reboot request is sent after confirmation, and only if a state sample is RUNNING;
     * buildRebootItem offers this item only for UA clients.
     */
    fun onSafeRebootButtonClicked() {
        logger.debug(loggerContext) { "Safe Reboot button is clicked" }
        view.hideMenu()
        view.collapseItems()
        view.showAlertDialog(view.getString(R.string.reboot_confirmation)) {
            viewportManager.stateObservable
                    .map { state -> state == ViewportManager.State.RUNNING }
                    .take(1)
                    .observeOn(Schedulers.io())
                    .filter { hasBroadcast -> hasBroadcast }
                    .subscribe {
                        viewportManager.send(ViewportEvents.safeReboot())
                    }
        }
    }

    /**
     * Same flow as the safe reboot, sending the normal reboot request instead.
     */
    fun onNormalRebootButtonClicked() {
        logger.debug(loggerContext) { "Normal Reboot button is clicked" }
        view.hideMenu()
        view.collapseItems()
        view.showAlertDialog(view.getString(R.string.reboot_confirmation)) {
            viewportManager.stateObservable
                    .map { state -> state == ViewportManager.State.RUNNING }
                    .take(1)
                    .observeOn(Schedulers.io())
                    .filter { hasBroadcast -> hasBroadcast }
                    .subscribe {
                        viewportManager.send(ViewportEvents.normalReboot())
                    }
        }
    }

    /**
     * Flips the soft keyboard to the opposite of what keyboardManager reports. The subscription
     * lives until viewHidden, so every emission of isOpenKeyboard triggers another flip.
     */
    fun onKeyboardButtonClicked() {
        logger.debug(loggerContext) { "Keyboard button is clicked" }
        view.hideMenu()
        view.collapseItems()
        keyboardManager.isOpenKeyboard()
                .subscribe { isOpen ->
                    when (isOpen) {
                        true -> view.hideKeyboard()
                        else -> view.showKeyboard()
                    }
                }
                .let { compositeDisposable.add(it) }

    }

    /**
     * Sends a key as a press immediately followed by a release, on the caller's thread and without
     * the RUNNING gate that the pointer handlers use. The back key opens the finish-session dialog
     * but does not return, so it is still sent to the session as well.
     */
    fun sendKeyPress(keyCode: Int, isSpecial: Boolean = false) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showFinishSessionDialog { stopSession() }
        }
        // Special keys from the keyboard parser send 0 in the second slot, while symbols repeat
        // the key code there; for example, key code 29 as a symbol sends (29, 29, 0) for both
        // press and release.
        if (isSpecial) {
            val pressEvent = ViewportEvents.keyboardKeyPress(keyCode, 0, 0)
            viewportManager.send(pressEvent)

            val upEvent = ViewportEvents.keyboardKeyUp(keyCode, 0, 0)
            viewportManager.send(upEvent)
        } else {
            val pressEvent = ViewportEvents.keyboardKeyPress(keyCode, keyCode, 0)
            viewportManager.send(pressEvent)

            val upEvent = ViewportEvents.keyboardKeyUp(keyCode, keyCode, 0)
            viewportManager.send(upEvent)
        }
    }

    /**
     * Combined transports join their labels with " + ", and NOT_USED yields an empty string. The
     * when is exhaustive, so a new connection type needs a label here.
     */
    fun getConnectionTypeLabel(type: ViewportConnectionType): String = with(view) {
        when (type) {
            ViewportConnectionType.WSS_AND_P2P -> this.getString(R.string.ws) + " + " + this.getString(R.string.peer_to_peer)
            ViewportConnectionType.WSS -> this.getString(R.string.ws)
            ViewportConnectionType.HTTPS_AND_P2P -> this.getString(R.string.https) + " + " + this.getString(R.string.peer_to_peer)
            ViewportConnectionType.HTTPS -> this.getString(R.string.https)
            ViewportConnectionType.P2P -> this.getString(R.string.peer_to_peer)
            ViewportConnectionType.NOT_USED -> ""
        }
    }

    /**
     * Sets up every subscription of the visible screen, and compositeDisposable is created first
     * because everything below adds to it. Each feature-gated item uses combineLatest, so it
     * appears only after both of its sources have emitted. Pause needs PAUSE; special keys need
     * SPECIAL_KEYS and a non-empty list; reboot needs REMOTE_REBOOT and a non-DEMO client; speed
     * needs only a non-empty feature list; displays need DISPLAYS and a non-empty list. An
     * emission that fails its filter leaves the previously pushed item in place.
     */
    override fun viewShown() {
        compositeDisposable = CompositeDisposable().apply {
            // Toolbar ids go to optionsMenuHandler, special-key input is sent with isSpecial true,
            // symbol input is sent as plain keys, and every back press passes filter { true } and
            // asks to close the session.
            addAll(
                    optionsMenuManager.observable.subscribe(::optionsMenuHandler),
                    keyboardParser.specialKeyInput.subscribe { sendKeyPress(it, true) },
                    keyboardParser.symbolInput.subscribe { sendKeyPress(it) },
                    keyboardManager.backPressedObservable.filter { true }.subscribe { confirmSessionClose() }
            )
        }

        frameDisposables = CompositeDisposable().apply {
            // retry resubscribes after each error with no limit; if frameObservable is null, the
            // safe-call chain yields null and !! throws NullPointerException.
            add(viewportManager.frameObservable?.retry()?.subscribe(view::updateViewport)!!)
        }

        // Inside run, unqualified stream names such as stateObservable refer to the manager's
        // observables.
        viewportManager.run {

            // The fixed drawer items are pushed one by one, the connection type is turned into a
            // label, and the session name is delivered on the main thread. Every suspend emission
            // acts: true pauses the manager directly, false goes through resumeViewport. The
            // start-as-admin item is added or removed as the rights flag changes, but only while
            // the features include START_AS_ADMIN, with repeated feature lists ignored. The
            // system-info item is re-added on every features emission that contains SYSTEM_INFO.
            compositeDisposable.addAll(
                    Observable.fromIterable(drawerItems).subscribe(view::setMenuItem),
                    connectionTypeObservable
                            .map { getConnectionTypeLabel(it) }
                            .subscribe(view::updateConnectionType),
                    sessionNameObservable.observeOn(AndroidSchedulers.mainThread()).subscribe(view::setSessionName),
                    isAlive().take(1).subscribe { alive ->
                        if (alive === ViewportManager.State.FAILED || alive === ViewportManager.State.DISCONNECT) {
                            // Only the first liveness value is checked, so a session that is
                            // already FAILED or DISCONNECT closes straight away.
                            stopSession()
                        }
                    },
                    isSuspend().subscribe { isSuspended ->
                        if (isSuspended) viewportManager.onPause() else resumeViewport()
                    },
                    Observable.combineLatest(
                            adminsRightsObservable,
                            featuresObservable.distinctUntilChanged(),
                            BiFunction<Boolean, List<ViewportFeatures.Features>, Pair<List<ViewportFeatures.Features>, Boolean>> { hasAdminRights, features ->
                                Pair(features, hasAdminRights)
                            })
                            .filter { it.first.contains(ViewportFeatures.Features.START_AS_ADMIN) }
                            .map { it.second }
                            .subscribe(::startAsAdminMenuItemHandler),
                    featuresObservable
                            .filter { it.contains(ViewportFeatures.Features.SYSTEM_INFO) }
                            .map { buildSystemInfoItem() }
                            .subscribe(view::setMenuItem),
                    speedObservable.take(1).observeOn(AndroidSchedulers.mainThread()).subscribe {
                        // The starting speed is replayed through the matching click handler, which
                        // closes the drawer and requests that same speed again while RUNNING.
                        when (it) {
                            ViewportManager.Speed.LOW -> onLowSpeedButtonClicked()
                            ViewportManager.Speed.MEDIUM -> onMediumSpeedButtonClicked()
                            ViewportManager.Speed.HIGH -> onHighSpeedButtonClicked()
                            ViewportManager.Speed.MAX -> onMaxSpeedButtonClicked()
                        }
                    },
                    Observable.combineLatest(
                            stateObservable.map { it == ViewportManager.State.PAUSE }.distinctUntilChanged(),
                            featuresObservable,
                            BiFunction<Boolean, List<ViewportFeatures.Features>, Pair<List<ViewportFeatures.Features>, Boolean>> { isPause, features ->
                                Pair(features, isPause)
                            })
                            .filter { it.first.contains(ViewportFeatures.Features.PAUSE) }
                            .map {
                                // Rebuilt whenever the paused flag flips or the features change,
                                // as long as PAUSE is among the features.
                                buildPauseItem(it.second)
                            }.subscribe(view::setMenuItem),
                    Observable.combineLatest(
                            specialKeysObservable,
                            featuresObservable,
                            BiFunction<List<SpecialKey>, List<ViewportFeatures.Features>, Pair<List<ViewportFeatures.Features>, List<SpecialKey>>> { specialKeys, features ->
                                Pair(features, specialKeys)
                            })
                            .filter { it.first.contains(ViewportFeatures.Features.SPECIAL_KEYS) && !it.second.isEmpty() }
                            .map { buildSpecialKeysItem(it.second) }
                            .subscribe(view::setMenuItem),
                    Observable.combineLatest(
                            clientTypeObservable,
                            featuresObservable,
                            BiFunction<DomainBaseClient.ClientType, List<ViewportFeatures.Features>, Pair<List<ViewportFeatures.Features>, DomainBaseClient.ClientType>> { clientType, features ->
                                Pair(features, clientType)
                            })
                            .filter { it.first.contains(ViewportFeatures.Features.REMOTE_REBOOT) && it.second != DomainBaseClient.ClientType.DEMO }
                            .map { buildRebootItem(it.second) }
                            .subscribe(view::setMenuItem),
                    Observable.combineLatest(
                            speedObservable,
                            featuresObservable,
                            BiFunction<ViewportManager.Speed, List<ViewportFeatures.Features>, Pair<List<ViewportFeatures.Features>, ViewportManager.Speed>> { speed, features ->
                                Pair(features, speed)
                            })
                            .filter { it.first.isNotEmpty() }
                            .map { buildSpeedItem(it.second) }
                            .subscribe(view::setMenuItem),
                    Observable.combineLatest(
                            displaysObservable,
                            featuresObservable,
                            BiFunction<List<Display>, List<ViewportFeatures.Features>, Pair<List<ViewportFeatures.Features>, List<Display>>> { displays, features ->
                                Pair(features, displays)
                            })
                            .filter { it.first.contains(ViewportFeatures.Features.DISPLAYS) && !it.second.isEmpty() }
                            .map { buildDisplaysItem(it.second) }
                            .subscribe(view::setMenuItem),
                    Observable.combineLatest(
                            clientTypeObservable.distinctUntilChanged(),
                            stateObservable.distinctUntilChanged(),
                            BiFunction<DomainBaseClient.ClientType, ViewportManager.State, Unit> { type, state ->
                                handleStateChange(type, state)
                            }).subscribe(),
                    composeResetStates(R.string.connecting_client),
                    stateObservable.subscribe(ViewportStateConsumer(viewportManager, this@ViewportPresenter))
            )

            // These two steps run on every viewShown; the help item is the only drawer entry that
            // no feature gates.
            view.resubscribeOnViewportRender()
            view.setMenuItem(buildHelpItem())
            // Sets the initial pause button: shown if the first state is PAUSE, hidden after a
            // second RUNNING check, and left untouched for any other state.
            stateObservable.take(1).subscribe {
                when (it) {
                    ViewportManager.State.PAUSE -> view.showPauseButton()
                    ViewportManager.State.RUNNING -> viewportManager.stateObservable
                            .map { state -> state == ViewportManager.State.RUNNING }
                            .take(1)
                            .observeOn(Schedulers.io())
                            .filter { hasBroadcast -> hasBroadcast }
                            .subscribe {
                                view.hidePauseButton()
                            }
                    else -> {
                    }
                }
            }.also {
                compositeDisposable.add(it)
            }
        }
    }

    /**
     * While connecting, a progress message with a Disconnect button that stops the session.
     */
    private fun composeResetStates(@StringRes messageId: Int) = viewportManager.stateObservable
            .filter { it == ViewportManager.State.CONNECTING }
            .subscribe(StateProgressConsumer(this, messageId))

    /**
     * Missing rights add the item, and present rights remove it by its identifier.
     */
    private fun startAsAdminMenuItemHandler(hasAdmin: Boolean) {
        if (!hasAdmin) view.setMenuItem(buildStartAsAdminItem()) else view.removeMenuItem(START_AS_ADMIN_ITEM_ID)
    }

    /**
     * Tears down the screen's subscriptions. After this, stopSession no longer closes the view,
     * and the frameDisposables?.dispose() in handleStateChange finds null until viewShown creates
     * a new container.
     */
    override fun viewHidden() {
        logger.verbose(wrapper = loggerContext) { "Viewport presenter is hidden" }
        view.hideProgressBar()
        compositeDisposable.dispose()
        frameDisposables?.dispose()
        frameDisposables = null

        view.hideKeyboard()
        view.cleanDrawer()
    }

    /**
     * viewShown calls this for each distinct change of either client type or state, with the
     * latest pair, so a client type change alone repeats the current state's branch, for example
     * reopening a CONNECTING message dialog. Inside with(view), bare calls such as hideAlertDialog
     * go to the View, while showMessageDialog and showStopReason resolve to this presenter.
     */
    private fun handleStateChange(clientType: DomainBaseClient.ClientType, state: ViewportManager.State) {
        with(view) {
            logger.debug(loggerContext) { "Viewport data has changed (state: $state, ${clientType::class.java.simpleName})" }
            when (state) {

                // RD clients get the RD intro phrase, and every other type gets the UA phrase.
                ViewportManager.State.CONNECTING -> when (clientType) {
                    DomainBaseClient.ClientType.RD -> showMessageDialog(R.string.viewport_intro_phrase_by_rd)
                    else -> showMessageDialog(R.string.viewport_intro_phrase_by_ua)
                }
                ViewportManager.State.REBOOTING -> showMessageDialog(R.string.client_is_rebooting)
                ViewportManager.State.SECURITY_LOCK -> showMessageDialog(R.string.viewport_no_access_to_desktop)
                // Any open alert is closed before the password dialog, both on the first request
                // and on a retry after a wrong password.
                ViewportManager.State.PASSWORD_REQUEST, ViewportManager.State.INCORRECT_PASSWORD -> {
                    hideAlertDialog()
                    showPasswordDialog()
                }
                // Reads the stop code once and reports it; the subscription joins
                // compositeDisposable.
                ViewportManager.State.DISCONNECT, ViewportManager.State.FAILED -> viewportManager.stopCodeObservable
                        .take(1)
                        .subscribe {
                            showStopReason(clientType, it)
                        }.also {
                            compositeDisposable.add(it)
                        }
                // Launches startSession on GlobalScope, which runs it on Dispatchers.Default, and
                // keeps the job in jobs.
                ViewportManager.State.ALIVE -> jobs.add(GlobalScope.launch { viewportManager.startSession(connectionInfo, true) })
                // The finishing state closes the screen without showing a dialog.
                ViewportManager.State.IN_FINISHING -> view.close()
                // Each entry into RUNNING hides progress, re-subscribes rendering and replaces the
                // frame subscription. The old container is disposed first so that two
                // subscriptions never push frames at once. Unlike the one in viewShown, this
                // subscription has no retry, and a null frameObservable throws at !!.
                ViewportManager.State.RUNNING -> {
                    hideProgressBar()
                    resubscribeOnViewportRender()
                    frameDisposables?.dispose()
                    frameDisposables = null

                    frameDisposables = CompositeDisposable().apply {
                        add(viewportManager.frameObservable!!.subscribe(view::updateViewport))
                    }

                    showViewportHelpDialogWithChecking()
                }
                else -> {
                }
            }
        }
    }

    /**
     * Handles toolbar item ids from MenuItem: HOME toggles the drawer, SESSION_CLOSE asks to
     * finish the session, and any other id is ignored.
     */
    private fun optionsMenuHandler(item: Int) {
        with(MenuItem) {
            when (item) {
                HOME -> {
                    if (view.isOpenedMenu()) view.hideMenu()
                    else view.showMenu()
                }
                SESSION_CLOSE -> showFinishSessionDialog { stopSession() }
            }
        }
    }

    /**
     * Drawer identifiers share one Long space: 0 for the speed group and 1 to 4 for its options,
     * 1000 system info, 3000 to 3200 reboot, 4000 keyboard, 5000 special keys, 6000 to 6200 view,
     * 7000 to 7999 displays and resolutions, 8000 pause, 10000 start-as-admin, 11000 help, and
     * 20000 upward for special keys. A new id must stay outside these ranges.
     */
    companion object {
        private const val BASIC_REBOOT_ID = 3100L
        private const val SAFE_REBOOT_ID = 3200L
        private const val LOW_SPEED_ID = 0x0001L
        private const val MED_SPEED_ID = 0x0002L
        private const val HIGH_SPEED_ID = 0x0003L
        private const val MAX_SPEED_ID = 0x0004L
        private const val SPECIAL_KEY_ID_BASE = 20000L
        private const val SYSTEM_INFO_ITEM_ID = 1000L
        private const val PAUSE_ITEM_ID = 8000L
        private const val START_AS_ADMIN_ITEM_ID = 10000L
        private const val HELP_ITEM_ID = 11000L
        private const val KEYBOARD_MENU_ITEM_ID = 4000L
        private const val SPEED_ID = 0L
        private const val REBOOT_ID = 3000L
        private const val SPECIAL_KEYS_ID = 5000L
        private const val SCREENS_ITEM_ID = 6000L
        private const val FIT_TO_WINDOW_ITEM_ID = 6100L
        private const val ACTUAL_SIZE_ITEM_ID = 6200L
        private const val DISPLAYS_ID = 7000L
        /**
         * The stride between displays in encoded identifiers, and the divisor that recovers the
         * display number.
         */
        private const val DISPLAY_ID = 100 * 1L
        /**
         * Equals DISPLAYS_ID (7000); display and resolution items differ only in their last two
         * digits, which are zero for a display.
         */
        private const val RESOLUTION_ID = 100 * 70L
    }
}
