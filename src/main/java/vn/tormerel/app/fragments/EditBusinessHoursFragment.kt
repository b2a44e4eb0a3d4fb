/*
 * Runs a full-screen dialog that edits the business hours for a set of weekdays and hands the
 * result to BusinessHoursActivity. The caller's days and current hours travel in the arguments
 * Bundle and are unpacked in onCreate. onViewCreated then builds the day list on a
 * DayOfWeekPresenter, attaches the listeners and picks the starting mode. Two checkboxes, open all
 * day and closed, decide the mode; when both are unchecked the open and close time fields apply,
 * and tapping a field opens ChooseHoursDialogFragment with this fragment as its target. Save reads
 * the checkboxes and fields, builds the hours and passes them to the activity with the selected
 * days.
 */
package vn.tormerel.app.fragments

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputLayout

import vn.tormerel.app.R
import vn.tormerel.app.activity.BusinessHoursActivity
import vn.tormerel.app.adapter.DayOfWeek
import vn.tormerel.app.adapter.DayOfWeekListAdapter
import vn.tormerel.app.adapter.OpenCloseType
import vn.tormerel.app.models.BusinessHours
import vn.tormerel.app.models.OpenCloseHours
import vn.tormerel.app.presenters.DayOfWeekPresenter
import vn.tormerel.app.utils.hide
import vn.tormerel.app.utils.show
import vn.tormerel.app.utils.TimeUtils

/**
 * Bundle keys written by newInstance and read back in onCreate, so both sides must use the same
 * constants.
 */
private const val businessHoursKey = "businessHoursKey"
private const val dayOfWeekKey = "dayOfWeekKey"

class EditBusinessHoursFragment : DialogFragment() {

    /**
     * A null value, or null open and close times, is shown as the closed mode, and saving as
     * closed stores null here.
     */
    private var businessHours: BusinessHours? = null
    /**
     * Days the edit applies to. It seeds the presenter in onViewCreated.
     */
    private var dayOfWeekSet: MutableSet<DayOfWeek>? = null

    /**
     * Created in onViewCreated. onSaveButtonClick asks it for the selected days, so saving needs
     * the view to have been created first.
     */
    private lateinit var presenter: DayOfWeekPresenter

    /**
     * Written by updateTimeOpenClose and the checkbox listeners. onSaveButtonClick decides from
     * the checkboxes themselves, not from this field.
     */
    private var openCloseType: OpenCloseType = OpenCloseType.CLOSE

    companion object {
        const val tag = "editBusinessHoursFragmentTag"

        @JvmStatic
        fun newInstance(
            dayOfWeek: Array<DayOfWeek>, businessHours: BusinessHours?
        ): EditBusinessHoursFragment =
            EditBusinessHoursFragment().apply {
                // Values go into fragment arguments so they are restored when the system recreates
                // the fragment.
                arguments = Bundle().apply {
                    putParcelable(businessHoursKey, businessHours)
                    putParcelableArray(dayOfWeekKey, dayOfWeek)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            businessHours = it.getParcelable(businessHoursKey)
            // The Bundle returns a Parcelable array, so any entry that is not a DayOfWeek is
            // dropped, and the set removes duplicate days. Without arguments both fields stay
            // null.
            dayOfWeekSet = it.getParcelableArray(dayOfWeekKey)?.mapNotNull {
                it as? DayOfWeek
            }?.toMutableSet() ?: mutableSetOf()
        }
    }

    /**
     * Writes a time into the open or close field chosen by businessHourType. A null time leaves
     * the field as it is, and requireView throws if the view does not exist yet.
     */
    fun updateBusinessHour(
        businessHourType: BusinessHoursType, openCloseHours: OpenCloseHours
    ) {
        openCloseHours.time?.let {
            when (businessHourType) {
                BusinessHoursType.OPEN -> {
                    // Shows the TimeUtils.convertToTime form. The click listeners and save strip
                    // any colons from it to get the stored form back.
                    requireView().findViewById<TextInputLayout>(R.id.editBusinessHoursOpenHours).editText?.text =
                            Editable.Factory.getInstance().newEditable(
                                TimeUtils.convertToTime(
                                    it
                                )
                            )
                }
                BusinessHoursType.CLOSE -> {
                    requireView().findViewById<TextInputLayout>(R.id.editBusinessHoursCloseHours).editText?.text =
                            Editable.Factory.getInstance().newEditable(
                                TimeUtils.convertToTime(
                                    it
                                )
                            )
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_edit_business_hours, container, false)
    }

    /**
     * Order matters: the presenter must exist before the list adapter uses it. The listeners are
     * attached before initBusinessHoursView, so its checkbox changes run them and set up group
     * visibility and the add-hours link.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter = DayOfWeekPresenter(dayOfWeekSet ?: mutableSetOf())
        initDayOfWeekListView(presenter)
        setOnClickListener()
        initBusinessHoursView()
    }

    /**
     * Records the mode and pushes it to the widgets. Setting a checkbox here fires the
     * checked-change listeners set in setOnClickListener.
     */
    private fun updateTimeOpenClose(openCloseType: OpenCloseType) {
        this.openCloseType = openCloseType
        when (openCloseType) {
            // Fills the fields with the whole-day range so that unchecking the box later shows
            // 0000 to 2359 as the explicit times.
            OpenCloseType.OPEN_ALL_DAY -> {
                requireView().findViewById<CheckBox>(R.id.editBusinessHoursOpenAllDayCheckbox).isChecked = true
                requireView().findViewById<TextInputLayout>(R.id.editBusinessHoursOpenHours).editText?.text =
                        Editable.Factory.getInstance().newEditable(
                            TimeUtils.convertToTime(
                                "0000"
                            )
                        )
                requireView().findViewById<TextInputLayout>(R.id.editBusinessHoursCloseHours).editText?.text =
                        Editable.Factory.getInstance().newEditable(
                            TimeUtils.convertToTime(
                                "2359"
                            )
                        )
            }
            // Only checks the box. The listener hides the time group, and the time fields keep
            // whatever they held.
            OpenCloseType.CLOSE -> {
                requireView().findViewById<CheckBox>(R.id.editBusinessHoursCloseCheckbox).isChecked = true
            }
            else -> {
                requireView().findViewById<CheckBox>(R.id.editBusinessHoursOpenAllDayCheckbox).isChecked = false
                requireView().findViewById<CheckBox>(R.id.editBusinessHoursCloseCheckbox).isChecked = false
                requireView().findViewById<TextView>(R.id.editBusinessAddHours)?.hide()
                requireView().findViewById<TextInputLayout>(R.id.editBusinessHoursOpenHours).editText?.text =
                        Editable.Factory.getInstance().newEditable(
                            TimeUtils.convertToTime(
                                businessHours?.open?.time ?: "0000"
                            )
                        )
                requireView().findViewById<TextInputLayout>(R.id.editBusinessHoursCloseHours).editText?.text =
                        Editable.Factory.getInstance().newEditable(
                            TimeUtils.convertToTime(
                                businessHours?.close?.time ?: "2359"
                            )
                        )
            }
        }
    }

    /**
     * Picks the mode from the stored times. Open "0000" with a null close means open all day. Both
     * times null, including a null businessHours, means closed. Anything else means explicit
     * times, so open "0000" with close "2359" opens as explicit times, not as all day.
     */
    private fun initBusinessHoursView() {
        if (businessHours?.open?.time == "0000" && businessHours?.close?.time == null) {
            updateTimeOpenClose(OpenCloseType.OPEN_ALL_DAY)
        } else if (businessHours?.open?.time == null && businessHours?.close?.time == null) {
            updateTimeOpenClose(OpenCloseType.CLOSE)
        } else {
            updateTimeOpenClose(OpenCloseType.OPEN)
        }
    }

    private fun setOnClickListener() {
        // Clicking OpenAllDayLayout toggles OpenAllDayCheckbox
        requireView().findViewById<ConstraintLayout>(R.id.editBusinessHoursOpenAllDayLayout).setOnClickListener {
            // Toggling the box here also fires its checked-change listener below.
            requireView().findViewById<CheckBox>(R.id.editBusinessHoursOpenAllDayCheckbox).isChecked =
                    !requireView().findViewById<CheckBox>(R.id.editBusinessHoursOpenAllDayCheckbox).isChecked
        }

        // Keeps the two boxes exclusive. Checking this one unchecks the other, which runs that
        // box's listener with false. Because this box is still checked, that call shows the
        // add-hours link. Once neither box is checked, the time group returns and the mode becomes
        // OPEN.
        requireView().findViewById<CheckBox>(R.id.editBusinessHoursOpenAllDayCheckbox)
            .setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    requireView().findViewById<CheckBox>(R.id.editBusinessHoursCloseCheckbox).isChecked = false
                    requireView().findViewById<Group>(R.id.editBusinessTimeOpenCloseGroup).hide()
                    openCloseType = OpenCloseType.OPEN_ALL_DAY
                }
                if (allCheckboxIsUnchecked()) {
                    requireView().findViewById<Group>(R.id.editBusinessTimeOpenCloseGroup).show()
                    requireView().findViewById<TextView>(R.id.editBusinessAddHours)?.hide()
                    openCloseType = OpenCloseType.OPEN
                } else {
                    requireView().findViewById<TextView>(R.id.editBusinessAddHours)?.show()
                }
            }

        // Mirror of the open-all-day listener, with the roles of the two boxes swapped.
        requireView().findViewById<CheckBox>(R.id.editBusinessHoursCloseCheckbox)
            .setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    requireView().findViewById<CheckBox>(R.id.editBusinessHoursOpenAllDayCheckbox).isChecked = false
                    requireView().findViewById<Group>(R.id.editBusinessTimeOpenCloseGroup).hide()
                    openCloseType = OpenCloseType.CLOSE
                }
                if (allCheckboxIsUnchecked()) {
                    requireView().findViewById<Group>(R.id.editBusinessTimeOpenCloseGroup).show()
                    requireView().findViewById<TextView>(R.id.editBusinessAddHours)?.hide()
                    openCloseType = OpenCloseType.OPEN
                } else {
                    requireView().findViewById<TextView>(R.id.editBusinessAddHours)?.show()
                }
            }

        // Seeds the picker with the field's current time without colons. "0000" is used only when
        // the field or its text is missing.
        requireView().findViewById<TextInputLayout>(R.id.editBusinessHoursOpenHours).editText?.setOnClickListener {
            val openTime =
                requireView().findViewById<TextInputLayout>(R.id.editBusinessHoursOpenHours).editText?.text?.toString()
                    ?.replace(":", "") ?:
                "0000"
            openChooseHoursDialogFragment(
                BusinessHoursType.OPEN, OpenCloseHours(time = openTime)
            )
        }

        // Same as the open field, and the fallback here is also "0000", not the "2359" used by
        // save.
        requireView().findViewById<TextInputLayout>(R.id.editBusinessHoursCloseHours).editText?.setOnClickListener {
            val closeTime =
                requireView().findViewById<TextInputLayout>(R.id.editBusinessHoursCloseHours).editText?.text?.toString()
                    ?.replace(":", "") ?:
                "0000"
            openChooseHoursDialogFragment(
                BusinessHoursType.CLOSE, OpenCloseHours(time = closeTime)
            )
        }

        // Saving runs before dismiss because it reads this fragment's views and its host activity.
        requireView().findViewById<ConstraintLayout>(R.id.editBusinessHoursSaveButton)?.setOnClickListener {
            onSaveButtonClick()
            dismiss()
        }

        requireView().findViewById<ConstraintLayout>(R.id.editBusinessHoursCancelButton)?.setOnClickListener {
            dismiss()
        }

        // Unchecking both boxes makes the listeners show the time group and set the mode to OPEN.
        requireView().findViewById<TextView>(R.id.editBusinessAddHours)?.setOnClickListener {
            requireView().findViewById<TextView>(R.id.editBusinessAddHours)?.hide()
            requireView().findViewById<CheckBox>(R.id.editBusinessHoursOpenAllDayCheckbox)?.isChecked = false
            requireView().findViewById<CheckBox>(R.id.editBusinessHoursCloseCheckbox)?.isChecked = false
        }
    }

    /**
     * With both boxes unchecked, it builds hours from the fields, and an empty field gives null,
     * the same as closed. Open all day gives BusinessHours.openAllDay(), and closed gives null. If
     * the host is not a BusinessHoursActivity, nothing is delivered.
     */
    private fun onSaveButtonClick() {
        if (allCheckboxIsUnchecked()) {
            val open =
                requireView().findViewById<TextInputLayout>(R.id.editBusinessHoursOpenHours).editText?.text?.toString()
                    ?.replace(":", "")
                    ?:
                "0000"
            val close =
                requireView().findViewById<TextInputLayout>(R.id.editBusinessHoursCloseHours).editText?.text?.toString()
                    ?.replace(":", "")
                    ?:
                "2359"
            // For example, a field showing "08:00" becomes "0800" before it reaches
            // OpenCloseHours.
            businessHours = if (open.trim().isNotEmpty() && close.trim().isNotEmpty()) {
                BusinessHours.from(
                    open = OpenCloseHours(
                        time = open
                    ), close = OpenCloseHours(
                        time = close
                    )
                )
            } else {
                null
            }
        } else if (requireView().findViewById<CheckBox>(R.id.editBusinessHoursOpenAllDayCheckbox).isChecked) {
            businessHours = BusinessHours.openAllDay()
        } else if (requireView().findViewById<CheckBox>(R.id.editBusinessHoursCloseCheckbox).isChecked) {
            businessHours = null
        }
        (activity as? BusinessHoursActivity)?.updateBusinessHours(presenter.getDaySelected(), businessHours)
    }

    /**
     * Gives the dialog its full-screen style.
     */
    override fun getTheme(): Int = R.style.fullScreenDialog

    private fun openChooseHoursDialogFragment(
        businessHourType: BusinessHoursType, openCloseHours: OpenCloseHours
    ) {
        // When the fragment is not attached, fragmentManager is null and no picker opens.
        fragmentManager?.let {
            val fragment = ChooseHoursDialogFragment.newInstance(openCloseHours, businessHourType)
            // Registers this fragment as the picker's target so the picker can reach it.
            fragment.setTargetFragment(
                this, 325
            )
            fragment.show(it, "chooseHourFragmentTag")
        }
    }

    /**
     * True only when neither box is checked. Save and the listeners treat this as the
     * explicit-times mode.
     */
    private fun allCheckboxIsUnchecked() =
        !requireView().findViewById<CheckBox>(R.id.editBusinessHoursOpenAllDayCheckbox).isChecked &&
                !requireView().findViewById<CheckBox>(R.id.editBusinessHoursCloseCheckbox).isChecked

    /**
     * Lays the days out horizontally. The adapter shares the presenter that onSaveButtonClick asks
     * for the selected days.
     */
    private fun initDayOfWeekListView(
        presenter: DayOfWeekPresenter
    ) {
        requireView().findViewById<RecyclerView>(R.id.editBusinessHoursDayOfWeek)?.apply {
            layoutManager = LinearLayoutManager(
                context, LinearLayoutManager.HORIZONTAL, false
            )
            adapter = DayOfWeekListAdapter(presenter)
        }
    }
}
