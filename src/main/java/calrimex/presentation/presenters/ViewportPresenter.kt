package calrimex.presentation.presenters

import android.content.Context
import calrimex.R
import calrimex.domain.managers.ViewportManager
import calrimex.util.viewport.ViewportFeatures
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiConsumer
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Binds the viewport manager's state and feature streams to the view, and routes back, stop and
 * demo-pickup events to the session finish flow.
 */
class ViewportPresenter constructor(private val context: Context) : BasePresenter() {

    override fun initViewPresenterBinding(fsViewId: Int, layoutToneId: Int) {
        setDrawers(context)

        // Picked once at binding time, so later connection changes do not alter this message.
        val messagePresenterId = if (viewportManager.isClientOnline()) {
            R.string.computer_connected
        } else {
            R.string.connecting_client
        }

        // Only the coordinate features own the drawer sprite: it is initialised and shown unless
        // hide is set. All other features leave it alone.
        val updateSpriteAction = BiConsumer<List<ViewportFeatures.Features>, Boolean> { features, hide ->
            features.forEach {
                when (it) {
                    ViewportFeatures.Features.SMOOTH_COORDINATES,
                    ViewportFeatures.Features.MINIBATCH_COORDINATES -> {
                        view.initDrawerSprite()
                        view.showDrawerSprite(!hide)
                    }
                    else -> {
                        //do nothing
                    }
                }
            }
        }

        // Pairs the feature list with the volume feature state
        val featuresPairs = viewportManager.getVolumeFeatureState()
                .zipWith(viewportManager.aggregatedFeatures(),
                        BiFunction { isVolumeEnabled: Boolean, features: List<ViewportFeatures.Features> ->
                            features to isVolumeEnabled
                        })

        // zipWith pairs emissions by position, so the nth volume state goes with the nth feature
        // list. distinctUntilChanged drops a pair equal to the previous one, comparing both the
        // list and the flag.
        featuresPairs
                .distinctUntilChanged()
                .subscribe({
                    it.first.let {
                        view.hideViews(it)
                        // A feature list containing PAUSE hides the sprite.
                        updateSpriteAction.accept(it, it.contains(ViewportFeatures.Features.PAUSE))
                    }

                    it.second.let {
                        // The volume control is only hidden here and never shown again by this
                        // stream.
                        if (!it) view.hideVolumeControl()
                    }
                }, { error(it) })


        // Updates the footer text only for feature lists that contain PAUSE.
        featuresPairs
                .filter(Predicate { it.first.contains(ViewportFeatures.Features.PAUSE) })
                .map { it.first }
                .subscribe(udateFooterTextualContent())


        composeResetStates(fsViewId, layoutToneId, messagePresenterId)
    }

    override fun onResume() {
        // The manager resumes only when no demo pickup footprint is stored.
        if (stateHandler.getFootprintInfo(Constants.KEY_DEMO_PICKUP) == null) {
            viewportManager.onResume()
        }
    }

    override fun onStop() {
        viewportManager.disconnectClientSession(true)
    }

    override fun onBackPressedInternal() {
        // Only the second callback acts, and it disconnects the session.
        showFinishSessionDialog({}, {
            viewportManager.disconnectClientSession(true)
        })
    }

    override fun stopSession() {
        // Full-screen state is reset before the finish dialog appears.
        view.resetFsInitStates()
        onBackPressedInternal()
    }

    override fun showMessageDialog(messageId: Int) {
        view.updateMessageView(context.getString(messageId))
    }

    override fun disposeDrawerViews(client: DmaBaseClient) {
        client.resetClientInteraction()
    }

    /**
     * Maps load states to footer, progress bar and message. EXCEPTION_ACTION carries a string
     * resource id in data(). Any other state is ignored.
     */
    override fun performCheckState(client: DmaBaseClient): Observer<ViewElementState.Holder<Int>> {
        return object : Observer<ViewElementState.Holder<Int>> {
            override fun onComplete() {}
            override fun onSubscribe(d: Disposable) {}
            override fun onNext(t: ViewElementState.Holder<Int>) {
                when (t.state()) {
                    ViewElementState.WHILE_LOADING -> {
                        view.showLoadingProgressBar()
                    }

                    ViewElementState.SUCCESS -> {
                        view.setFooterState()
                        view.hideLoadingProgressBar()
                        view.toneMainActivityIn(
                                context.getString(R.string.computer_connected))
                    }
                    ViewElementState.EXCEPTION_ACTION -> {
                        view.setErrorFooterState()
                        view.hideLoadingProgressBar()
                        view.toneMainActivityError(context.getString(t.data()))
                    }
                }
            }

            override fun onError(e: Throwable) {
                // In demo pickup mode an error is neither reported nor shown.
                if (stateHandler.isDemoPickupEnabled()) return

                DefaultStateHandler.reportNonFatal(e)

                // The error footer state is applied last, so it is what remains.
                view.setFooterState()
                view.setErrorFooterState()
                view.hideLoadingProgressBar()
                view.toneMainActivityError("Error: Session disconnected")
            }
        }
    }

    override fun populateHeaderContent(initHeaderInfo: Boolean) {
        val header = viewportManager.getHeader()

        header.run {
            view.updateQualityView(UiUtil.getStreamImgDrawable(context,
                    DmaQualityCreator.getDrawableEntity(videoOption)))

            view.updateVideoOptions(UiUtil.getStreamOptionsList(context))
            view.populateHeader(photoResId, name, statusText)
        }

        // The drawer is filled only on the first, initialising call.
        if (initHeaderInfo) {
            view.populateDrawer()
        }
    }

    override fun syncProfilesInfo() {

        val observer = object : Observer<List<DmaComputer>> {
            override fun onSubscribe(d: Disposable) {
                // Tracked in disposables so the subscription goes with the presenter.
                disposables.add(d)
            }

            override fun onNext(computers: List<DmaComputer>) {
                // Only the first active computer is shown. With none active, the profile item
                // stays unchanged.
                computers.firstOrNull { it.isActive }
                        ?.run {
                            val nameRdr = ProfileNameInfoRenderer(
                                    name)
                            val photoRdr = isActive.let {
                                val id = if (it) {
                                    R.drawable.ic_laptop_computer_on
                                } else {
                                    R.drawable.ic_laptop_computer_off
                                }

                                ProfilePhotoInfoRenderer(id)
                            }

                            val accountName = accountInfo?.emailOrPhone

                            // The email item is added only when the account has an email or phone.
                            // The order is name, email, photo.
                            if (accountName != null) {
                                val emailRdr = ProfileEmailInfoRenderer(accountName)
                                view.updateProfileItem(arrayListOf(nameRdr, emailRdr, photoRdr))
                            } else {
                                view.updateProfileItem(arrayListOf(nameRdr, photoRdr))
                            }
                        }
            }

            override fun onError(e: Throwable) {}

            override fun onComplete() {}

        }
        stateHandler.pcList().subscribe(observer)
    }

    override fun initPostDelaySequence() {
        // In demo pickup mode the finish dialog opens by itself after DEFAULT_PICKUP_DELAY.
        if (stateHandler.isDemoPickupEnabled()) {
            launch {
                delay(Constants.DEFAULT_PICKUP_DELAY)
                onBackPressedInternal()
            }
        }
    }

    /**
     * Each state emission shows the progress bar again with a disconnect action for that state.
     * FAILED asks first, showing the message on one choice and stopping on the other. Every other
     * state stops at once.
     */
    override fun composeResetStates(errorId: Int, connectId: Int, messageId: Int) {
        viewportManager.getState()
                .subscribe { state ->
                    // Action run when the user taps "disconnect" on the progress bar
                    val action: () -> Unit = when (state) {
                        ViewportManager.State.CONNECTING, ViewportManager.State.DROPPED -> {
                            {
                                stopSession()
                            }
                        }
                        ViewportManager.State.FAILED -> {
                            {
                                showFinishSessionDialog({
                                    showMessageDialog(
                                            messageId
                                    )
                                }, {
                                    stopSession()
                                })
                            }
                        }
                        else -> {
                            {
                                stopSession()
                            }
                        }
                    }
                    view.showProgressBarWithMessage(
                            view
                                    .getString(messageId),
                            view
                                    .getString(R.string.disconnect),
                            action
                    )
                }
    }

    override fun stateHandler(): DefaultStateHandler {
        return stateHandler
    }

    /**
     * The footer text depends on whether PAUSE is present in the feature list.
     */
    private fun udateFooterTextualContent(): Consumer<List<ViewportFeatures.Features>> {
        return Consumer { t: List<ViewportFeatures.Features>? ->
            if (t?.contains(ViewportFeatures.Features.PAUSE) == true) {
                view.updateMessageView(context.getString(R.string.viewport_found_description))
            } else {
                view.updateMessageView(context.getString(R.string.viewport_bwsr_control))
            }
        }
    }
}
