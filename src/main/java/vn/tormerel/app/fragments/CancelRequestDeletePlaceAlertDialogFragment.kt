/*
 * A two-button confirmation dialog built on the app_settings_dialog layout, with its title and
 * message set in onViewCreated. Cancel only dismisses the dialog. Confirm dismisses it and then
 * finishes the hosting activity.
 */
package vn.tormerel.app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import vn.tormerel.app.R

/**
 * Asked when the user leaves a request form with something typed: OK drops the edits and closes
 * the form's screen, cancel stays on it.
 */
class CancelRequestDeletePlaceAlertDialogFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.app_settings_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each view is looked up with ?., so a layout without one of these ids just skips that
        // step.
        view.findViewById<TextView>(R.id.titleDialog)?.setText(R.string.alert_notice)
        view.findViewById<TextView>(R.id.contentDialog)?.setText(R.string.discardChangeNotice)
        view.findViewById<Button>(R.id.cancel_button)?.setOnClickListener {
            dismiss()
        }
        view.findViewById<Button>(R.id.confirm_button)?.setOnClickListener {
            dismiss()
            // activity is null once the dialog is detached, and in that case only the dialog
            // closes.
            activity?.finish()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): CancelRequestDeletePlaceAlertDialogFragment {
            return CancelRequestDeletePlaceAlertDialogFragment()
        }
    }
}
