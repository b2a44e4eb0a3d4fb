package vn.tormerel.app.fragments

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import vn.tormerel.app.models.OpenCloseHours

/**
 * A 24-hour time picker for one end of the business hours. It opens at the given time ("HHmm",
 * 00:00 when that is empty or not a number) and hands the picked time, in the same "HHmm" form,
 * to its target fragment's updateBusinessHour. Cancel hands nothing back.
 */
class ChooseHoursDialogFragment : DialogFragment() {

    companion object {
        private const val openCloseHoursKey = "openCloseHoursKey"
        private const val businessHoursTypeKey = "businessHoursTypeKey"

        fun newInstance(openCloseHours: OpenCloseHours, businessHoursType: BusinessHoursType): ChooseHoursDialogFragment {
            return ChooseHoursDialogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(openCloseHoursKey, openCloseHours)
                    putSerializable(businessHoursTypeKey, businessHoursType)
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val openCloseHours = arguments?.getParcelable<OpenCloseHours>(openCloseHoursKey)
        val businessHoursType = arguments?.getSerializable(businessHoursTypeKey) as? BusinessHoursType ?: BusinessHoursType.OPEN
        val time = openCloseHours?.time?.toIntOrNull() ?: 0
        return TimePickerDialog(
            requireContext(),
            { _, hourOfDay, minute ->
                val picked = hourOfDay.toString().padStart(2, '0') + minute.toString().padStart(2, '0')
                (targetFragment as? EditBusinessHoursFragment)?.updateBusinessHour(
                    businessHoursType, OpenCloseHours(openCloseHours?.day, picked)
                )
            },
            time / 100,
            time % 100,
            true
        )
    }
}
