/*
 * Dialog that lets the user suggest editing or deleting a place. newInstance stores a PlaceDetail
 * in the arguments, and onCreate reads it back. The edit and delete rows launch the matching
 * suggestion activity for a result and pass that place along. When either activity returns,
 * onActivityResult closes the dialog whatever the result code was. Cancel only dismisses.
 */
package vn.tormerel.app.fragments

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import vn.tormerel.app.R
import vn.tormerel.app.activity.RequestTypeForPlace
import vn.tormerel.app.activity.SuggestAddNewPlaceActivity
import vn.tormerel.app.activity.SuggestDeletePlaceActivity
import vn.tormerel.app.models.Map4DBasePlace

private const val ARG_PLACE_DETAIL = "placeDetailKey"

class EditPlaceFragment : DialogFragment() {

    /**
     * Stays null if the fragment was created without newInstance, and then neither suggestion
     * screen can be opened.
     */
    private var placeDetail: Map4DBasePlace.PlaceDetail? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            placeDetail = it.getParcelable(ARG_PLACE_DETAIL)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_edit_place, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog?.let {
            if (it.window != null) {
                // Replaces the dialog window's default background with a transparent one, so only
                // the inflated layout is visible.
                val backDrawable = ColorDrawable(Color.TRANSPARENT)
                it.window?.let { window ->
                    window.setBackgroundDrawable(backDrawable)
                }
            }
        }

        setOnClickListener()
    }

    private fun openSuggestAddANewPlaceScreen() {
        context?.let {
            val intent = SuggestAddNewPlaceActivity.newIntent(it)
            // Nothing is launched without a place, so a tap on edit or delete then has no effect.
            placeDetail?.let { place ->
                intent.putExtra("placeDetailKey", place)
                // The place is sent with RequestTypeForPlace.EDIT, so the add-new-place activity
                // is opened for an edit request rather than a new place.
                intent.putExtra("requestTypeKey", RequestTypeForPlace.EDIT as? Parcelable)
                // The activity is started through the fragment so that this fragment's
                // onActivityResult receives activityCode and can close the dialog.
                startActivityForResult(intent, SuggestAddNewPlaceActivity.activityCode)
            }
        }
    }

    private fun openSuggestDeletePlaceScreen() {
        context?.let {
            val intent = SuggestDeletePlaceActivity.newIntent(it)
            placeDetail?.let { place ->
                intent.putExtra("placeDetailKey", place)
                startActivityForResult(intent, SuggestDeletePlaceActivity.activityCode)
            }
        }
    }

    /**
     * Called from onViewCreated because requireView throws before the view exists. Each lookup is
     * null-checked, so a missing id only leaves that button without a handler.
     */
    private fun setOnClickListener() {
        requireView().findViewById<Button>(R.id.editPlaceFragmentCancelButton)?.apply {
            setOnClickListener {
                dismiss()
            }
        }

        requireView().findViewById<ConstraintLayout>(R.id.editPlaceFragmentEdit)?.apply {
            setOnClickListener {
                openSuggestAddANewPlaceScreen()
            }
        }

        requireView().findViewById<ConstraintLayout>(R.id.editPlaceFragmentDeletePlace)?.apply {
            setOnClickListener {
                openSuggestDeletePlaceScreen()
            }
        }
    }

    /**
     * For the two suggestion screens, resultCode and data are ignored. Both a completed suggestion
     * and a cancelled one close the dialog.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Returning from the edit or delete suggestion screen closes this dialog
            SuggestAddNewPlaceActivity.activityCode, SuggestDeletePlaceActivity.activityCode -> {
                dismiss()
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    companion object {

        /**
         * Tag string for showing or finding this dialog through a FragmentManager.
         */
        const val editPlaceFragmentTag = "EditPlaceFragmentTag"

        @JvmStatic
        fun newInstance(placeDetail: Map4DBasePlace.PlaceDetail) =
            EditPlaceFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_PLACE_DETAIL, placeDetail)
                }
            }
    }
}
