/*
 * Shows a swipeable help dialog whose slides sit in a ViewFlipper, with a close button and a
 * get-started button that both ask the presenter to close it. onCreate builds the presenter and
 * loads the four slide animations, and onCreateDialog must run next because it creates the
 * ViewHolder that every later method reads. Alongside the flipper, currentPage tracks which of
 * four page views is enlarged, and each swipe shrinks the old one and enlarges the new one. Moving
 * from the third to the fourth page fades out all page views and fades in the get-started button,
 * and stepping back from the fourth reverses this. The presenter is told when the dialog starts,
 * stops and changes slide, and closes it through presenterView.
 */
package calrimex.presentation.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.ScaleAnimation
import android.widget.Button
import android.widget.ImageButton
import android.widget.ViewFlipper
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import calrimex.R
import calrimex.presentation.dialogs.ViewportHelpDialog.Pages.*
import calrimex.presentation.presenters.ViewportHelpDialogPresenter
import calrimex.presentation.util.OnSwipeTouchListener
import calrimex.util.logger.DLoggerWrapper

class ViewportHelpDialog : BaseDialogFragment(), DLoggerWrapper {

    private lateinit var presenter: ViewportHelpDialogPresenter

    private lateinit var viewHolder: ViewHolder

    /**
     * Duration in milliseconds shared by the scale animations and every alpha fade, so all page
     * transitions take 200 ms.
     */
    private val animDuration: Long = 200
    /**
     * Forward swipes pair outAnim with inAnim and backward swipes use the two Reverse animations;
     * all four are loaded in onCreate so they exist before onCreateDialog attaches listeners.
     */
    private lateinit var outAnim: Animation
    private lateinit var inAnim: Animation
    private lateinit var outAnimReverse: Animation
    private lateinit var inAnimReverse: Animation
    /**
     * Tracks the enlarged page separately from the flipper index; it starts at FIRST to match the
     * initial scale applied in onCreateDialog.
     */
    private var currentPage = Pages.FIRST

    override fun onCreate(savedInstanceState: Bundle?) {
        logText("onCreate")
        super.onCreate(savedInstanceState)

        // presenterView is a property initialised at construction, so it is ready here even though
        // it is declared at the end of the class.
        presenter = ViewportHelpDialogPresenter(
            calrimexManager.viewportManager,
            calrimexManager.firebaseManager,
            presenterView
        )

        outAnim = AnimationUtils.loadAnimation(requireContext(), R.anim.swipe_to_left)
        inAnim = AnimationUtils.loadAnimation(requireContext(), R.anim.swipe_from_right)
        inAnimReverse = AnimationUtils.loadAnimation(requireContext(), R.anim.swipe_from_left)
        outAnimReverse = AnimationUtils.loadAnimation(requireContext(), R.anim.swipe_to_right)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        logText("onCreateDialog")
        // No parent is given because the view is handed to the AlertDialog through setView in
        // ViewHolder.
        val root = View.inflate(requireContext(), R.layout.fragment_viewport_help, null)
        viewHolder = ViewHolder(root)

        // Blocks swipes on the root view while a slide transition is running
        val animListener = object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                viewHolder.rootView.isEnabled = true
            }

            override fun onAnimationStart(animation: Animation?) {
                viewHolder.rootView.isEnabled = false
            }

        }
        // Only the incoming animations get the listener, so the root view is disabled and
        // re-enabled by the incoming slide's start and end.
        inAnim.setAnimationListener(animListener)
        inAnimReverse.setAnimationListener(animListener)

        // A left swipe advances and a right swipe goes back.
        val onSwipeTouchListener = object : OnSwipeTouchListener(requireContext()) {
            override fun onSwipeLeft() {
                showNextPage()
            }

            override fun onSwipeRight() {
                showPreviousPage()
            }
        }
        viewHolder.rootView.setOnTouchListener(onSwipeTouchListener)

        viewHolder.closeButton.setOnClickListener {
            presenter.closeFragment()
        }

        viewHolder.getStartedButton.setOnClickListener {
            presenter.closeFragment()
        }

        // Enlarges the FIRST page to 1.5 so the visuals match the initial currentPage value.
        animatePageScale(currentPage, startScale = 1f, endScale = 1.5f)
        return viewHolder.dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // The presenter pauses a running stream while the help is shown and resumes it afterwards.
    override fun onStart() {
        super.onStart()
        presenter.viewShown()
    }

    override fun onStop() {
        super.onStop()
        presenter.viewHidden()
    }

    /**
     * The flipper advances only when it is not on its last child; on the last child the presenter
     * is asked to close instead. In both cases the when below still moves currentPage, so page
     * scaling and flipper position advance by separate rules.
     */
    fun showNextPage() {
        if (viewHolder.flipper.displayedChild != viewHolder.flipper.childCount - 1) {
            viewHolder.flipper.inAnimation = inAnim
            viewHolder.flipper.outAnimation = outAnim
            viewHolder.flipper.showNext()
            presenter.onNextSlide()
        } else {
            presenter.closeFragment()
        }
        // Example: with currentPage at SECOND it becomes THIRD, SECOND shrinks from 1.5 to 1 while
        // THIRD grows from 1 to 1.5, both over 200 ms.
        when (currentPage) {
            FIRST -> {
                currentPage = SECOND
                animatePageScale(FIRST, startScale = 1.5f, endScale = 1f)
                animatePageScale(SECOND, startScale = 1f, endScale = 1.5f)
            }
            SECOND -> {
                currentPage = THIRD
                animatePageScale(SECOND, startScale = 1.5f, endScale = 1f)
                animatePageScale(THIRD, startScale = 1f, endScale = 1.5f)
            }
            THIRD -> {
                // Alpha is set to 0 before the button becomes visible so it fades in from nothing
                // to 1 rather than appearing at full opacity.
                viewHolder.getStartedButton.alpha = 0f
                viewHolder.getStartedButton.visibility = View.VISIBLE
                viewHolder.getStartedButton
                    .animate()
                    .alpha(1f)
                    .setDuration(animDuration)
                    .withEndAction {
                        viewHolder.getStartedButton.visibility = View.VISIBLE
                    }

                // The four page views fade to 0 in parallel and each becomes INVISIBLE when its
                // own fade ends; showPreviousPage from FOURTH fades them back.
                viewHolder.firstPage
                    .animate()
                    .alpha(0f)
                    .setDuration(animDuration)
                    .withEndAction {
                        viewHolder.firstPage.visibility = View.INVISIBLE
                    }
                viewHolder.secondPage
                    .animate()
                    .alpha(0f)
                    .setDuration(animDuration)
                    .withEndAction {
                        viewHolder.secondPage.visibility = View.INVISIBLE
                    }
                viewHolder.thirdPage
                    .animate()
                    .alpha(0f)
                    .setDuration(animDuration)
                    .withEndAction {
                        viewHolder.thirdPage.visibility = View.INVISIBLE
                    }
                viewHolder.fourthPage
                    .animate()
                    .alpha(0f)
                    .setDuration(animDuration)
                    .withEndAction {
                        viewHolder.fourthPage.visibility = View.INVISIBLE
                    }

                currentPage = FOURTH
                animatePageScale(THIRD, startScale = 1.5f, endScale = 1f)
                animatePageScale(FOURTH, startScale = 1f, endScale = 1.5f)
            }
            // From FOURTH the enum wraps back to FIRST.
            FOURTH -> {
                currentPage = FIRST
                animatePageScale(FOURTH, startScale = 1.5f, endScale = 1f)
                animatePageScale(FIRST, startScale = 1f, endScale = 1.5f)
            }
        }
    }

    /**
     * The flipper steps back only when it is not on child 0, while currentPage steps back on its
     * own; FIRST falls to the no-op branch, so going back never wraps.
     */
    fun showPreviousPage() {
        if (viewHolder.flipper.displayedChild != 0) {
            viewHolder.flipper.inAnimation = inAnimReverse
            viewHolder.flipper.outAnimation = outAnimReverse
            viewHolder.flipper.showPrevious()
            presenter.onPrevSlide()
        }

        when (currentPage) {
            FOURTH -> {
                currentPage = THIRD
                animatePageScale(FOURTH, startScale = 1.5f, endScale = 1f)
                animatePageScale(THIRD, startScale = 1f, endScale = 1.5f)

                // Undoes the THIRD branch of showNextPage: the get-started button fades to 0 and
                // is hidden, and the page views fade back to alpha 1.
                viewHolder.getStartedButton
                    .animate()
                    .alpha(0f)
                    .setDuration(animDuration)
                    .withEndAction {
                        viewHolder.getStartedButton.visibility = View.INVISIBLE
                    }

                viewHolder.firstPage
                    .animate()
                    .alpha(1f)
                    .setDuration(animDuration)
                    .withEndAction {
                        viewHolder.firstPage.visibility = View.VISIBLE
                    }
                viewHolder.secondPage
                    .animate()
                    .alpha(1f)
                    .setDuration(animDuration)
                    .withEndAction {
                        viewHolder.secondPage.visibility = View.VISIBLE
                    }
                viewHolder.thirdPage
                    .animate()
                    .alpha(1f)
                    .setDuration(animDuration)
                    .withEndAction {
                        viewHolder.thirdPage.visibility = View.VISIBLE
                    }
                viewHolder.fourthPage
                    .animate()
                    .alpha(1f)
                    .setDuration(animDuration)
                    .withEndAction {
                        viewHolder.fourthPage.visibility = View.VISIBLE
                    }
            }
            THIRD -> {
                currentPage = SECOND
                animatePageScale(THIRD, startScale = 1.5f, endScale = 1f)
                animatePageScale(SECOND, startScale = 1f, endScale = 1.5f)


            }
            SECOND -> {
                currentPage = FIRST
                animatePageScale(SECOND, startScale = 1.5f, endScale = 1f)
                animatePageScale(FIRST, startScale = 1f, endScale = 1.5f)
            }
            else -> { /* no-op */
            }
        }
    }

    enum class Pages {
        FIRST,
        SECOND,
        THIRD,
        FOURTH
    }

    /**
     * Maps the enum to its page view, then scales it about its own centre (pivot 0.5, 0.5 relative
     * to itself) from startScale to endScale over animDuration. fillAfter keeps the end scale once
     * the animation finishes, so a page stays at 1.5 until a later call shrinks it. Being a view
     * animation, it changes only how the view is drawn, not its layout bounds.
     */
    fun animatePageScale(page: Pages, startScale: Float, endScale: Float) {
        val view = viewHolder.run {
            when (page) {
                FIRST -> firstPage
                SECOND -> secondPage
                THIRD -> thirdPage
                FOURTH -> fourthPage
            }
        }
        val scaleAnim = ScaleAnimation(
            startScale, endScale, startScale, endScale,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        scaleAnim.fillAfter = true
        scaleAnim.duration = animDuration
        view.startAnimation(scaleAnim)
    }

    /**
     * Inner so the dialog builder can call requireContext; built once in onCreateDialog, it looks
     * up every view a single time and creates the AlertDialog around rootView at the same moment.
     */
    private inner class ViewHolder(val rootView: View) {
        val flipper = rootView.findViewById<ViewFlipper>(R.id.animator)
        val closeButton = rootView.findViewById<ImageButton>(R.id.close_help)
        val getStartedButton = rootView.findViewById<Button>(R.id.get_started)
        val firstPage = rootView.findViewById<View>(R.id.first)
        val secondPage = rootView.findViewById<View>(R.id.second)
        val thirdPage = rootView.findViewById<View>(R.id.third)
        val fourthPage = rootView.findViewById<View>(R.id.fourth)

        val dialog = AlertDialog.Builder(requireContext())
            .setView(rootView)
            .create()
    }

    /**
     * Bridge the presenter calls back into; close() dismisses this dialog fragment.
     */
    private val presenterView = object : ViewportHelpDialogPresenter.View {

        // The getter calls requireContext on every read, so it throws once the fragment is no
        // longer attached.
        override val context: Context get() = requireContext()

        override fun close() {
            dismiss()
        }

        // The spread operator passes the format arguments through to Context.getString one by one
        // instead of as a single array.
        override fun getString(@StringRes id: Int, vararg value: Any) = context.getString(id, *value)

    }

}
