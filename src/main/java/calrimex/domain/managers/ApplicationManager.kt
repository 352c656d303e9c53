/*
 * Builds a one-line description of the app and device at construction. It also registers broadcast
 * receivers for device idle, power-save and whitelist actions, which only log when debug logging
 * is on. The version comes from the package manager and the name from resources. Model, OS
 * release, API level and UUID come from DeviceManager. Receivers are registered on the given
 * context and do nothing beyond logging.
 */
package calrimex.domain.managers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import calrimex.R
import calrimex.util.logger.DLogger
import calrimex.util.logger.DLoggerWrapper

class ApplicationManager(deviceManager: DeviceManager, context: Context) : DLoggerWrapper {

    /**
     * versionName can be null, and a null then prints as "null" in appInfo.
     */
    private val appVersion: String?
    private val appName: String
    /**
     * Shape: "<name> mobile app v.<version>/Device <model>/OS Android <release>/APILevel
     * <sdk>/UUID <uuid>".
     */
    val appInfo: String

    init {
        // Flags 0 requests no optional package data; only versionName is read.
        appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        appName = context.getString(R.string.app_name)
        // Reading deviceManager.uuid here creates and stores a UUID if none is saved yet, so later
        // reads return the same value.
        appInfo = "$appName mobile app v.$appVersion/Device ${deviceManager.deviceModel}/OS Android ${deviceManager.osVersion}/APILevel ${deviceManager.apiVersion}/UUID ${deviceManager.uuid}"



        // Registering receivers for appState

        context.registerReceiver(object : BroadcastReceiver() {
            // None of these receivers reads the intent or changes state; each logs its action name
            // only when debug is enabled.
            override fun onReceive(context: Context?, intent: Intent?) {
                if (isDebugEnabled) {
                    DLogger.d(loggerTag, "Receive ACTION_DEVICE_IDLE_MODE_CHANGED")
                }
            }
        }, IntentFilter("android.os.action.DEVICE_IDLE_MODE_CHANGED"))

        // Each registration uses its own single-action filter, so each receiver hears only that
        // one action.
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (isDebugEnabled) {
                    DLogger.d(loggerTag, "Receive ACTION_POWER_SAVE_MODE_CHANGED")
                }
            }
        }, IntentFilter("android.os.action.POWER_SAVE_MODE_CHANGED"))

        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (isDebugEnabled) {
                    DLogger.d(loggerTag, "Receive ACTION_POWER_SAVE_MODE_CHANGED_INTERNAL")
                }
            }
        }, IntentFilter("android.os.action.POWER_SAVE_MODE_CHANGED_INTERNAL"))

        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (isDebugEnabled) {
                    DLogger.d(loggerTag, "Receive ACTION_LIGHT_DEVICE_IDLE_MODE_CHANGED")
                }
            }
        }, IntentFilter("android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED"))

        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (isDebugEnabled) {
                    DLogger.d(loggerTag, "Receive ACTION_POWER_SAVE_WHITELIST_CHANGED")
                }
            }
        }, IntentFilter("android.os.action.POWER_SAVE_WHITELIST_CHANGED"))

        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (isDebugEnabled) {
                    DLogger.d(loggerTag, "Receive ACTION_POWER_SAVE_TEMP_WHITELIST_CHANGED")
                }
            }
        }, IntentFilter("android.os.action.POWER_SAVE_TEMP_WHITELIST_CHANGED"))

        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (isDebugEnabled) {
                    DLogger.d(loggerTag, "Receive ACTION_POWER_SAVE_MODE_CHANGING")
                }
            }
        }, IntentFilter("android.os.action.POWER_SAVE_MODE_CHANGING"))
    }
}
