/*
 * Builds and shows modal alert dialogs for an Activity from inflated layouts: single-button
 * notices, a single-button dialog with a callback, and a two-button yes/no dialog. The two
 * showOkDialogAlert overloads set a shared flag as soon as they start and clear it only when their
 * confirm button is pressed, so callers can check isDialogShowing before opening another notice.
 * If their optional checkbox is shown and ticked at confirm time, a boolean is written to the
 * "AlertUtils" preferences file. The callback variants never touch the flag; they run the caller's
 * lambda and then dismiss.
 */
package vn.tormerel.app.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import vn.tormerel.app.R

class AlertUtils {

    companion object {
        const val PREFS = "AlertUtils"
        const val DONT_SHOW_ZOOM_OUT_NOTICE_3D_MODE = "dontShowZoomNotice3D"
        /**
         * Companion-level state shared across the whole process. It is set by both
         * showOkDialogAlert overloads and cleared only through setDialogShowing(false), which
         * their confirm handlers call.
         */
        private var isDialogShowing: Boolean = false

        fun isDialogShowing() = isDialogShowing

        fun setDialogShowing(isShowing: Boolean) {
            isDialogShowing = isShowing
        }

        /**
         * Title and body both come from string resource ids. The flag is set first, so it already
         * reads true while the dialog is still being built.
         */
        fun showOkDialogAlert(activity: Activity, titleId: Int, message: Int, showCheckBox: Boolean = false) {
            setDialogShowing(true)
            val builder = AlertDialog.Builder(activity)
            val inflater = activity.layoutInflater
            val dialogView = inflater.inflate(R.layout.ok_alert, null)
            builder.setView(dialogView)

            val title = activity.getString(titleId)
            val content = activity.getString(message)

            // This visibility is also what the click handler checks later. With the box GONE, the
            // preference is never written, whatever its checked state.
            val checkBox: CheckBox = dialogView.findViewById(R.id.checkBoxShowAgain)
            if (showCheckBox) {
                checkBox.visibility = View.VISIBLE
            } else {
                checkBox.visibility = View.GONE
            }

            dialogView.findViewById<TextView>(R.id.title).apply {
                text = title
            }

            dialogView.findViewById<TextView>(R.id.content).apply {
                text = content
            }
            val alertDialog = builder.create()
            // With cancelling off, neither a back press nor an outside touch closes the dialog.
            // That leaves the confirm button as the only path here that resets isDialogShowing.
            alertDialog.setCancelable(false)
            alertDialog.show()
            // These buttons belong to the custom view rather than the dialog's built-in buttons.
            // The listener can be attached after show() because it only needs the view references.
            dialogView.findViewById<Button>(R.id.confirm_button).apply {

                setOnClickListener {
                    if (checkBox.visibility == View.VISIBLE) {
                        val checked = checkBox.isChecked
                        // Only a ticked box writes anything. An unticked box leaves an earlier
                        // true value in place, so this dialog can never turn the notice back on.
                        // commit() finishes the write before the dialog is dismissed.
                        if (checked) {
                            val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            val editor = prefs.edit()
                            editor.putBoolean(DONT_SHOW_ZOOM_OUT_NOTICE_3D_MODE, checked)
                            editor.commit()
                        }
                    }
                    setDialogShowing(false)
                    alertDialog.dismiss()
                }
            }
        }

        /**
         * Behaves the same as the resource-id overload, except the body is a ready-made string,
         * such as text built at runtime. The title still comes from a resource.
         */
        fun showOkDialogAlert(
            activity: Activity,
            titleId: Int,
            message: String,
            showCheckBox: Boolean = false,
        ) {
            setDialogShowing(true)
            val builder = AlertDialog.Builder(activity)
            val inflater = activity.layoutInflater
            val dialogView = inflater.inflate(R.layout.ok_alert, null)
            builder.setView(dialogView)

            val title = activity.getString(titleId)

            val checkBox: CheckBox = dialogView.findViewById(R.id.checkBoxShowAgain)
            if (showCheckBox) {
                checkBox.visibility = View.VISIBLE
            } else {
                checkBox.visibility = View.GONE
            }

            dialogView.findViewById<TextView>(R.id.title).apply {
                text = title
            }

            dialogView.findViewById<TextView>(R.id.content).apply {
                text = message
            }
            val alertDialog = builder.create()
            alertDialog.setCancelable(false)
            alertDialog.show()
            dialogView.findViewById<Button>(R.id.confirm_button).apply {

                setOnClickListener {
                    if (checkBox.visibility == View.VISIBLE) {
                        val checked = checkBox.isChecked
                        if (checked) {
                            val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            val editor = prefs.edit()
                            editor.putBoolean(DONT_SHOW_ZOOM_OUT_NOTICE_3D_MODE, checked)
                            editor.commit()
                        }
                    }
                    setDialogShowing(false)
                    alertDialog.dismiss()
                }
            }
        }

        /**
         * Reuses the settings layout with its cancel button hidden. okCallback runs on confirm and
         * also when the dialog is cancelled by a back press or, if allowed, an outside touch. This
         * dialog never changes isDialogShowing.
         */
        fun showOkDialogAlertWithCallback(
            activity: Activity,
            titleId: Int,
            contentId: Int,
            isDismissByTouchOutSide: Boolean = false,
            okCallback: () -> Unit = {},
        ) {
            val builder = AlertDialog.Builder(activity)
            val inflater = activity.layoutInflater
            val dialogView = inflater.inflate(R.layout.app_settings_dialog, null)
            val title: TextView = dialogView.findViewById(R.id.titleDialog)
            val cancelButton: Button = dialogView.findViewById<Button>(R.id.cancel_button).apply {
                visibility = View.GONE
            }

            title.setText(titleId)
            dialogView.findViewById<TextView>(R.id.contentDialog).setText(contentId)

            builder.setView(dialogView)
            val alertDialog = builder.create()
            alertDialog.setCanceledOnTouchOutside(isDismissByTouchOutSide)
            alertDialog.show()
            // dismiss() from the confirm button does not fire this cancel listener, so okCallback
            // runs once per close whichever way the dialog ends.
            alertDialog.setOnCancelListener {
                okCallback()
            }

            dialogView.findViewById<Button>(R.id.confirm_button).apply {
                setText(R.string.ok)
                setOnClickListener {
                    okCallback()
                    alertDialog.dismiss()
                }
            }
        }

        /**
         * Outside-touch closing is on by default here. Since no cancel listener is set, closing by
         * back press or outside touch runs neither okCallback nor cancelCallback.
         */
        fun showYesNoDialogAlert(
            activity: Activity,
            titleId: Int,
            contentId: Int,
            okCallback: () -> Unit = {},
            cancelCallback: () -> Unit = {},
            isDismissByTouchOutSide: Boolean = true,
        ) {
            val builder = AlertDialog.Builder(activity)
            val inflater = activity.layoutInflater
            val dialogView = inflater.inflate(R.layout.app_settings_dialog, null)

            dialogView.findViewById<TextView>(R.id.titleDialog).setText(titleId)
            dialogView.findViewById<TextView>(R.id.contentDialog).setText(contentId)

            builder.setView(dialogView)
            val alertDialog = builder.create()
            alertDialog.setCanceledOnTouchOutside(isDismissByTouchOutSide)
            alertDialog.show()
            val button_cancel: Button = dialogView.findViewById(R.id.cancel_button)
            val button_submit: Button = dialogView.findViewById(R.id.confirm_button)

            button_cancel.setOnClickListener {
                cancelCallback()
                alertDialog.dismiss()
            }

            button_submit.setOnClickListener {
                okCallback()
                alertDialog.dismiss()
            }
        }
    }
}
