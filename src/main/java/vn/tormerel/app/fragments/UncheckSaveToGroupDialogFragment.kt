/*
 * Full-screen confirmation dialog that reports the user's choice to its host activity, but only
 * when that activity implements OnWarningActionListener. The Cancel button and a back press or
 * outside touch both call onCancelButtonClick, and OK calls onOkButtonClick. Each button notifies
 * the host before dismissing.
 */
package vn.tormerel.app.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import vn.tormerel.app.R

class UncheckSaveToGroupDialogFragment : DialogFragment() {
    override fun getTheme() = R.style.fullScreenDialog

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_uncheck_save_to_group_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setOnClickListener()
    }

    /**
     * Cancelling by back press or outside touch reports the same event as the Cancel button.
     * Button clicks call dismiss(), which does not trigger onCancel, so each choice is reported
     * once.
     */
    override fun onCancel(dialog: DialogInterface) {
        (activity as? OnWarningActionListener)?.onCancelButtonClick()
        super.onCancel(dialog)
    }

    private fun setOnClickListener() {
        requireView().findViewById<Button>(R.id.uncheckSaveToGroupCancelButton)?.setOnClickListener {
            (activity as? OnWarningActionListener)?.onCancelButtonClick()
            dismiss()
        }
        requireView().findViewById<Button>(R.id.uncheckSaveToGroupOkButton)?.setOnClickListener {
            (activity as? OnWarningActionListener)?.onOkButtonClick()
            dismiss()
        }
    }

    companion object {
        /**
         * Tag under which the dialog can be shown and found in the fragment manager.
         */
        const val fragmentTag = "UncheckSaveToGroupFragment"

        @JvmStatic
        fun newInstance(): UncheckSaveToGroupDialogFragment {
            return UncheckSaveToGroupDialogFragment()
        }
    }
}
