/*
 * Shows a dialog with a license type and a remaining day count. updateLicenseInfo stores both
 * values in fields, and onCreateDialog reads them only once, while building the dialog. They must
 * therefore be set before the dialog is created, because later calls do not update a dialog that
 * is already showing.
 */
package calrimex.presentation.dialogs

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import calrimex.R
import calrimex.util.logger.DLogger
import calrimex.util.logger.DLoggerWrapper

class LicenseDialog : BaseDialogFragment(), DLoggerWrapper {

    /**
     * These defaults, 0 days and "Trial license", are shown if updateLicenseInfo was not called
     * first.
     */
    private var licenseDays: Int = 0
    private var licenseType: String = "Trial license"
    private lateinit var viewHolder: ViewHolder

    override fun onCreate(savedInstanceState: Bundle?) {
        // Debug hook: touches the logger only, no message is written
        loggerTag
        if (isDebugEnabled) {
            DLogger
        }
        super.onCreate(savedInstanceState)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Debug hook: touches the logger only, no message is written
        loggerTag
        if (isDebugEnabled) {
            DLogger
        }
        val rootView = View.inflate(requireContext(), R.layout.fragment_about_license, null)
        viewHolder = ViewHolder(rootView)

        viewHolder.licenseType.text = licenseType
        // For example, 30 becomes "30 days".
        viewHolder.licenseDate.text = "$licenseDays" + " days"

        viewHolder.okButton.setOnClickListener {
            dismiss()
        }

        return viewHolder.dialog
    }

    public fun updateLicenseInfo(licenseDays: Int, licenseType: String) {
        this.licenseDays = licenseDays
        this.licenseType = licenseType
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * It is declared inner so that requireContext reaches the fragment. The three views must be
     * descendants of content_layout.
     */
    inner class ViewHolder(rootView: View) {
        val licenseLayout: ConstraintLayout = rootView.findViewById(R.id.content_layout)
        val licenseType: TextView = licenseLayout.findViewById(R.id.license_type)
        val licenseDate: TextView = licenseLayout.findViewById(R.id.license_date)
        val okButton: Button = licenseLayout.findViewById(R.id.ok_button)
        /**
         * Each ViewHolder builds a new AlertDialog, and onCreateDialog returns it.
         */
        val dialog: AlertDialog = AlertDialog.Builder(requireContext())
            .setView(rootView)
            .create()
    }
}
