/*
 * Builds JSON strings for viewport input and control events, told apart by "et": 1 mouse, 2
 * keyboard, 3 special key, 4 display, 5 reboot, 6 stream and colour quality, 9 admin start.
 * eventsJson and inEventsPacket wrap such events under an "events" array.
 */
package calrimex.data.utils

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object ViewportEvents {
    /**
     * turn is 1 to enable, 2 to disable.
     */
    fun enableDisplay(displayID: String, isEnable: Boolean): String =
        "{\"turn\":${if (isEnable) 1 else 2}, \"et\":4, \"action\":1, \"id\":\"$displayID\"}"

    /**
     * bs is 0 for move, 1 press, 2 release; sx and sy stay 0 outside wheel events.
     */
    fun mouseButtonEvent(x: Int, y: Int, button: Int, buttonState: Int): String =
        "{\"et\":1," +
                "\"x\":$x,\"y\":$y,\"sx\":0,\"sy\":0," +
                "\"b\":$button," + "\"bs\":$buttonState}"


    fun mouseMove(x: Int, y: Int): String = mouseButtonEvent(x, y, 0, 0)

    fun buttonPressed(x: Int, y: Int, button: Int): String = mouseButtonEvent(x, y, button, 1)

    fun buttonReleased(x: Int, y: Int, button: Int): String = mouseButtonEvent(x, y, button, 2)

    /**
     * Deltas are truncated toward zero, so 2.9 sends 2 and -1.7 sends -1.
     */
    fun mouseWheel(x: Int, y: Int, deltaX: Float, deltaY: Float): String =
        "{\"et\":1,\"x\":$x,\"y\":$y,\"sx\":${deltaX.toInt()},\"sy\":${deltaY.toInt()},\"b\":0,\"bs\":0}"

    fun keyboardKeyPress(keyCode: Int = 0, unicodeKey: Int = 0, isVirtualKeyboard: Int = 0) =
        "{\"et\":2,\"c\":$keyCode,\"uc\":$unicodeKey,\"s\":1,\"v\":$isVirtualKeyboard}"

    fun keyboardKeyUp(keyCode: Int = 0, unicodeKey: Int = 0, isVirtualKeyboard: Int = 0) =
        "{\"et\":2,\"c\":$keyCode,\"uc\":$unicodeKey,\"s\":2,\"v\":$isVirtualKeyboard}"

    fun specialKey(keyCode: Long): String = "{\"et\":3, \"id\":$keyCode}"

    /**
     * Width and height go out as JSON strings, such as "1920".
     */
    fun switchResolution(displayID: String, width: Int, height: Int) =
        "{\"et\":4,\"action\":2,\"id\":\"${displayID}\",\"width\":\"${width}\",\"height\":\"${height}\"}"

    /**
     * Presets set colorQuality to 16 maximum, 32 high, 128 medium, 256 low.
     */
    fun switchToHighSpeed(): String =
        "{\"et\":6,\"action\":9,\"colorQuality\":32}"

    fun switchToMediumSpeed(): String =
        "{\"et\":6,\"action\":9,\"colorQuality\":128}"

    fun switchToLowSpeed(): String =
        "{\"et\":6,\"action\":9,\"colorQuality\":256}"

    fun switchToMaximumSpeed(): String =
        "{\"et\":6,\"action\":9,\"colorQuality\":16}"

    fun safeReboot(): String =
        "{\"type\":2,\"et\":5}"

    fun normalReboot(): String =
        "{\"type\":1,\"et\":5}"

    fun startAsAdmin(): String =
        "{\"et\":9,\"action\":1}"

    fun play(): String =
        "{\"et\":6,\"action\":2}"

    fun pause(): String =
        "{\"et\":6,\"action\":1}"

    /**
     * With 256 this equals the no-argument switchToLowSpeed.
     */
    fun switchToLowSpeed(colors: Int): String =
        "{\"et\":6,\"action\":9,\"colorQuality\":$colors}"

    fun eventsJson(events: () -> JsonArray) = JsonObject().apply {
        add("events", events())
    }

    /**
     * events() supplies comma-separated objects without brackets; "{},{}" gives
     * {"events":[{},{}]}.
     */
    fun inEventsPacket(events: () -> String) =
        "{\"events\":[${events()}]}"
}
