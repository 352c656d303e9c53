/*
 * Extends ScrollView with its own touch handling turned off: onTouchEvent always returns false, so
 * this view consumes no touch events itself, while the constructors only pass their arguments
 * through to ScrollView.
 */
package calrimex.presentation.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

class VerticalScroll : ScrollView {

    /* ************************************************************
     *                     [Initializing]
     ************************************************************ */

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /* ************************************************************
     *                     [Overriding methods]
     ************************************************************ */

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Returning false on ACTION_DOWN also means the rest of that gesture is not delivered
        // here.
        return false
    }
}
