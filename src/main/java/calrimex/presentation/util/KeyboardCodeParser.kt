/*
 * Turns Android key input into integer codes and publishes them on two streams: character codes
 * for symbols and ASCII control codes for special keys. Each onKeyPressed overload maps one kind
 * of input (a string, a bare key code, or a full KeyEvent) and pushes the result straight to the
 * matching subject, so subscribers get codes synchronously on the caller's thread.
 */
package calrimex.presentation.util

import android.view.KeyEvent

import calrimex.util.logger.DLoggerWrapper

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class KeyboardCodeParser : IKeyEventObservable, DLoggerWrapper {

    /**
     * PublishSubject has no replay, so only subscribers present at the time of a key press receive
     * its code.
     */
    private val symbolSubject = PublishSubject.create<Int>()
    private val specialKeySubject = PublishSubject.create<Int>()

    override val symbolInput: Observable<Int>
        get() = symbolSubject

    override val specialKeyInput: Observable<Int>
        get() = specialKeySubject

    /**
     * Emits one code per UTF-16 character in order, for example "ab" gives 97 then 98; an empty
     * string emits nothing.
     */
    fun onKeyPressed(characters: String) {
        characters.forEach {
            val code = it.toInt()
            symbolSubject.onNext(code)
        }
    }

    /**
     * Every call emits on the special stream, and key codes outside the four listed ones emit
     * Int.MIN_VALUE.
     */
    fun onKeyPressed(keyCode: Int) {
        // Android key codes are sent as ASCII control codes
        val specialCode = when (keyCode) {
            KeyEvent.KEYCODE_BACK -> 4
            KeyEvent.KEYCODE_TAB -> 9
            KeyEvent.KEYCODE_ENTER -> 13
            KeyEvent.KEYCODE_DEL -> 8
            else -> Int.MIN_VALUE
        }
        specialKeySubject.onNext(specialCode)
    }

    /**
     * Digit keys map to their ASCII characters, for example KEYCODE_7 becomes 55, and go to the
     * symbol stream; unlisted keys also go there, as Int.MIN_VALUE.
     */
    fun onKeyPressed(keyEvent: KeyEvent) {
        var isSpecial = false
        // Android key codes are sent as ASCII codes
        val specialCode = when (keyEvent.keyCode) {
            KeyEvent.KEYCODE_DEL -> {
                isSpecial = true
                8
            }
            KeyEvent.KEYCODE_BACK -> {
                isSpecial = true
                4
            }
            KeyEvent.KEYCODE_TAB -> {
                isSpecial = true
                9
            }
            KeyEvent.KEYCODE_ENTER -> {
                isSpecial = true
                13
            }
            KeyEvent.KEYCODE_0 -> 48
            KeyEvent.KEYCODE_1 -> 49
            KeyEvent.KEYCODE_2 -> 50
            KeyEvent.KEYCODE_3 -> 51
            KeyEvent.KEYCODE_4 -> 52
            KeyEvent.KEYCODE_5 -> 53
            KeyEvent.KEYCODE_6 -> 54
            KeyEvent.KEYCODE_7 -> 55
            KeyEvent.KEYCODE_8 -> 56
            KeyEvent.KEYCODE_9 -> 57
            else -> Int.MIN_VALUE
        }
        // The flag set inside the matched branch is what routes the code, because the digit and
        // control values alone do not say which stream they belong to.
        if (isSpecial) {
            specialKeySubject.onNext(specialCode)
        } else {
            symbolSubject.onNext(specialCode)
        }
    }
}
