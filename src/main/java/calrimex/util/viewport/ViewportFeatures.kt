/*
 * Lists viewport features, each pairing a string tag with a numeric id. The ids go up by 1000 from
 * SPEED at 0 to START_AS_ADMIN at 10000, and 6000 is not used.
 */
package calrimex.util.viewport

object ViewportFeatures {

    enum class Features(val string: String, val id: Long) {
        SPEED( "speed-1", 0),
        SYSTEM_INFO("sysinfo-1", 1000),
        FILE_TRANSFER("file-transfer-1", 2000),
        REMOTE_REBOOT ("remote-reboot-1", 3000),
        KEYBOARD("keyboard-1", 4000),
        SPECIAL_KEYS("special-keys-1", 5000),
        DISPLAYS("displays-1", 7000),
        PAUSE("pause-1", 8000),
        CHAT("chat-1", 9000),
        START_AS_ADMIN("start-as-admin-1", 10000)
    }

}
