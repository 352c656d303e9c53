package calrimex.presentation.managers

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager

import calrimex.presentation.util.Orientation
import calrimex.presentation.util.dpToPx
import calrimex.util.logger.DLoggerWrapper
import calrimex.util.rx.RefreshableCompositeDisposable

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * All the logic that interacts with the keyboard:
 * - Show and hide the soft keyboard.
 * - Emit events about the change of visibility of the keyboard and about back presses.
 */
class KeyboardManager(private val delegate: Delegate) : DLoggerWrapper {
    private var rootLayout: ViewGroup? = null
    private var keyboardThreshold: Float? = null
    private val backPressedSubject: PublishSubject<Boolean> = PublishSubject.create()
    /**
     * Starts as closed and replays the latest state, so a new subscriber gets a value at once.
     */
    private val keyboardSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    private val disposables = RefreshableCompositeDisposable(true)

    fun keyboardObservable(): Observable<Boolean> {
        // Layout passes fire often, so repeated equal states are dropped here.
        return keyboardSubject.distinctUntilChanged()
    }

    val backPressedObservable: Observable<Boolean> get() = backPressedSubject

    private val keyboardLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        private val visibleFrame: Rect = Rect()
        // -1 marks that no layout pass has been measured yet.
        private var previousHeight = -1
        private var lastHeightDiff = -1

        override fun onGlobalLayout() {
            // retrieve the visible frame of the view
            rootLayout?.getWindowVisibleDisplayFrame(this.visibleFrame)
            // now retrieve the full height of the root view (falls back to the
            // bottom of the visible frame when there is no root view)
            val totalHeight = rootLayout?.rootView?.height ?: this.visibleFrame.bottom
            // figure out the difference between the two
            val bottomHeightDiff = totalHeight - this.visibleFrame.bottom
            // if no previous has been set, then set it and be done!
            if (previousHeight == -1) {
                // The first pass only sets the baseline, so its height change is 0.
                previousHeight = bottomHeightDiff
            }
            // figure out how much the height has changed since last time
            val heightDiff = bottomHeightDiff - previousHeight
            previousHeight = bottomHeightDiff
            // remember the last non-zero change of the height
            if (heightDiff != 0) {
                // Passes with no height change keep the last state. With a threshold of 100dp at
                // density 2 (200px), an inset going 0 to 800 gives 800, so open. A later 800 to
                // 800 pass keeps 800, so still open. Going 800 to 0 gives -800, so closed.
                lastHeightDiff = heightDiff
            }
            // the keyboard is considered open when the last change exceeds the threshold
            keyboardSubject.onNext(lastHeightDiff > getKeyboardThreshold())
        }
    }

    /**
     * Before onAttach, the threshold comes from the delegate's context.
     */
    private fun getKeyboardThreshold(): Float = keyboardThreshold ?: delegate.context.dpToPx(100f)

    /**
     * Emits whether the keyboard is currently open.
     */
    fun isOpenKeyboard(): Single<Boolean> {
        // The subject always holds a value, so this emits the current state. false is only a
        // fallback.
        return keyboardObservable()
            .take(1)
            .single(false)
    }

    fun onAttach(activity: Activity) {
        // Init KeyboardManager dependencies.
        rootLayout = (activity.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) as? ViewGroup)?.also {
            it.viewTreeObserver.addOnGlobalLayoutListener(keyboardLayoutListener)
            keyboardThreshold = activity.dpToPx(100f)
        }
    }

    fun onBackPressed() {
        backPressedSubject.onNext(true)
    }

    fun onDetach() {
        // Dispose KeyboardManager dependencies.
        rootLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(keyboardLayoutListener)
        rootLayout = null
        // Also drops hide requests from onHideKeyboard that have not run yet.
        disposables.dispose()
    }

    fun onHideKeyboard(activity: Activity, view: View? = null) {
        // Hides only if the keyboard is currently reported open. Otherwise the single value is
        // filtered out and nothing happens.
        disposables.add(keyboardObservable()
            .take(1)
            .filter { it }
            .subscribe {
                // Reports closed before calling the input method, so observers do not wait for the
                // next layout pass.
                keyboardSubject.onNext(false)
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                when {
                    view != null -> imm.hideSoftInputFromWindow(view.windowToken, 0)
                    else -> {
                        val currentFocus = activity.currentFocus
                        if (currentFocus != null) {
                            imm.hideSoftInputFromWindow(currentFocus.windowToken, 0)
                        } else {
                            // With no view to take a window token from, the input method is
                            // toggled instead.
                            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
                        }
                    }
                }
            })
    }

    fun onShowKeyboard(activity: Activity, view: View? = null) {
        val methodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        GlobalScope.launch(Dispatchers.Main) {
            // The wait applies only in landscape. A null orientation shows at once.
            if (delegate.orientation == Orientation.LANDSCAPE) {
                delay(500)
            }
            when {
                view != null -> methodManager.showSoftInput(view, 0)
                else -> {
                    val currentFocus = activity.currentFocus
                    if (currentFocus != null) {
                        methodManager.showSoftInput(currentFocus, 0)
                    } else {
                        // Nothing focused, so the input is forced shown instead of shown for a
                        // view.
                        methodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
                    }
                }
            }
        }
    }

    interface Delegate {
        val context: Context
        val orientation: Orientation?
    }

    companion object
}
