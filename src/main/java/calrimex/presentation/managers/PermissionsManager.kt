/*
 * Routes runtime permission results from the Activity back to a fragment callback. Building a
 * PermissionCall immediately asks the fragment to request the permissions. The Activity later
 * passes its onRequestPermissionsResult arguments here, and they are wrapped in a
 * RequestPermissionResult and handed to the call held in pendingCall. pendingCall holds one call
 * at a time; onDozeModeEnable sets it and clearCall empties it.
 */
package calrimex.presentation.managers

import android.Manifest
import android.content.pm.PackageManager
import android.view.WindowManager

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import calrimex.data.utils.GsonSerializable
import calrimex.util.logger.DLoggerWrapper

/**
 * Handle interaction between fragments and [android.app.Activity.onRequestPermissionsResult].
 */
class PermissionsManager : DLoggerWrapper {
    private var pendingCall: PermissionCall? = null

    /**
     * Represents an async call to the system permission dialog.
     */
    inner class PermissionCall(
        fragment: Fragment,
        permissions: Array<String>,
        requestCode: Int,
        private val callback: (RequestPermissionResult) -> Unit
    ) {
        /**
         * The request starts during construction, so creating a PermissionCall is enough; the
         * answer arrives later through deliverResult.
         */
        init {
            fragment.requestPermissions(permissions, requestCode)
        }

        fun deliverResult(result: RequestPermissionResult) {
            callback(result)
        }
    }

    class RequestPermissionResult(
        val requestCode: Int,
        val permissions: Array<String>,
        val grantResults: IntArray
    ) : GsonSerializable() {

        /**
         * Arrays are compared by content, not by reference, so results with the same code, the
         * same permission names in the same order and the same grant values are equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as RequestPermissionResult

            if (requestCode != other.requestCode) return false
            if (!permissions.contentEquals(other.permissions)) return false
            if (!grantResults.contentEquals(other.grantResults)) return false

            return true
        }

        /**
         * Combines the code with the content hashes of both arrays using the factor 31, which
         * keeps hashCode consistent with the content-based equals.
         */
        override fun hashCode(): Int {
            var result = requestCode
            result = 31 * result + permissions.contentHashCode()
            result = 31 * result + grantResults.contentHashCode()
            return result
        }

        override fun toString(): String {
            return "RequestPermissionResult(requestCode=" + requestCode +
                    ", permissions=" + permissions.contentToString() +
                    ", grantResults=" + grantResults.contentToString() + ")"
        }
    }

    fun requestPermissions(
        fragment: Fragment,
        permissions: Array<String>,
        requestCode: Int,
        callback: (RequestPermissionResult) -> Unit
    ): PermissionCall {
        return PermissionCall(fragment, permissions, requestCode, callback)
    }

    fun clearCall() {
        pendingCall = null
    }

    fun onDozeModeEnable(fragment: Fragment, hasEnabled: Boolean = false) {
        if (!hasEnabled) {
            // Check if we have WAKE_LOCK permission.
            if (ContextCompat.checkSelfPermission(
                    fragment.requireContext(),
                    Manifest.permission.WAKE_LOCK
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // If WAKE_LOCK is already granted, the screen is kept on at once; otherwise the
                // flag is set only from the permission callback.
                fragment.requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                // Ask for WAKE_LOCK access
                pendingCall = requestPermissions(
                    fragment,
                    arrayOf(Manifest.permission.WAKE_LOCK),
                    123
                ) { response ->
                    if (response.requestCode == 123 && response.grantResults.isNotEmpty()) {
                        // Exactly one permission was requested, so only the first grant is read.
                        // The check before it skips other request codes and an empty grantResults.
                        if (response.grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            fragment.requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        }
                    }
                }
            }
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val result = RequestPermissionResult(requestCode, permissions, grantResults)
        // The call stays stored after delivery, so any later result reaches the same callback,
        // which filters by its own request code.
        pendingCall?.deliverResult(result)
    }

    companion object
}
