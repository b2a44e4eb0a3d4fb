/*
 * Shows the general information tab for a place, a building or an edited place suggestion, built
 * only from the arguments that newInstance packs into the fragment's bundle. initViews reads those
 * arguments back, branches on the model's subtype and fills the address, save state, VR360
 * visibility, phone and website rows, opening hours, building dates and the list of places inside
 * a building. Every button tap goes through onClick to the parent DiscoveryFragment; without such
 * a parent, taps do nothing. updateSavedButton is public and can be called again later to restyle
 * the save button.
 */
package vn.tormerel.app.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.lifecycle.coroutineScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.skydoves.expandablelayout.ExpandableLayout

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import vn.tormerel.app.AppData
import vn.tormerel.app.R
import vn.tormerel.app.adapter.OpenCloseListAdapter
import vn.tormerel.app.adapter.OtherPlaceAdapter
import vn.tormerel.app.models.BusinessHours
import vn.tormerel.app.models.Map4DBasePlace
import vn.tormerel.app.models.MetaDataType
import vn.tormerel.app.models.Place
import vn.tormerel.app.models.toPlaceDetail
import vn.tormerel.app.presenters.OpenCloseListPresenter
import vn.tormerel.app.utils.MapUtils
import vn.tormerel.app.utils.MetaDataUtils
import vn.tormerel.app.utils.TimeUtils
import vn.tormerel.app.utils.hide
import vn.tormerel.app.utils.show

class GeneralTabFragment: BaseFragment(), View.OnClickListener {

    companion object {
        /**
         * Bundle key for the Parcelable place model read back in initViews.
         */
        const val placeDetailKey = "placeDetailKey"
        /**
         * Bundle key for the building flag; when true, the save button is hidden for both places
         * and buildings.
         */
        const val placeTypeKey = "placeTypeKey"
        @JvmStatic
        fun newInstance(map4DBasePlace: Map4DBasePlace, isBuildingType: Boolean): GeneralTabFragment {
            val fragment = GeneralTabFragment()
            val bundle = Bundle()
            when(map4DBasePlace) {
                is Map4DBasePlace.PlaceDetail -> {
                    bundle.putParcelable(placeDetailKey, map4DBasePlace)
                }
                is Map4DBasePlace.BuildingDetail -> {
                    bundle.putParcelable(placeDetailKey, map4DBasePlace)
                }
                is Map4DBasePlace.PlaceEditModel -> {
                    bundle.putParcelable(placeDetailKey, map4DBasePlace)
                }
                is Map4DBasePlace.LocationInfoDetail -> {}
            }
            bundle.putBoolean(placeTypeKey, isBuildingType)
            fragment.arguments = bundle
            return fragment
        }
    }


    /**
     * Restored from arguments in initViews. It is read again later by the building list click
     * handler, the open/close toggle and the save click.
     */
    private var placeDetail: Map4DBasePlace? = null
    private var isBuildingType: Boolean = false

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        super.initViews(view, savedInstanceState)
        // Falls back to false when the fragment has no arguments or the key is missing.
        isBuildingType = arguments?.getBoolean(placeTypeKey, false) ?: false
        placeDetail = arguments?.getParcelable(placeDetailKey)

        placeDetail?.let {
            when(it) {
                is Map4DBasePlace.PlaceDetail -> {
                    updatePlaceInfoDetail(it)
                    initSaveButton(it)
                }
                is Map4DBasePlace.BuildingDetail -> {
                    // Must run before updateBuildingDetail, which only fills the list when the
                    // RecyclerView already holds an OtherPlaceAdapter; in the other order the
                    // building's places would never appear.
                    initOtherPlaceListView()
                    updateBuildingDetail(it)
                    // Buildings get no edit row. Places and edit models keep it.
                    requireView().findViewById<ConstraintLayout>(R.id.generalTabEditPlace)?.hide()
                }
                is Map4DBasePlace.PlaceEditModel -> {
                    // The edit model is converted to a PlaceDetail so it shares the place
                    // rendering, then gets its own save-state check from the original model.
                    updatePlaceInfoDetail(it.toPlaceDetail())
                    initSaveButton(it)
                    requireView().findViewById<ConstraintLayout>(R.id.shareAnchor)?.hide()
                    // Compared in lower case, so "Reject" and "REJECT" both hide the edit row.
                    // "approved" offers to suggest an edit of the place. Any other status,
                    // including null, shows the edit-request text.
                    val status = it.status?.lowercase(Locale.getDefault())
                    if (status == "reject") {
                        requireView().findViewById<ConstraintLayout>(R.id.generalTabEditPlace)?.hide()
                    } else {
                        if (status == "approved") {
                            requireView().findViewById<TextView>(R.id.generalTabEditPlaceTextView)?.setText(R.string.suggestEditPlace)
                        } else {
                            requireView().findViewById<TextView>(R.id.generalTabEditPlaceTextView)?.setText(R.string.suggestEditRequest)
                        }
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Shows the address, or the name when the address is null or empty, or an empty string when
     * both are missing. It hides VR360 and the place-only group and shows the building group.
     */
    private fun updateBuildingDetail(buildingDetail: Map4DBasePlace.BuildingDetail) {
        if (buildingDetail.address.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.generalTabAddressDetailTextView)?.text = buildingDetail.name ?: ""
        } else {
            requireView().findViewById<TextView>(R.id.generalTabAddressDetailTextView)?.text = buildingDetail.address
        }
        // A building can only be saved when it has a non-empty id and the tab was not opened as a
        // building type.
        if (!buildingDetail.id.isNullOrEmpty() && !isBuildingType) {
            showSaveButton(true)
        } else {
            showSaveButton(false)
        }
        showVR360Button(false)
        requireView().findViewById<ImageView>(R.id.generalTabPlaceIcon)?.setImageResource(R.mipmap.icons8_company)
        updateStartDate(buildingDetail)
        updateEndDate(buildingDetail)
        requireView().findViewById<Group>(R.id.generalTabBuildingGroup)?.show()
        // If the building's place list is null, the adapter keeps its current items and the
        // container stays visible. An empty list updates the adapter and removes the container
        // with GONE.
        if (requireView().findViewById<RecyclerView>(R.id.otherPlaceInObjectsList)?.adapter is OtherPlaceAdapter) {
            (requireView().findViewById<RecyclerView>(R.id.otherPlaceInObjectsList)?.adapter as? OtherPlaceAdapter)?.let {
                buildingDetail.placeDetails?.let { list ->
                    it.update(list)
                    if (list.isEmpty()) requireView().findViewById<ConstraintLayout>(R.id.otherPlaceInObjects)?.visibility = View.GONE
                }
            }
        }
        requireView().findViewById<Group>(R.id.generalTabPlaceDetailGroup)?.hide()
    }

    /**
     * A PlaceDetail is checked by its id, with an empty string when the id is null. An edit model
     * is checked by placeId when it has one, and otherwise by its own id among saved location
     * infos. Other subtypes count as unsaved.
     */
    private fun initSaveButton(map4DBasePlace: Map4DBasePlace) {
        val placeSaved = when(map4DBasePlace) {
            is Map4DBasePlace.PlaceDetail -> {
                isPlaceSaved(map4DBasePlace.id ?: "")
            }
            is Map4DBasePlace.PlaceEditModel -> {
                map4DBasePlace.placeId?.let {
                    isPlaceSaved(it)
                } ?: kotlin.run {
                    isLocationInfosSaved(map4DBasePlace.id ?: "")
                }
            }
            else -> {
                false
            }
        }
        if (placeSaved) {
            updateSavedButton(true)
        } else  {
            updateSavedButton(false)
        }
    }

    /**
     * A place counts as saved when AppData lists at least one group id for it.
     */
    private fun isPlaceSaved(placeId: String): Boolean {
        return AppData.getGroupIds(placeId).isNotEmpty()
    }

    /**
     * The same membership test as isPlaceSaved, but keyed by a location info id.
     */
    private fun isLocationInfosSaved(locationInfosId: String): Boolean {
        return AppData.getGroupIdsFromLocationId(locationInfosId).isNotEmpty()
    }

    /**
     * Starts with an empty adapter. updateBuildingDetail then pushes the building's places into
     * it.
     */
    private fun initOtherPlaceListView() {
        requireView().findViewById<RecyclerView>(R.id.otherPlaceInObjectsList)?.let {
            it.layoutManager = LinearLayoutManager(it.context)
            it.adapter = OtherPlaceAdapter(::onOtherPlaceItemClick, arrayListOf())
        }
    }

    /**
     * Only reached from the building list, so placeDetail is a BuildingDetail here; the parent
     * flies to the tapped place with the building as context.
     */
    private fun onOtherPlaceItemClick(place: Place) {
        getDiscoveryFragment()?.flyToPlaceSaved(place, placeDetail as Map4DBasePlace.BuildingDetail)
    }

    override fun initListeners(view: View) {
        super.initListeners(view)
        requireView().findViewById<ConstraintLayout>(R.id.directionCircleButton)?.setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.startCircleButton)?.setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.vr360CircleButton)?.setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.saveCircleButton)?.setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.shareCircleButton)?.setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.qrcodeCircleButton)?.setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.generalTabEditPlace)?.setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.generalTabWebsite)?.setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.generalTabPhoneNumber)?.setOnClickListener(this)
        // Tapping the header toggles the weekly hours list. For a PlaceDetail without business
        // hours the tap is ignored, while other model types still toggle.
        requireView().findViewById<ExpandableLayout>(R.id.generalTabOpenClosed)?.parentLayout?.setOnClickListener {
            (placeDetail as? Map4DBasePlace.PlaceDetail)?.let {
                if (it.businessHours.isNullOrEmpty()) return@setOnClickListener
            }
            if (requireView().findViewById<ExpandableLayout>(R.id.generalTabOpenClosed)?.isExpanded == false) {
                requireView().findViewById<ExpandableLayout>(R.id.generalTabOpenClosed)?.expand()
            } else {
                requireView().findViewById<ExpandableLayout>(R.id.generalTabOpenClosed)?.collapse()
            }
        }
    }

    /**
     * The saved state uses a blue filled circle, a white icon and the saved text. The unsaved
     * state uses a stroked white circle, a yellow icon and the save text.
     */
    fun updateSavedButton(isSaved: Boolean) {
        if (isSaved) {
            requireView().findViewById<ConstraintLayout>(R.id.saveCircleButton)?.setBackgroundResource(R.drawable.circle_blue_background)
            requireView().findViewById<ImageView>(R.id.generalTabSaveIcon)?.setImageResource(R.drawable.ic_save_white_16dp)
            requireView().findViewById<TextView>(R.id.generalTabSaveTextView)?.text = getString(R.string.saved)
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.saveCircleButton)?.setBackgroundResource(R.drawable.white_circle_background_with_stroke)
            requireView().findViewById<ImageView>(R.id.generalTabSaveIcon)?.setImageResource(R.drawable.ic_save_yellow_16dp)
            requireView().findViewById<TextView>(R.id.generalTabSaveTextView)?.text = getString(R.string.Save)
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden anchor takes no space in the button row.
     */
    private fun showSaveButton(isShow: Boolean) {
        if (isShow)
            requireView().findViewById<ConstraintLayout>(R.id.saveButtonAnchor)?.visibility = View.VISIBLE
        else
            requireView().findViewById<ConstraintLayout>(R.id.saveButtonAnchor)?.visibility = View.GONE
    }

    private fun showVR360Button(isShow: Boolean) {
        if (isShow)
            requireView().findViewById<ConstraintLayout>(R.id.vr360ButtonAnchor)?.visibility = View.VISIBLE
        else
            requireView().findViewById<ConstraintLayout>(R.id.vr360ButtonAnchor)?.visibility = View.GONE
    }

    /**
     * Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Subtracting 1 compares it with
     * open.day on a 0–6 scale, so on a Wednesday (4) only an entry with open.day 3 is used. With
     * no entry for today the text shows the close string.
     */
    private fun updateOpenClosedText(businessHours: Array<BusinessHours>) {
        val day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        val todayHours = businessHours.firstOrNull { it.open?.day == day - 1 }
        todayHours?.let {
            // Missing open and close days default to today, and missing times to "0000" and
            // "2359", so a partial entry spans the whole day.
            val openedTime = TimeUtils.getTimeInMillis(it.open?.day ?: day - 1, it.open?.time ?: "0000")
            val closedTime = TimeUtils.getTimeInMillis(it.close?.day ?: day - 1, it.close?.time ?: "2359")
            val nowTime = Calendar.getInstance().timeInMillis
            val isOpen = TimeUtils.isOpen(nowTime, openedTime, closedTime)
            if (isOpen) {
                updateOpenCloseWhenOpening(it)
            } else {
                // When the place is not open, a negative difference means opening time is still
                // ahead today, so "opens at" is shown. Otherwise the closing time has passed and
                // the closed string is shown.
                val diffOpenTime = nowTime - openedTime
                if (diffOpenTime < 0) {
                    updateOpenCloseWhenWaitToOpen(it)
                } else {
                    updateOpenCloseWhenClosed(R.string.closed)
                }
            }
        } ?: run {
            updateOpenCloseWhenClosed(R.string.close)
        }
    }

    /**
     * The closed text is always set. Its colour and bold style are only applied while the fragment
     * has a context.
     */
    private fun updateOpenCloseWhenClosed(closed: Int) {
        requireView().findViewById<TextView>(R.id.generalTabOpenClosedTextView).setText(getString(closed))
        context?.let {
            requireView().findViewById<TextView>(R.id.generalTabOpenClosedTextView).setTextColor(ContextCompat.getColor(it, R.color.language_select_text_color))
            requireView().findViewById<TextView>(R.id.generalTabOpenClosedTextView).setTypeface(null, Typeface.BOLD)
        }
    }

    /**
     * Builds "<closing> - <openAt> <time>", where only the first part is coloured and bold.
     * Without a context nothing is set, and a missing open time prints as converted "0000".
     */
    private fun updateOpenCloseWhenWaitToOpen(businessHour: BusinessHours?) {
        val closing: CharSequence = getString(R.string.closing)
        val ssb = SpannableStringBuilder(closing)
        context?.let {
            ssb.setSpan(ForegroundColorSpan(ContextCompat.getColor(it, R.color.language_select_text_color)), 0, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(StyleSpan(Typeface.BOLD), 0, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            val separator: CharSequence = " - "
            val builder = SpannableStringBuilder(separator)
            builder.append("${getString(R.string.openAt)} ${TimeUtils.convertToTime(businessHour?.open?.time ?: "0000")}")
            val combineBuilder = SpannableStringBuilder()
            combineBuilder.append(ssb)
            combineBuilder.append(builder)
            requireView().findViewById<TextView>(R.id.generalTabOpenClosedTextView).setText(combineBuilder)
        }
    }

    /**
     * Builds "<opening> - …" the same way, ending in either the all-day text or the closing time.
     */
    private fun updateOpenCloseWhenOpening(businessHour: BusinessHours) {
        val opening: CharSequence = getString(R.string.opening)
        val ssb = SpannableStringBuilder(opening)
        context?.let {
            ssb.setSpan(ForegroundColorSpan(ContextCompat.getColor(it, R.color.language_select_text_color)), 0, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(StyleSpan(Typeface.BOLD), 0, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            val separator: CharSequence = " - "
            val builder = SpannableStringBuilder(separator)
            // An entry that opens at "0000" and has no close time is shown as open all day. A
            // missing close time with any other opening time shows the closing time as converted
            // "2359".
            if (businessHour.open?.time == "0000" && businessHour.close?.time == null) {
                builder.append(getString(R.string.openAllDay))
            } else {
                builder.append("${getString(R.string.closeAt)} ${TimeUtils.convertToTime(businessHour.close?.time ?: "2359")}")
            }
            val combineBuilder = SpannableStringBuilder()
            combineBuilder.append(ssb)
            combineBuilder.append(builder)
            requireView().findViewById<TextView>(R.id.generalTabOpenClosedTextView).setText(combineBuilder)
        }
    }

    /**
     * A null start date leaves the view untouched. Otherwise the date is shown as dd/MM/yyyy, for
     * example the 5th of March of a year prints as 05/03/yyyy. If formatting throws, the text
     * keeps the hint colour.
     */
    private fun updateStartDate(buildingDetail: Map4DBasePlace.BuildingDetail) {
        buildingDetail.startDate?.let {
            try {
                val formatDate = SimpleDateFormat("dd/MM/yyyy").format(it)
                if (formatDate.isEmpty()) {
                    // return@let leaves the outer startDate let, so with no context the colour and
                    // text are both skipped.
                    requireView().findViewById<TextView>(R.id.generalTabStartDateTextView)?.setTextColor(context?.let { ctx -> ContextCompat.getColor(ctx, R.color.new_group_text_hint_color) } ?: return@let)
                } else {
                    requireView().findViewById<TextView>(R.id.generalTabStartDateTextView)?.setTextColor(context?.let { ctx -> ContextCompat.getColor(ctx, R.color.language_select_text_color) } ?: return@let)
                    requireView().findViewById<TextView>(R.id.generalTabStartDateTextView)?.text = formatDate
                }
            } catch (e: Exception) {
                context?.let { requireView().findViewById<TextView>(R.id.generalTabStartDateTextView)?.setTextColor(ContextCompat.getColor(it, R.color.new_group_text_hint_color)) }
            }
        }
    }

    /**
     * Mirrors updateStartDate for the end date view, with the same null, empty and exception
     * handling.
     */
    private fun updateEndDate(buildingDetail: Map4DBasePlace.BuildingDetail) {
        buildingDetail.endDate?.let {
            try {
                val formatDate = SimpleDateFormat("dd/MM/yyyy").format(it)
                if (formatDate.isEmpty()) {
                    requireView().findViewById<TextView>(R.id.generalTabEndDateTextView)?.setTextColor(context?.let { ctx -> ContextCompat.getColor(ctx, R.color.new_group_text_hint_color) } ?: return@let)
                } else {
                    requireView().findViewById<TextView>(R.id.generalTabEndDateTextView)?.setTextColor(context?.let { ctx -> ContextCompat.getColor(ctx, R.color.language_select_text_color) } ?: return@let)
                    requireView().findViewById<TextView>(R.id.generalTabEndDateTextView)?.text = formatDate
                }
            } catch (e: Exception) {
                context?.let { requireView().findViewById<TextView>(R.id.generalTabEndDateTextView)?.setTextColor(ContextCompat.getColor(it, R.color.new_group_text_hint_color)) }
            }
        }
    }

    private fun updatePlaceInfoDetail(placeDetail: Map4DBasePlace.PlaceDetail) {
        // Uses the explicit address, or one assembled from the address components (an empty list
        // when those are null). An empty result falls back to the place name.
        val address = placeDetail.address ?: MapUtils.getAddressFromAddressComponents(placeDetail.addressComponents ?: emptyList())
        if (address.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.generalTabAddressDetailTextView)?.text = address
        } else {
            requireView().findViewById<TextView>(R.id.generalTabAddressDetailTextView)?.text = placeDetail.name ?: ""
        }
        // Save visibility here depends only on the building flag; the id is not checked as it is
        // for buildings.
        if (isBuildingType) {
            showSaveButton(false)
        } else {
            showSaveButton(true)
        }

        // Launched in the view lifecycle's scope on the main thread, so the VR360 button updates
        // after the rest of this method and the job is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycle.coroutineScope.launch(Dispatchers.Main) {
            val metaVR360 = MetaDataUtils.getMetaDataFollowType(placeDetail.metadata, MetaDataType.VR360)
            if (metaVR360.isNullOrEmpty()) {
                showVR360Button(false)
            } else {
                showVR360Button(true)
            }
        }

        // Only a place with no objectId, opened outside building mode, gets the yellow pin.
        // Anything else gets the company icon.
        if (placeDetail.objectId == null && !isBuildingType) {
            requireView().findViewById<ImageView>(R.id.generalTabPlaceIcon)?.setImageResource(R.drawable.ic_place_yellow_24dp)
        } else {
            requireView().findViewById<ImageView>(R.id.generalTabPlaceIcon)?.setImageResource(R.mipmap.icons8_company)
        }
        if (placeDetail.phoneNumber.isNullOrEmpty()) {
            // Each ?: return leaves the whole method when the fragment has no context, so the
            // later rows, hours and the building group hide are all skipped.
            requireView().findViewById<TextView>(R.id.generalTabPhoneNumberTextView)?.setTextColor(context?.let { ContextCompat.getColor(it, R.color.new_group_text_hint_color) } ?: return)
        } else {
            requireView().findViewById<TextView>(R.id.generalTabPhoneNumberTextView)?.setTextColor(context?.let { ContextCompat.getColor(it, R.color.language_select_text_color) } ?: return)
            requireView().findViewById<TextView>(R.id.generalTabPhoneNumberTextView)?.text = placeDetail.phoneNumber
        }
        if (placeDetail.website.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.generalTabWebsiteTextView)?.setTextColor(context?.let { ContextCompat.getColor(it, R.color.new_group_text_hint_color) } ?: return)
        } else {
            requireView().findViewById<TextView>(R.id.generalTabWebsiteTextView)?.setTextColor(context?.let { ContextCompat.getColor(it, R.color.language_select_text_color) } ?: return)
            requireView().findViewById<TextView>(R.id.generalTabWebsiteTextView)?.text = placeDetail.website
        }

        val businessHours = placeDetail.businessHours
        // With no hours, the text is greyed and the expand spinner is hidden; the header click
        // handler also ignores taps for such places. Otherwise the weekly list is filled and
        // today's status is written.
        if (businessHours.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.generalTabOpenClosedTextView)?.setTextColor(context?.let { ContextCompat.getColor(it, R.color.new_group_text_hint_color) } ?: return)
            requireView().findViewById<ExpandableLayout>(R.id.generalTabOpenClosed)?.setShowSpinner(false)
        } else {
            initOpenTimeCloseView(OpenCloseListPresenter(businessHours.toList()))
            requireView().findViewById<TextView>(R.id.generalTabOpenClosedTextView)?.setTextColor(context?.let { ContextCompat.getColor(it, R.color.language_select_text_color) } ?: return)
            updateOpenClosedText(businessHours)
        }
        // Hides the building-only views, which updateBuildingDetail shows for buildings.
        requireView().findViewById<Group>(R.id.generalTabBuildingGroup)?.hide()
    }

    /**
     * The adapter takes its rows from the presenter. setHasFixedSize tells the RecyclerView that
     * item changes won't resize it.
     */
    private fun initOpenTimeCloseView(presenter: OpenCloseListPresenter) {
        requireView().findViewById<RecyclerView>(R.id.openCloseListView)?.let {
            it.layoutManager = LinearLayoutManager(it.context)
            it.adapter = OpenCloseListAdapter(presenter)
            it.setHasFixedSize(true)
        }
    }

    /**
     * Returns null when this tab is not hosted directly inside a DiscoveryFragment, which turns
     * every click into a no-op.
     */
    private fun getDiscoveryFragment(): DiscoveryFragment? {
        return parentFragment as? DiscoveryFragment
    }

    override fun onClick(v: View?) {
        getDiscoveryFragment()?.let { discoveryFragment ->
            when (v?.id) {
                R.id.directionCircleButton -> discoveryFragment.startDirectionScreen()
                R.id.startCircleButton -> discoveryFragment.startNavigationScreen()
                // The second argument is true only for an edit model without a placeId. This is
                // the case initSaveButton checks among saved location infos instead of saved
                // places.
                R.id.saveCircleButton -> discoveryFragment.savePlace(null, placeDetail.let { it is Map4DBasePlace.PlaceEditModel && it.placeId == null })
                R.id.shareCircleButton -> discoveryFragment.onShare()
                R.id.qrcodeCircleButton -> discoveryFragment.onQRCodeButtonClick()
                R.id.vr360CircleButton -> discoveryFragment.onVR360ButtonClick()
                R.id.generalTabEditPlace -> discoveryFragment.onEditPlaceButtonClick()
                R.id.generalTabPhoneNumber -> discoveryFragment.onPhoneNumberClick()
                R.id.generalTabWebsite -> discoveryFragment.onWebsiteClick()
                else -> {}
            }
        }
    }

    /**
     * Layout inflated by BaseFragment. Every view id looked up in this fragment must exist in it
     * or the lookup returns null.
     */
    override fun getLayoutId(): Int {
        return R.layout.general_tab_layout
    }
}
