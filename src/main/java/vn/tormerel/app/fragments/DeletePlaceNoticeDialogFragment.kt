/*
 * Shows a two-button notice about removing a place and reports the user's answer to the host
 * activity. The layout is a shared dialog layout whose title and text are replaced in
 * onViewCreated. Each button calls the matching OnWarningActionListener method and then dismisses.
 * A dismiss does not go through onCancel, so the cancel path there reports only back or an outside
 * touch, and never a second time after a button.
 */
package vn.tormerel.app.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import vn.tormerel.app.R

/**
 * Confirms removing a place from a group. The answer goes to the host activity when it is an
 * OnWarningActionListener; back or an outside touch counts as cancel.
 */
class DeletePlaceNoticeDialogFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.app_settings_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The shared layout's title and body are overwritten here, so the same XML can serve other
        // notices.
        view.findViewById<TextView>(R.id.titleDialog)?.setText(R.string.alert_notice)
        view.findViewById<TextView>(R.id.contentDialog)?.setText(R.string.deletePlaceNotice)
        view.findViewById<Button>(R.id.cancel_button)?.setOnClickListener {
            (activity as? OnWarningActionListener)?.onCancelButtonClick()
            dismiss()
        }
        view.findViewById<Button>(R.id.confirm_button)?.setOnClickListener {
            (activity as? OnWarningActionListener)?.onOkButtonClick()
            dismiss()
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        (activity as? OnWarningActionListener)?.onCancelButtonClick()
        super.onCancel(dialog)
    }

    companion object {
        @JvmStatic
        fun newInstance(): DeletePlaceNoticeDialogFragment {
            return DeletePlaceNoticeDialogFragment()
        }
    }
}
