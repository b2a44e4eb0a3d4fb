/*
 * Bottom sheet with a share action and a cancel action for a route. newInstance packs an optional
 * start and end Location into the arguments, and onCreate unpacks them into the two fields. When
 * the share row is tapped, the call goes to the hosting activity if that activity implements
 * OnMoreMenuItemListener. Both rows then close the sheet.
 */
package vn.tormerel.app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import vn.tormerel.app.R
import vn.tormerel.app.models.Location

private const val startLocationKey = "startPlaceKey"
private const val endLocationKey = "endPlaceKey"

class DirectionMoreBottomSheetDialogFragment : BottomSheetDialogFragment() {

    /**
     * Both locations stay null when no arguments were set or when null was passed to newInstance.
     */
    private var startLocation: Location? = null
    private var endLocation: Location? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            startLocation = it.getParcelable(startLocationKey)
            endLocation = it.getParcelable(endLocationKey)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_direction_more_bottom_sheet_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // findViewById may return null here, so a layout without this id simply leaves the share
        // action unbound.
        requireView().findViewById<ConstraintLayout>(R.id.directionShareButton)?.apply {
            setOnClickListener {
                (activity as? OnMoreMenuItemListener)?.onShareButtonClick()
                // The sheet is dismissed even when the activity is not a listener, because the as?
                // cast then yields null and the share call is skipped.
                dismiss()
            }
        }

        requireView().findViewById<ConstraintLayout>(R.id.directionCancelButton)?.apply {
            setOnClickListener {
                dismiss()
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(startLocation: Location?, endLocation: Location?) =
            DirectionMoreBottomSheetDialogFragment().apply {
                arguments = Bundle().apply {
                    // Null is accepted for either location, and getParcelable in onCreate then
                    // returns null for it.
                    putParcelable(startLocationKey, startLocation)
                    putParcelable(endLocationKey, endLocation)
                }
            }
    }
}
