/*
 * Hosts a remote-viewport session screen: it shows the remote frames, turns touches and typed keys
 * into input for the remote side, and offers a side drawer with speed, display, reboot and
 * special-key commands. The presenter is created in onCreate with viewportView as its callback
 * object, while the views it touches exist only after onCreateView builds the ViewHolder. So
 * presenter callbacks that reach viewHolder must not arrive before the view is created. Drawer
 * clicks and long clicks are sorted by item identifier into presenter calls. onStart and onStop
 * start and stop the session through the presenter and the viewport.
 */
package calrimex.presentation.fragments

import android.graphics.Bitmap
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.DrawerBuilder
import com.mikepenz.materialdrawer.model.BaseDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem
import calrimex.R
import calrimex.data.common.model.ViewportConnectionInfo
import calrimex.domain.viewport.dataobject.SpecialKey
import calrimex.presentation.activities.BaseActivity
import calrimex.presentation.items.MenuItem
import calrimex.presentation.presenters.ViewportPresenter
import calrimex.presentation.util.KeyboardCodeParser
import calrimex.presentation.views.ViewportLayout
import calrimex.util.viewport.IViewport
import calrimex.util.viewport.MouseButton
import calrimex.util.viewport.ViewportFrame
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.BehaviorSubject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ViewportFragment : BaseScreenFragment() {

    /**
     * Identifiers of the drawer items, grouped by thousands. Speeds use 1 to 4 under SPEED (0),
     * reboot choices sit near REMOTE_REBOOT, and view modes sit near VIEW. Per-display entries
     * take the free range 7001 to 7999 between DISPLAYS and PAUSE. CONNECTION_INFO is the key of
     * the JSON connection description in the fragment's start arguments.
     */
    companion object {
        const val ACTUAL_SIZE = 6200L
        const val CONNECTION_INFO = "connectionInfo"
        const val CHAT = 9000L
        const val DISPLAYS = 7000L
        const val FILE_TRANSFER = 2000L
        const val FIT_TO_WINDOW = 6100L
        const val HIGH_SPEED = 3L
        const val KEYBOARD = 4000L
        const val LOW_SPEED = 1L
        const val MAX_SPEED = 4L
        const val MEDIUM_SPEED = 2L
        const val NORMAL_REBOOT = 3100L
        const val PAUSE = 8000L
        const val REMOTE_REBOOT = 3000L
        const val SAFE_REBOOT = 3200L
        const val SPECIALS_KEYS = 5000L
        const val SYSTEM_INFO = 1000L
        const val VIEW = 6000L
        const val START_AS_ADMIN = 10000L
        const val HELP = 11000L
        const val PASSWORD = "password"
        const val SPEED = 0L
    }

    private val keyboardParser = KeyboardCodeParser()
    private lateinit var presenter: ViewportPresenter
    /**
     * Holds the latest special-key list from the presenter, starting empty. Being a
     * BehaviorSubject, it hands that latest list to each new subscriber.
     */
    private var specialKeysSubject = BehaviorSubject.createDefault<List<SpecialKey>>(listOf())
    private lateinit var viewHolder: ViewHolder
    private val disposables = CompositeDisposable()

    /**
     * Stays EMPTY unless onCreate finds and parses a connection description in the arguments.
     */
    private var connectionInfo = ViewportConnectionInfo.EMPTY
    private var sessionName = ""
    private var connectionType = ""

    /**
     * Branches are tried in order, so fixed identifiers win over the display range and the final
     * else. Any identifier not listed is taken as a special key, for example an item with id 5003.
     * The lambda returns handled; false is returned for SPEED, REMOTE_REBOOT and display items
     * that are not at level 3, which leaves the click to the drawer's own handling.
     */
    private val drawerItemClickListener: Drawer.OnDrawerItemClickListener = Drawer.OnDrawerItemClickListener { _, _, drawerItem ->
        val identifier = drawerItem.identifier
        logger.v { hashCodeWithTag("drawerItemClickListener.onDrawerItemClick", identifier) }
        val drawer = viewHolder.drawer
        var handled = true
        when (identifier) {
            // These are group headers, so the drawer is left to expand or collapse them.
            SPEED, REMOTE_REBOOT -> handled = false
            LOW_SPEED -> presenter.onLowSpeedButtonClicked()
            MEDIUM_SPEED -> presenter.onMediumSpeedButtonClicked()
            HIGH_SPEED -> presenter.onHighSpeedButtonClicked()
            MAX_SPEED -> presenter.onMaxSpeedButtonClicked()
            SYSTEM_INFO -> presenter.onShowSystemInfo(connectionInfo)
            KEYBOARD -> {
                viewHolder.input.requestFocus()
                presenter.onKeyboardButtonClicked()
            }

            //Display mode related listeners
            FIT_TO_WINDOW -> {
                // Collapsing the groups before closing means the drawer reopens with every group
                // folded.
                viewHolder.viewportLayout.fitToWindow()
                drawer.expandableExtension.collapse()
                drawer.closeDrawer()
            }
            ACTUAL_SIZE -> {
                viewHolder.viewportLayout.actualSize()
                drawer.expandableExtension.collapse()
                drawer.closeDrawer()
            }
            PAUSE -> presenter.onPauseOrResume()
            FILE_TRANSFER, CHAT -> showLongSnackbar("Not implemented")
            START_AS_ADMIN -> presenter.onStartAsAdminClicked()
            HELP -> presenter.showViewportHelpDialogWithoutChecking()

            //Reboot related listeners
            NORMAL_REBOOT -> presenter.onNormalRebootButtonClicked()
            SAFE_REBOOT -> presenter.onSafeRebootButtonClicked()

            in (DISPLAYS + 1) until PAUSE -> {
                val level = (drawerItem as BaseDrawerItem<*, *>).level
                if (level == 3) {
                    logger.v { hashCodeWithTag("Change resolution", identifier) }
                    presenter.onChangeResolution(identifier)
                } else {
                    handled = false
                }
            }

            // Group headers with no action of their own; they are listed so they do not reach the
            // special-key branch.
            SPECIALS_KEYS, VIEW, DISPLAYS -> {
            }
            else -> {
                logger.v { hashCodeWithTag("Special key clicked", identifier) }
                presenter.onSpecialKeyClicked(identifier)
            }
        }

        handled
    }

    /**
     * A long press on any item in 7001 through 7999 toggles that display, whatever its level, and
     * consumes the event. Every other item returns false so the drawer treats the press normally.
     */
    private val drawerItemLongClickListener = Drawer.OnDrawerItemLongClickListener { _, _, iDrawerItem ->
        val identifier = iDrawerItem.identifier
        if (identifier in (DISPLAYS + 1) until PAUSE) {
            logger.v { hashCodeWithTag("drawerItemLongClickListener.onDrawerItemLongClick", identifier) }
            presenter.onEnableOrDisableDisplay(iDrawerItem.identifier)
            true
        } else {
            false
        }
    }

    /**
     * The presenter's only way to reach the UI. Most methods go straight to viewHolder, so they
     * need onCreateView to have run first.
     */
    private val viewportView = object : ViewportPresenter.View {

        // The vararg is spread into the format arguments, so getString(id, a, b) formats with a
        // and b.
        override fun getString(id: Int, vararg value: Any): String = requireContext().getString(id, *value)

        override fun collapseItems() {
            viewHolder.drawer.expandableExtension.collapse()
        }

        override fun showSnackBar(message: String) {
            logger.v { hashCodeWithTag("showSnackBar", message) }
            showLongSnackbar(message)
        }

        override fun hideProgressBar() {
            logger.v { ::hideProgressBar.name }
            // The presenter can call back after the fragment has left its activity, so the
            // base-class call is skipped when there is no activity.
            if (activity != null) {
                this@ViewportFragment.hideProgressBar()
            }
        }

        override fun showProgressBarWithMessage(message: String, buttonName: String, buttonAction: (() -> Unit)?) {
            logger.v { hashCodeWithTag("showProgressBarWithMessage", message) }
            showProgressBar(message, buttonName, buttonAction)
        }

        override fun hideKeyboard() {
            logger.v { ::hideKeyboard.name }
            if (activity != null) {
                this@ViewportFragment.hideKeyboard()
            }
        }

        override fun showKeyboard() {
            logger.v { ::showKeyboard.name }
            this@ViewportFragment.showKeyboard()
        }

        override fun showAlertDialog(message: CharSequence, hasCancellable: Boolean, hideCancelButton: Boolean,
                                     negativeAction: (() -> Unit)?, positiveAction: () -> Unit) {
            logger.v { hashCodeWithTag("showAlertDialog", message) }
            getBaseActivity(this@ViewportFragment).showAlertDialog(message, positiveAction, negativeAction,
                    hideCancelButton, null, null, R.string.cancel, hasCancellable, false)
        }

        override fun hideAlertDialog() {
            this@ViewportFragment.hideAlertDialog()
        }

        override fun resizeViewport(widthPixels: Int, heightPixels: Int) {
            logger.i { hashCodeWithTag("resizeViewport", widthPixels, heightPixels) }
            viewHolder.viewport.resize(widthPixels, heightPixels)
        }

        // Clears the drawer content first, so nothing from this session remains in the drawer
        // after the back stack is popped.
        override fun close() {
            logger.d { ::close.name }
            viewHolder.drawer.resetDrawerContent()
            uiRouter.popBackStack()
        }

        override fun showPasswordDialog() = uiRouter.showViewportPasswordDialog()

        override fun openBrowser(systemInfoUrl: String) {
            logger.d { hashCodeWithTag(::openBrowser.name, systemInfoUrl) }
            uiRouter.openBrowser(systemInfoUrl)
        }

        override fun getActivity(): BaseActivity = getBaseActivity(this@ViewportFragment).also {
            logger.v { ::getActivity.name }
        }

        override fun updateViewport(bitmap: Bitmap) {
            viewHolder.viewport.drawBitmap(bitmap)
        }

        override fun updateViewport(frame: ViewportFrame) {
            viewHolder.viewport.drawBitmap(frame)
        }

        override fun getText(id: Int) = requireContext().getText(id)

        override fun updateConnectionType(type: String) {
            logger.d { hashCodeWithTag("updateConnectionType", type) }
            connectionType = type
            updateTitle()
        }

        override fun setSessionName(sessionName: String) {
            logger.d { hashCodeWithTag("setSessionName", sessionName) }
            this@ViewportFragment.sessionName = sessionName
            updateTitle()
        }

        override fun cleanDrawer() {
            viewHolder.drawer.removeAllItems()
        }

        override fun resubscribeOnViewportRender() {
            viewHolder.viewport.onClose()
        }

        override fun collapseItems(position: Int, notifyItemChanged: Boolean) {
            viewHolder.drawer.expandableExtension.collapse(position, notifyItemChanged)
        }

        // Insert-or-update by identifier, run on the main coroutine dispatcher so the presenter
        // may call it from any thread. An item already in the drawer has its group collapsed at
        // its position and is replaced. A new item collapses all groups and is appended. Sorting
        // by identifier afterwards keeps the menu in id order: SYSTEM_INFO (1000) appears before
        // FILE_TRANSFER (2000) whatever order they arrive in. The adapter is then told the whole
        // data set changed.
        override fun setMenuItem(item: IDrawerItem<*, *>) {
            val id = item.identifier
            logger.v { hashCodeWithTag("setMenuItem", id) }
            GlobalScope.launch(Dispatchers.Main) {
                val findItem = viewHolder.drawer.drawerItems.firstOrNull { it.identifier == id }
                this@ViewportFragment.viewHolder.drawer.run {
                    if (findItem != null) {
                        this.expandableExtension.collapse(this.getPosition(findItem.identifier), false)
                        logger.v { "setMenuItem(item: IDrawerItem<*, *>) update" }
                        updateItem(item)
                    } else {
                        logger.v { "setMenuItem(item: IDrawerItem<*, *>) collapse" }
                        this.expandableExtension.collapse(false)
                        this.addItem(item)
                    }
                    drawerItems.run {
                        // A list with zero or one item is already in order, so the sort is
                        // skipped.
                        if (this.size > 1) {
                            this.sortBy { it.identifier }
                        }
                    }
                    this.adapter.notifyAdapterDataSetChanged()
                }
            }
        }

        // Each item launches its own main-thread job, so the items are applied one after another
        // in list order.
        override fun setMenuItems(items: List<IDrawerItem<*, *>>) {
            logger.v { ::setMenuItems.name }
            items.forEach { setMenuItem(it) }
        }

        override fun setSpecialKeys(specialKeys: List<SpecialKey>) {
            logger.v { hashCodeWithTag("setSpecialKeys", specialKeys) }
            specialKeysSubject.onNext(specialKeys)
        }

        override fun hideMenu() {
            viewHolder.drawer.closeDrawer()
        }

        override fun showMenu() {
            viewHolder.drawer.openDrawer()
        }

        override fun removeMenuItem(id: Long) {
            logger.v { hashCodeWithTag("removeMenuItem", id) }
            GlobalScope.launch(Dispatchers.Main) {
                viewHolder.drawer.removeItem(id)
            }
        }

        override fun updateItem(item: IDrawerItem<*, *>) {
            logger.v { hashCodeWithTag("updateItem", item.identifier) }
            viewHolder.drawer.updateItem(item)
        }

        override fun isOpenedMenu() = viewHolder.drawer.isDrawerOpen

        // clearAnimation stops the fade loop set up in onCreateView, and the viewport goes back to
        // the unpaused overlay colour.
        override fun hidePauseButton() {
            GlobalScope.launch(Dispatchers.Main) {
                viewHolder.pauseButton.clearAnimation()
                viewHolder.pauseButton.visibility = View.GONE
                viewHolder.viewport.setUnpauseColor(ContextCompat.getColor(context, R.color.black_overlay))
            }
        }

        // Starting with the fade-out animation kicks off the endless fade-out and fade-in cycle.
        override fun showPauseButton() {
            GlobalScope.launch(Dispatchers.Main) {
                viewHolder.pauseButton.visibility = View.VISIBLE
                viewHolder.viewport.setPauseColor(ContextCompat.getColor(context, R.color.black_paused_overlay))
                viewHolder.pauseButton.startAnimation(fadeOutAnimation)
            }
        }

        override fun showViewportHelpDialog() = uiRouter.openViewportHelpDialog()

        // isFirstRun records the first run as it checks it, so the help dialog opens only on the
        // very first call and never afterwards.
        override fun showViewportHelpDialogWithChecking() {
            if(isFirstRun()) {
                uiRouter.openViewportHelpDialog()
            }
        }
    }

    /**
     * Maps layout gestures to presenter mouse events. Coordinates are truncated to Int, so 10.9
     * becomes 10. A double tap is always sent as the left button.
     */
    private val viewportListener = object : ViewportLayout.Listener {
        override fun onLeftDown(correctedX: Float, correctedY: Float) = presenter.onDown(correctedX.toInt(), correctedY.toInt(), MouseButton.LEFT_BUTTON)
        override fun onLeftUp(correctedX: Float, correctedY: Float) = presenter.onUp(correctedX.toInt(), correctedY.toInt(), MouseButton.LEFT_BUTTON)
        override fun onRightDown(correctedX: Float, correctedY: Float) = presenter.onDown(correctedX.toInt(), correctedY.toInt(), MouseButton.RIGHT_BUTTON)
        override fun onRightUp(correctedX: Float, correctedY: Float) = presenter.onUp(correctedX.toInt(), correctedY.toInt(), MouseButton.RIGHT_BUTTON)
        override fun onMove(correctedX: Float, correctedY: Float) = presenter.onMove(correctedX.toInt(), correctedY.toInt())
        override fun onDoubleTap(correctedX: Float, correctedY: Float) = presenter.onDoubleTap(correctedX.toInt(), correctedY.toInt(), MouseButton.LEFT_BUTTON)
    }

    private lateinit var fadeInAnimation: Animation
    private lateinit var fadeOutAnimation: Animation

    override fun onCreate(savedInstanceState: Bundle?) {
        logger.v { ::onCreate.name }
        super.onCreate(savedInstanceState)
        // The arguments are a string map. When the CONNECTION_INFO entry is missing,
        // connectionInfo stays EMPTY. The Gson parser is lenient, so slightly malformed JSON is
        // still accepted.
        getInitializeInfo<HashMap<String, String>>()?.let {
            val connectionInfoStr: String? = it[CONNECTION_INFO]
            if (connectionInfoStr != null) {
                connectionInfo = GsonBuilder().setLenient().create()
                        .fromJson(connectionInfoStr, object : TypeToken<ViewportConnectionInfo>() {}.type)
            }
        }

        // The presenter is built here from the parsed connection info, so that info must be read
        // first. viewportView is passed in even though viewHolder is not yet set.
        presenter = ViewportPresenter(calrimexManager.viewportManager, calrimexManager.optionsMenuManager, calrimexManager.keyboardManager,
                calrimexManager.firebaseManager, keyboardParser, connectionInfo, viewportView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        logger.v { ::onCreateView.name }
        super.onCreateView(inflater, container, savedInstanceState)
        val root = inflater.inflate(R.layout.fragment_viewport, container, false)
        viewHolder = ViewHolder(root)
        viewHolder.viewportLayout.setListener { viewportListener }
        viewHolder.input.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {
                // Every non-empty piece of text is sent to the key parser and then removed, so the
                // field only passes keys through. Clearing it fires this callback again with empty
                // text, and the isEmpty check makes that second call do nothing.
                val isEmpty = s!!.isEmpty()
                if (!isEmpty) {
                    keyboardParser.onKeyPressed(s.toString())
                    viewHolder.input.setText("")
                    s.clear()
                }
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
        })
        viewHolder.input.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    keyboardParser.onKeyPressed(KeyEvent.KEYCODE_ENTER)
                    return true
                }
                return true
            }
        })
        viewHolder.input.setOnKeyListener(object: View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                // Only key-down events are sent to the parser and consumed. Key-up events return
                // false and continue to other handlers.
                return if  (event.action == KeyEvent.ACTION_DOWN) {
                    keyboardParser.onKeyPressed(event)
                    true
                } else {
                    false
                }
            }
        })
        // This is the first access to the lazy drawer, so the drawer is built here and given to
        // the activity.
        getBaseActivity(this).drawer = viewHolder.drawer
        getBaseActivity(this).window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        viewHolder.pauseButton.setOnClickListener {
            presenter.onPauseOrResume()
        }
        fadeInAnimation = AnimationUtils.loadAnimation(requireContext(), android.R.anim.fade_in)
        fadeOutAnimation = AnimationUtils.loadAnimation(requireContext(), android.R.anim.fade_out)
        val fadeInListener = object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationRepeat(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                viewHolder.pauseButton.startAnimation(fadeInAnimation)
            }
        }

        val fadeOutListener = object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationRepeat(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                viewHolder.pauseButton.startAnimation(fadeOutAnimation)
            }
        }
        // The two animations alternate so the pause button keeps blinking
        fadeInAnimation.setAnimationListener(fadeOutListener)
        fadeOutAnimation.setAnimationListener(fadeInListener)
        return viewHolder.rootView
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        calrimexManager.permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onStart() {
        super.onStart()
        // The title starts as the session name known so far. updateTitle later adds the connection
        // type when the presenter reports it.
        setTitle(sessionName)
        setOptionsMenuItems(MenuItem.SESSION_CLOSE)
        (viewHolder.viewport as? View)?.keepScreenOn = true
        viewHolder.drawer.apply {
            drawerLayout.isEnabled = true
            setToolbar(getBaseActivity(this@ViewportFragment), toolbar)
        }
        setBackPressedMode(BaseActivity.BackPressedMode.INTERCEPT)
        presenter.viewShown()
        calrimexManager.permissionsManager.onDozeModeEnable(this)
        // Only the first texture-size report is used. If it is unsupported, the presenter is told
        // and the composite is disposed. A disposed CompositeDisposable disposes anything added to
        // it later, so subscriptions from later onStart calls end at once.
        viewHolder.viewport.openGLTextureSizeObserver.take(1)
                .subscribe { supported ->
                    if (!supported) {
                        presenter.onUnsupportedTextureSize()
                        this.disposables.dispose()
                    }
                }.addTo(this.disposables)
        // Redraws the presenter's last frame so the screen is not blank while waiting for a new
        // frame.
        viewHolder.viewport.restoreImage(presenter.getCurrentBitmap())
    }

    /**
     * Tear-down order: hide the keyboard, pause the presenter, drop any pending permission call,
     * mark the view hidden, then close the viewport renderer.
     */
    override fun onStop() {
        super.onStop()
        hideKeyboard()
        presenter.onPause()
        calrimexManager.permissionsManager.clearCall()
        presenter.viewHidden()
        viewHolder.viewport.onClose()
    }

    /**
     * With sessionName "Office" and type "LAN", the title is "Office (LAN)". If either one is
     * blank, only the other is shown. If both are blank, the first branch sets an empty title.
     */
    private  fun updateTitle() {
        when {
            this.sessionName.isBlank() -> setTitle(connectionType)
            this.connectionType.isBlank() -> setTitle(sessionName)
            else -> setTitle("$sessionName ($connectionType)")
        }
    }

    override val isHashCodePrint get() = true

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Looks up the views once per created view, and builds the drawer with the fragment's click
     * and long-click listeners.
     */
    private inner class ViewHolder(val rootView: View) {

        val viewportLayout: ViewportLayout = rootView.findViewById(R.id.viewportLayout)
        val viewport: IViewport = viewportLayout.viewport
        val toolbar: Toolbar = rootView.findViewById(R.id.toolbar)
        private val drawerRoot: ViewGroup = rootView.findViewById(R.id.drawer_root)
        val input: EditText = rootView.findViewById(R.id.input)
        val pauseButton: ImageButton = rootView.findViewById(R.id.pause_button)
        /**
         * Lazy, so the builder runs on first use, after the activity is available. Multi-select is
         * on and selected item -1 leaves nothing selected at start. Stable ids match the
         * identifier-based lookups used in setMenuItem and removeMenuItem.
         */
        val drawer by lazy {
            DrawerBuilder()
                    .withActivity(getBaseActivity(this@ViewportFragment))
                    .withRootView(drawerRoot)
                    .withHasStableIds(true)
                    .withToolbar(toolbar)
                    .withGenerateMiniDrawer(false)
                    .withSliderBackgroundColorRes(R.color.viewport_drawer_background)
                    .withCloseOnClick(true)
                    .withDisplayBelowStatusBar(true)
                    .withSelectedItem(-1)
                    .withTranslucentStatusBar(false)
                    .withActionBarDrawerToggle(true)
                    .withActionBarDrawerToggleAnimated(true)
                    .withOnDrawerItemClickListener(drawerItemClickListener)
                    .withMultiSelect(true)
                    .withOnDrawerItemLongClickListener(drawerItemLongClickListener)
                    .buildForFragment()
        }

        init {
            viewportLayout.setTapPointView(rootView.findViewById(R.id.first_tap), rootView.findViewById(R.id.second_tap))
        }
    }

    /**
     * The flag is stored as a string. toBoolean treats anything other than "true" (in any letter
     * case) as false, so a missing value counts as not run yet. The first call writes "true" and
     * returns true; every later call returns false.
     */
    private fun isFirstRun(): Boolean {
        val isRun = calrimexManager.preferencesManager.get("RunBefore", false.toString()).toBoolean()
        if(!isRun) {
            calrimexManager.preferencesManager.save("RunBefore", true.toString())
        }
        return !isRun
    }
}
