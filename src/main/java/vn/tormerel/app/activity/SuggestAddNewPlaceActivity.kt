/*
 * Runs a form where the user suggests a new map place, edits an existing one, or updates an
 * earlier suggestion, then submits it. The form starts from a PlaceDetail taken from the intent or
 * restored from saved state. It keeps the working state in step with what child screens return
 * through onActivityResult: the addressComponents list, the types list, businessHoursList,
 * objectId and location. The location comes from the map-center extra, the location picker, or GPS
 * fixes received by broadcast while a GPSLocation service is bound, and each new location is
 * reverse-geocoded to refill the address fields. Text-change callbacks set isUserEdited and
 * repaint the done button. The done button validates the form, uploads any picked images first,
 * and uses isSendRequest to ignore repeated presses.
 */
package vn.tormerel.app.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcelable
import android.provider.Settings
import android.text.Editable
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine
import com.zhihu.matisse.internal.entity.CaptureStrategy

import java.lang.ref.WeakReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import vn.tormerel.app.AppData
import vn.tormerel.app.R
import vn.tormerel.app.adapter.DayOfWeek
import vn.tormerel.app.adapter.ImagePickerAdapter
import vn.tormerel.app.fragments.AddressLevel
import vn.tormerel.app.fragments.CancelRequestDeletePlaceAlertDialogFragment
import vn.tormerel.app.fragments.ChooseAddressComponentFragment
import vn.tormerel.app.fragments.OnAddressInfoSelected
import vn.tormerel.app.models.AddressComponent
import vn.tormerel.app.models.AddressInfo
import vn.tormerel.app.models.BusinessHours
import vn.tormerel.app.models.EditRequestModel
import vn.tormerel.app.models.Location
import vn.tormerel.app.models.Map4DBasePlace.PlaceDetail
import vn.tormerel.app.models.ObjectModel
import vn.tormerel.app.models.PlaceTypeOnline
import vn.tormerel.app.models.RequestPlaceEdit
import vn.tormerel.app.models.toLocation
import vn.tormerel.app.models.toLocationCoordinate
import vn.tormerel.app.presenters.ImagePickerPresenter
import vn.tormerel.app.services.PlaceService
import vn.tormerel.app.services.login.LoginClient
import vn.tormerel.app.ui.SuggestAddNewPlaceView
import vn.tormerel.app.utils.AlertUtils
import vn.tormerel.app.utils.GPSLocation
import vn.tormerel.app.utils.LocationUtils
import vn.tormerel.app.utils.MapUtils
import vn.tormerel.app.utils.PermissionUtils
import vn.tormerel.app.utils.TimeUtils
import vn.tormerel.app.utils.addTextChangeListener
import vn.tormerel.app.utils.hide
import vn.tormerel.app.utils.isTextEmpty
import vn.tormerel.app.utils.onLostFocus
import vn.tormerel.app.utils.show
import vn.tormerel.map.annotations.MFBitmapDescriptorFactory
import vn.tormerel.map.annotations.MFMarker
import vn.tormerel.map.annotations.MFMarkerOptions
import vn.tormerel.map.camera.MFCameraUpdateFactory
import vn.tormerel.map.core.MFMapView
import vn.tormerel.map.core.Map4D
import vn.tormerel.map.core.OnMapReadyCallback
import vn.tormerel.types.MFLocationCoordinate

/**
 * Serves as its own click listener, map-ready callback and receiver of address choices from
 * ChooseAddressComponentFragment. requestType selects which of three flows the form drives.
 */
class SuggestAddNewPlaceActivity : BaseActivity(), View.OnClickListener, SuggestAddNewPlaceView,
    OnMapReadyCallback, OnAddressInfoSelected {

    /**
     * True from onServiceConnected until an unbind or a disconnect. onStop and onDestroy unbind
     * only when it is set, and bindLocationService binds only when it is clear.
     */
    private var bound: Boolean = false
    /**
     * Set when the user asked for their location before a usable fix was available. The next
     * location broadcast then becomes the place location and clears this flag.
     */
    private var needUpdateLocation: Boolean = false
    /**
     * Becomes true on any counted user change and is never reset here. It gates the done button
     * through isValidate and makes back press ask for confirmation instead of closing.
     */
    private var isUserEdited = false

    /**
     * Set when onCreate restores from a saved bundle, so the CREATE flow can show the saved
     * address components instead of geocoding again.
     */
    private var isSavedInstance = false
    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate. Each key
     * must be the same on both sides.
     */
    private val placeDetailSavedInstanceKey = "placeDetailSaveInstanceKey"
    private val isUserEditedSavedInstanceKey = "isUserEditedSavedInstanceKey"
    private val imageSelectedSavedInstanceKey = "imageSelectedSavedInstanceKey"
    private val objectModelKey = "objectModelKey"

    private var gpsLocationService: GPSLocation? = null
    /**
     * The place location being suggested. It is null until it is taken from the place detail, the
     * map-center extra, a picked location or a GPS fix, and isValidate fails while it is null.
     */
    private var location: MFLocationCoordinate? = null
    /**
     * Latest GPS fix from the broadcast receiver, kept apart from location so the location button
     * can apply it at once when one is already known.
     */
    private var myLocation: MFLocationCoordinate? = null
    /**
     * Created by updateMarkerPosition on the first location after the map is ready, then only
     * moved.
     */
    private var locationMarker: MFMarker? = null
    private var map4D: Map4D? = null
    private var businessHoursList: Array<BusinessHours>? = null
    /**
     * First field that failed validation during one done-button press. The show-error methods set
     * it, and onClick clears it after moving focus there.
     */
    private var viewErrorNeedFocus: TextInputLayout? = null
    private var gestureDetector: GestureDetector? = null
    /**
     * Source data for the form. Its parts not shown on screen, such as photos, tags, dates, rank
     * and metadata, pass unchanged into the saved state and the outgoing requests.
     */
    private var placeDetail: PlaceDetail? = null
    private var objectModel: ObjectModel? = null
    /**
     * Id of the linked map object. The object field's clear icon sets it to null, and a pick from
     * the search-objects screen replaces it.
     */
    private var objectId: String? = null
    private var requestId: String? = null
    private var backButton: ConstraintLayout? = null
    private var addImageButton: ConstraintLayout? = null

    /**
     * Request code for the Matisse picker result handled in onActivityResult.
     */
    private val imagePickCode = 123

    private val readStoragePermission = android.Manifest.permission.READ_EXTERNAL_STORAGE
    private val writeStoragePermission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    /**
     * Request code for the runtime storage and camera permission request, matched in
     * onRequestPermissionsResult.
     */
    private val readWriteStorageAndCameraPermissionsCode = 109
    /**
     * Request code for returning from the app settings page, where onActivityResult checks the
     * permissions again.
     */
    private val readWriteStorageAndCameraActivityCode = 110
    /**
     * The presenter holds the picked image paths, and the adapter only draws the lists submitted
     * to it. Every change to the presenter's list therefore needs a submitList call before the
     * strip shows it.
     */
    private val imagePickerPresenter = ImagePickerPresenter(WeakReference(this))
    private val imagePickerAdapter = ImagePickerAdapter(imagePickerPresenter)
    /**
     * Selected place categories. The category screen result or updateCategoryField replaces the
     * whole list, and their ids go into every request.
     */
    private val types: MutableList<PlaceTypeOnline> = mutableListOf()
    internal val placeService = PlaceService()
    /**
     * Address parts matched by their types entries: admin_level_2 is the province, admin_level_3
     * the district, admin_level_4 the ward, hamlet the village, street the street, and housenumber
     * the alley field. Geocoding replaces the whole list, typing updates names, and the address
     * picker removes lower levels.
     */
    private val addressComponents: MutableList<AddressComponent> = mutableListOf()
    /**
     * Stays CREATE when the intent carries no request type extra.
     */
    private var requestType = RequestTypeForPlace.CREATE
    /**
     * Set when a done press is accepted, and set back to false on each upload failure handled in
     * this class. While it is true, further done presses return early.
     */
    internal var isSendRequest = false
    /**
     * False only while a geocode result is written into the address fields, so those text changes
     * do not count as user edits.
     */
    private var isManualEdited = true

    companion object {
        const val activityCode = 121
        const val mapCenterPositionKey = "mapCenterPositionKey"
        const val requestTypeKey = "requestTypeKey"
        const val requestEditRequestIdKey = "requestEditRequestIdKey"

        /**
         * With these flags an instance already on top is reused, and activities above an existing
         * instance are cleared, instead of a second form being stacked.
         */
        fun newIntent(context: Context): Intent {
            val intent = Intent(context, SuggestAddNewPlaceActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            return intent
        }
    }

    /**
     * Binding to GPSLocation starts its location updates as soon as the connection is made. Fixes
     * then arrive through broadCastReceiver, not through the binder.
     */
    private val serviceConnection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast holds only when the bound service returns a GPSLocation.GPSLocationBinder.
            val binder = service as GPSLocation.GPSLocationBinder
            gpsLocationService = binder.getService()
            gpsLocationService?.startObserverLocationUpdate()
            bound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            bound = false
        }
    }

    /**
     * Receives GPS fixes as a JSON Location in the MY_LOCATION_OBJECT extra and records each one
     * as myLocation, whether or not the place location follows it.
     */
    private val broadCastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "BROAD_CAST_LOCATION_SEND_MY_LOCATION" -> {
                    val locationString = intent.getStringExtra("MY_LOCATION_OBJECT")
                    // Gson returns null for a null or empty string, and the null check below skips
                    // that case.
                    val location = Gson().fromJson(locationString, Location::class.java)
                    if (location != null) {
                        myLocation = MFLocationCoordinate(location.lat, location.lng)
                        // Only a pending request from the location button moves the place. The fix
                        // becomes location, is geocoded into the address fields, and moves the
                        // camera and marker. The pending flag is then cleared so later fixes leave
                        // the place where it is.
                        if (needUpdateLocation) {
                            this@SuggestAddNewPlaceActivity.location = myLocation
                            updateAddressComponentByGeoCode()
                            updateMapAndMarkerWhenUserUpdateLocation()
                            needUpdateLocation = false
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves the camera and marker to the current location and hides the group that prompts
     * choosing a location on the map. With a null location only the group is hidden.
     */
    private fun updateMapAndMarkerWhenUserUpdateLocation() {
        location?.also {
            updateMyLocationOnMap(it)
            updateMarkerPosition(it)
        }
        findViewById<Group?>(R.id.addNewPlaceChooseLocationOnMapGroup)?.also {
            it.hide()
        }
    }

    /**
     * Writes the live form into a new PlaceDetail instead of saving placeDetail as it is. Name,
     * phone and website are read trimmed from the fields. Location, objectId, business hours,
     * category ids and address components come from the working state, and the rest comes from
     * placeDetail. A category with a null id is saved as an empty string.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val locationSerialize = location?.toLocation()
        val placeDetailSerial = PlaceDetail(
            placeDetail?.photos,
            locationSerialize,
            placeDetail?.tags,
            placeDetail?.startDate,
            placeDetail?.endDate,
            placeDetail?.rank,
            placeDetail?.id,
            placeDetail?.mapObject,
            objectId,
            placeDetail?.address,
            findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceNameTextInput)?.editText?.text?.trim()
                ?.toString(),
            placeDetail?.description,
            findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceContactTextInput)?.editText?.text?.trim()
                ?.toString(),
            findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceWebsiteTextInput)?.editText?.text?.trim()
                ?.toString(),
            businessHoursList,
            types.map { it.id ?: "" },
            placeDetail?.metadata,
            addressComponents
        )
        // Image paths are saved apart from the place detail, and onCreate hands them back to the
        // presenter.
        outState.putStringArray(
            imageSelectedSavedInstanceKey,
            imagePickerPresenter.getImageList().toTypedArray()
        )
        outState.putParcelable(placeDetailSavedInstanceKey, placeDetailSerial)
        outState.putParcelable(objectModelKey, objectModel)
        outState.putBoolean(isUserEditedSavedInstanceKey, isUserEdited)
    }

    /**
     * The receiver is registered here and unregistered in onStop, so fixes are received only while
     * the screen is started.
     */
    override fun onStart() {
        super.onStart()
        registerBroadCastReceiver()
    }

    private fun registerBroadCastReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("BROAD_CAST_LOCATION_SEND_MY_LOCATION")
        registerReceiver(broadCastReceiver, intentFilter)
    }

    /**
     * Unbinding here stops the service link while the screen is hidden. After a stop, nothing
     * binds again until bindLocationService runs from the location button or from a permission or
     * settings result.
     */
    override fun onStop() {
        if (bound) {
            LocationUtils.unbindLocationService(this, serviceConnection)
            bound = false
        }
        unregisterReceiver(broadCastReceiver)
        super.onStop()
    }

    /**
     * Unbinds in case the service is still bound, and passes destroy on to the map view so it can
     * release its resources.
     */
    override fun onDestroy() {
        if (bound) {
            LocationUtils.unbindLocationService(this, serviceConnection)
            bound = false
        }

        findViewById<MFMapView>(R.id.suggestAddNewPlaceMap)?.also {
            it.onDestroy()
        }
        super.onDestroy()
    }

    /**
     * Runs when the village, street or alley field loses focus. If the field is blank after
     * trimming, the first component of that type is dropped so no empty part is sent. A field with
     * text, or a list with no matching component, stays as it is.
     */
    private fun removeComponentIfTextFieldIsNull(addressComponentType: String, editText: EditText?) {
        val value = editText?.text?.trim()?.toString()
        if (value.isNullOrEmpty()) {
            val addressComponent =
                addressComponents.firstOrNull { it.types?.contains(addressComponentType) == true }
            if (addressComponent != null) {
                addressComponents.remove(addressComponent)
            }
        }
    }

    /**
     * Clears the text of the six address fields. The component list itself is left to the caller,
     * which replaces it right after.
     */
    private fun resetAddressComponents() {
        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceProvinceTextInput)?.also {
            it.editText?.text = Editable.Factory.getInstance().newEditable("")
        }

        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceDistrictTextInput)?.also {
            it.editText?.text = Editable.Factory.getInstance().newEditable("")
        }

        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceWardTextInput)?.also {
            it.editText?.text = Editable.Factory.getInstance().newEditable("")
        }

        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceVillageTextInput)?.also {
            it.editText?.text = Editable.Factory.getInstance().newEditable("")
        }

        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceStreetTextInput)?.also {
            it.editText?.text = Editable.Factory.getInstance().newEditable("")
        }

        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceAlleyTextInput)?.also {
            it.editText?.text = Editable.Factory.getInstance().newEditable("")
        }
    }

    /**
     * Keeps the component of a type in step with its field. The first component whose types
     * contain the type gets the field text as its name. When there is none, a new one is added
     * with a null code and the type as both its type and its only types entry. Example: typing in
     * the ward field with no admin_level_4 component adds one named with the typed text.
     */
    private fun updateAddressComponentName(type: String, editText: EditText?) {
        if (addressComponents.isEmpty()) {
            val addressComponent =
                AddressComponent(null, type, arrayOf(type), editText?.text.toString())
            addressComponents.add(addressComponent)
        } else {
            val addressComponent =
                addressComponents.firstOrNull { it.types?.contains(type) == true }
            if (addressComponent == null) {
                val component =
                    AddressComponent(null, type, arrayOf(type), editText?.text.toString())
                addressComponents.add(component)
            } else {
                addressComponent.name = editText?.text.toString()
            }
        }
    }

    /**
     * For editing a place, fills the name and the address fields from addressComponents, which
     * onCreate has already filled from the place detail or the restored state. It also switches
     * the title to the edit title.
     */
    private fun initViewForRequestEditPlace() {
        placeDetail?.also {
            updateName()
            findViewById<TextView?>(R.id.suggestAddNewPlaceTitle)?.also {
                it.text = getString(R.string.suggestAddNewPlaceEditTitle)
            }
            updateAddressComponent(addressComponents)
        }
    }


    /**
     * For updating an earlier request, fills the address fields from the detail's own component
     * array rather than from the working list.
     */
    private fun initViewForRequestEditRequest() {
        placeDetail?.also {
            updateName()
            findViewById<TextView?>(R.id.suggestAddNewPlaceTitle)?.also {
                it.text = getString(R.string.suggestAddNewPlaceEditRequestTitle)
            }
            updateAddressComponent(it.addressComponents?.toList() ?: listOf())
        }
    }

    /**
     * Asks LoginClient for token info with UserInfoResultCallback. onCreate calls this only when
     * restoring saved state.
     */
    private fun getUserInfo() {
        val client = LoginClient.getInstance(applicationContext)
        client.getTokenInfo(null, UserInfoResultCallback())
    }

    /**
     * The order matters. placeDetail must be settled before location, objectId and
     * addressComponents are derived from it. The fields are also filled before setOnClickListener
     * adds the text callbacks, so values written here synchronously do not count as user edits.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.suggest_add_new_place_activity)

        // The intent's detail is kept only when there is no saved state; otherwise the saved
        // detail below replaces it.
        placeDetail = intent.getParcelableExtra("placeDetailKey")
        if (savedInstanceState != null) {
            isUserEdited = savedInstanceState.getBoolean(isUserEditedSavedInstanceKey)
            placeDetail = savedInstanceState.getParcelable(placeDetailSavedInstanceKey)
            objectModel = savedInstanceState.getParcelable(objectModelKey)
            val savedImages = savedInstanceState.getStringArray(imageSelectedSavedInstanceKey)
            val imageList = savedImages?.toList() ?: listOf()
            imagePickerPresenter.updateImageList(imageList)
            getUserInfo()
            isSavedInstance = true
        }

        // The detail's location wins over the map-center extra. A detail without a location falls
        // back to the extra, and if both are missing, location stays null.
        location = placeDetail?.run {
            this.location?.toLocationCoordinate()
        } ?: intent.getParcelableExtra<MFLocationCoordinate>(mapCenterPositionKey)

        objectId = placeDetail?.objectId

        // The list is new, but the component objects are the same ones the detail holds. Renaming
        // a component here therefore also changes it inside the detail.
        addressComponents.addAll(placeDetail?.addressComponents?.toList() ?: listOf())

        // An absent extra leaves the CREATE default in place.
        intent.getParcelableExtra<RequestTypeForPlace>(requestTypeKey)?.also {
            requestType = it
        }

        intent.getStringExtra(requestEditRequestIdKey)?.also {
            requestId = it
        }

        // The map loads asynchronously, and onMapReady places the marker once it is ready.
        findViewById<MFMapView>(R.id.suggestAddNewPlaceMap)?.also {
            it.getMapAsync(this)
        }

        backButton = findViewById(R.id.suggestAddNewPlaceBackButton)
        addImageButton = findViewById(R.id.suggestAddNewPlaceAddImageButton)

        setupImagePickerListView()
        placeDetail?.businessHours?.also {
            businessHoursList = it
            updateBusinessHours(it.toList())
        }

        // Category names need the cached place types. When they are cached, the field is filled
        // straight away; otherwise the types are fetched, cached and then used. A null fetch
        // result or any exception leaves the field empty.
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                if (AppData.isTypeCached()) {
                    updateCategoryField(placeDetail)
                    return@launch
                }
                val types = placeService.getPlaceTypeCategory() ?: return@launch
                AppData.cachePlaceTypes(types.toMutableList())
                updateCategoryField(placeDetail)
            } catch (e: Exception) {
                // The category field stays empty when the types cannot be loaded
            }
        }

        // At this point the presenter can only hold images restored from saved state above.
        if (imagePickerPresenter.getImageList().isNotEmpty()) {
            updateUIForImageSelected()
        }
        initViewForSameFields(placeDetail)
        // Each request type fills the form differently. Only CREATE geocodes the location and
        // moves the map here.
        when (requestType) {
            RequestTypeForPlace.EDIT -> {
                initViewForRequestEditPlace()
            }
            RequestTypeForPlace.CREATE -> {
                // After a restore, saved components are shown as they are, so manual address edits
                // survive. With none saved, or on a fresh start, the location is geocoded instead.
                if (isSavedInstance) {
                    if (addressComponents.isNotEmpty()) {
                        updateAddressComponent(addressComponents)
                    } else {
                        updateAddressComponentByGeoCode()
                    }
                } else {
                    updateAddressComponentByGeoCode()
                }

                // For CREATE the name is filled only when the restored state records a user edit,
                // so a fresh start leaves the name field empty.
                if (isUserEdited) {
                    updateName()
                }
                updateMapAndMarkerWhenUserUpdateLocation()
            }
            RequestTypeForPlace.UPDATE_REQUEST -> {
                initViewForRequestEditRequest()
            }
            else -> {
            }
        }

        setOnTouchListener()
        setOnClickListener()
    }

    /**
     * Fills the phone, the website and the linked object name for every request type. The object
     * name prefers a picked object restored from saved state over the detail's map object.
     */
    private fun initViewForSameFields(placeDetail: PlaceDetail?) {
        placeDetail?.also {
            objectId = it.objectId
            updatePhoneNumber()
            updateWebsite()

            val objectName = objectModel?.name ?: placeDetail.mapObject?.name
            objectName?.also {
                updateObjectIdName(it)
            }
        }
    }

    private fun updateObjectIdName(name: String) {
        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceObjectTextInput)?.editText?.text =
            Editable.Factory.getInstance().newEditable(name)
        updateTrailIcon(findViewById(R.id.suggestAddNewPlaceObjectClearText), true)
    }

    /**
     * Matches the detail's type ids against the cached types, drops ids not found there, and shows
     * the names joined by commas without spaces. A null detail or an empty cache does nothing. A
     * detail with null types clears the types list but leaves the field text unchanged.
     */
    private fun updateCategoryField(placeDetail: PlaceDetail?) {
        if (placeDetail != null && AppData.isTypeCached()) {
            val placeTypes = placeDetail.types
            val selectedPlaceTypes =
                placeTypes?.filter { AppData.isContainPlaceTypeOnline(it) }
                    ?.mapNotNull { AppData.getPlaceTypeOnline(it) }
            types.clear()
            selectedPlaceTypes?.also {
                types.addAll(it)
                val typeString =
                    it.joinToString(
                        separator = ",",
                        transform = { placeType -> placeType.name ?: "" }
                    )
                findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceCategoryTextInput)?.editText?.text =
                    Editable.Factory.getInstance().newEditable(typeString)
            }
        }
    }

    /**
     * Sends the map's current camera target as the starting point for the picker. The target is
     * null when the map is not ready yet.
     */
    private fun openChooseLocationScreen() {
        val chooseLocationIntent = LocationActivity.newIntent(this)
        chooseLocationIntent.putExtra("currentLocationKey", map4D?.cameraPosition?.target)
        startActivityForResult(
            chooseLocationIntent,
            LocationActivity.locationActivityCode
        )
    }

    /**
     * The map's own gestures are disabled in onMapReady, so this detector sees the raw touches. A
     * confirmed single tap, not a double tap, opens the location picker.
     */
    private fun setOnTouchListener() {
        gestureDetector =
            GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
                override fun onSingleTapUp(e: MotionEvent?): Boolean {
                    // The screen opens once, when the tap is confirmed below.
                    return super.onSingleTapUp(e)
                }

                override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
                    openChooseLocationScreen()
                    return super.onSingleTapConfirmed(e)
                }
            })
        findViewById<MFMapView?>(R.id.suggestAddNewPlaceMap)?.setOnTouchListener { _, event ->
            gestureDetector?.onTouchEvent(event) ?: false
        }
    }

    /**
     * Shows the trimmed phone number, and shows its clear icon only when that number is non-empty.
     * A null phone leaves the field untouched.
     */
    private fun updatePhoneNumber() {
        placeDetail?.also {
            it.phoneNumber?.also { phoneNo ->
                val phoneNumber = phoneNo.trim()
                findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceContactTextInput)?.editText?.text =
                    Editable.Factory.getInstance().newEditable(phoneNumber)
                if (phoneNumber.isNotEmpty()) {
                    updateTrailIcon(findViewById(R.id.suggestAddNewPlaceContactClearText), true)
                }
            }
        }
    }

    /**
     * A null detail or a null name leaves the name field as it is.
     */
    private fun updateName() {
        placeDetail?.also {
            it.name?.also { name ->
                findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceNameTextInput)?.editText?.text =
                    Editable.Factory.getInstance().newEditable(name.trim())
            }
        }
    }

    private fun updateWebsite() {
        placeDetail?.also {
            it.website?.also { website ->
                val websiteSource = website.trim()
                findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceWebsiteTextInput)?.editText?.text =
                    Editable.Factory.getInstance().newEditable(websiteSource)
                if (websiteSource.isNotEmpty()) {
                    updateTrailIcon(findViewById(R.id.suggestAddNewPlaceWebsiteClearText), true)
                }
            }
        }
    }

    /**
     * Builds one line per day in the form "day: hours". For each day, the first entry whose open
     * day, or close day when open is missing, equals i % 7 is used. Example: an entry with
     * open.day 0 fills the line built at i = 7, which is also the only line without a trailing
     * newline.
     */
    private fun updateBusinessHours(businessHours: List<BusinessHours>?) {

        var businessHoursStringValue = ""

        // Lines run from Monday (1) to Sunday (0)
        for (i in 1..7) {
            val dayOfWeek = DayOfWeek.from(i % 7)
            var lineContent = getDayString(dayOfWeek) + ": "
            val currentItem = businessHours?.firstOrNull { item ->
                val dayNumber = item.open?.day ?: item.close?.day
                dayNumber == i % 7
            }
            lineContent += getTimeOpenClose(currentItem)
            lineContent += if (i != 7) "\n" else ""
            businessHoursStringValue += lineContent
        }

        if (businessHoursStringValue.trim().isNotEmpty()) {
            updateTrailIcon(findViewById(R.id.suggestAddNewPlaceOpenCloseClearText), true)
        }

        val openCloseTextInput: TextInputLayout = findViewById(R.id.suggestAddNewPlaceOpenCloseTextInput)
        openCloseTextInput.editText?.text =
            Editable.Factory.getInstance().newEditable(businessHoursStringValue)
    }

    private fun updateProvinceText(province: String) {
        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceProvinceTextInput)?.editText?.text =
            Editable.Factory.getInstance().newEditable(province)
    }

    private fun updateDistrictText(district: String) {
        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceDistrictTextInput)?.editText?.text =
            Editable.Factory.getInstance().newEditable(district)
    }

    private fun updateSubDistrictText(subDistrict: String) {
        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceWardTextInput)?.editText?.text =
            Editable.Factory.getInstance().newEditable(subDistrict)
    }

    private fun updateVillageText(village: String) {
        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceVillageTextInput)?.editText?.text =
            Editable.Factory.getInstance().newEditable(village)
    }

    private fun updateStreetText(street: String) {
        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceStreetTextInput)?.editText?.text =
            Editable.Factory.getInstance().newEditable(street)
    }

    private fun updateAlleyText(alley: String) {
        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceAlleyTextInput)?.editText?.text =
            Editable.Factory.getInstance().newEditable(alley)
    }

    /**
     * Writes the first component of each known type into its field. A type with no component, or a
     * component with a null name, leaves its field unchanged, which is why the geocode path clears
     * the fields first.
     */
    private fun updateAddressComponent(addressComponents: List<AddressComponent>) {
        addressComponents.firstOrNull { it.types?.contains("admin_level_2") == true }?.also {
            it.name?.also { province -> updateProvinceText(province) }
        }

        addressComponents.firstOrNull { it.types?.contains("admin_level_3") == true }?.also {
            it.name?.also { district -> updateDistrictText(district) }
        }

        addressComponents.firstOrNull { it.types?.contains("admin_level_4") == true }?.also {
            it.name?.also { subDistrict -> updateSubDistrictText(subDistrict) }
        }

        addressComponents.firstOrNull { it.types?.contains("hamlet") == true }?.also {
            it.name?.also { village -> updateVillageText(village) }
        }

        addressComponents.firstOrNull { it.types?.contains("street") == true }?.also {
            it.name?.also { street -> updateStreetText(street) }
        }

        addressComponents.firstOrNull { it.types?.contains("housenumber") == true }?.also {
            it.name?.also { alley -> updateAlleyText(alley) }
        }
    }

    /**
     * Runs asynchronously. The place service reverse-geocodes the current location, and only a
     * non-empty result is used: the fields are cleared, the working list and the detail's
     * component list are replaced, and the fields are refilled. A null location, a null or empty
     * result, or any exception leaves the address state as it was.
     */
    private fun updateAddressComponentByGeoCode() {
        lifecycleScope.launch {
            try {
                // Text changes made while filling in the geocoded address are not user edits
                isManualEdited = false
                this@SuggestAddNewPlaceActivity.location?.also { location ->
                    val component = placeService.getGeoCodeSuggestAddressComponent(location)
                    component?.also {
                        if (it.isNotEmpty()) {
                            resetAddressComponents()
                            addressComponents.clear()
                            addressComponents.addAll(it)
                            placeDetail?.addressComponents = addressComponents.toList()
                            updateAddressComponent(it)
                        }
                    }
                }
            } catch (e: Exception) {
            }
            // Reset after the try block, so a failed lookup does not leave later typing uncounted
            // as user edits.
            isManualEdited = true
        }
    }

    /**
     * Shows the picked images in a horizontal strip backed by the shared adapter.
     */
    private fun setupImagePickerListView() {
        findViewById<RecyclerView?>(R.id.imagePickerListView)?.also {
            it.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
            it.adapter = imagePickerAdapter
        }
    }

    /**
     * Passes the current location to the search screen. The choice comes back in onActivityResult
     * under SearchObjectsActivity.activityCode.
     */
    private fun navigateToSearchObjectsScreen() {
        val searchObjectsIntent = SearchObjectsActivity.newIntent(this)
        searchObjectsIntent.putExtra("locationKey", location as? Parcelable)
        startActivityForResult(
            searchObjectsIntent,
            SearchObjectsActivity.activityCode
        )
    }

    /**
     * Wires every control. It must run after onCreate has filled the fields, because most text
     * callbacks mark the form as user-edited.
     */
    private fun setOnClickListener() {
        backButton!!.setOnClickListener(this)
        addImageButton!!.setOnClickListener(this)
        findViewById<ConstraintLayout?>(R.id.suggestAddNewPlaceUpdateImage)?.setOnClickListener(this)
        findViewById<CardView?>(R.id.suggestAddNewPlaceLocationButton)?.setOnClickListener(this)
        findViewById<ConstraintLayout?>(R.id.suggestAddNewPlaceDoneButton)?.setOnClickListener(this)
        findViewById<Button?>(R.id.suggestAddNewPlaceChooseLocationOnMap)?.setOnClickListener(this)

        // The province, district and ward pickers each get a snapshot array of the current
        // components, and the choice comes back through onAddressInfoSelected.
        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceProvinceTextInput)?.editText?.setOnClickListener {
            ChooseAddressComponentFragment.newInstance(
                AddressLevel.PROVINCE,
                addressComponents.toTypedArray()
            ).show(supportFragmentManager, "chooseAddressComponentTag")
        }

        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceDistrictTextInput)?.editText?.setOnClickListener {
            ChooseAddressComponentFragment.newInstance(
                AddressLevel.DISTRICT,
                addressComponents.toTypedArray()
            ).show(supportFragmentManager, "chooseAddressComponentTag")
        }

        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceWardTextInput)?.editText?.setOnClickListener {
            ChooseAddressComponentFragment.newInstance(
                AddressLevel.SUBDISTRICT,
                addressComponents.toTypedArray()
            ).show(supportFragmentManager, "chooseAddressComponentTag")
        }

        // Request code 71 is matched in onActivityResult, which reads the chosen types back from
        // the same typesKey extra.
        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceCategoryTextInput)?.editText?.setOnClickListener {
            val chooseCategoryIntent = ChooseCategoryActivity.newIntent(this)
            chooseCategoryIntent.putExtra("typesKey", types.toTypedArray())
            startActivityForResult(chooseCategoryIntent, 71)
        }

        // Name and category changes always count as user edits, unlike the address fields below,
        // which check isManualEdited first.
        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceNameTextInput)?.also {
            it.addTextChangeListener(
                this,
                R.color.outline_stroke_color_text_input_empty,
                R.color.outline_stroke_color_text_input_layout,
                R.string.suggestAddNewPlaceEnterNameError
            ) {
                setUserEdited()
                updateDoneButton()
            }
        }

        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceCategoryTextInput)?.also {
            it.addTextChangeListener(
                this,
                R.color.outline_stroke_color_text_input_empty,
                R.color.outline_stroke_color_text_input_layout,
                R.string.suggestAddNewPlaceEnterCategoryError
            ) {
                setUserEdited()
                updateDoneButton()
            }
        }

        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceProvinceTextInput)?.also {
            it.addTextChangeListener(
                this,
                R.color.outline_stroke_color_text_input_empty,
                R.color.outline_stroke_color_text_input_layout,
                R.string.suggestAddNewPlaceEnterProvinceError
            ) {
                // Geocoded fills run while isManualEdited is false, so they do not mark the form
                // as edited.
                if (isManualEdited) {
                    setUserEdited()
                }

                // The district field is only editable once a province is set
                findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceProvinceTextInput)?.also {
                    val isTextNull = it.isTextEmpty()
                    findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceDistrictTextInput)?.also { textInput ->
                        textInput.editText?.isEnabled = !isTextNull
                    }
                }
                // Repaints the done button, then writes the field text into the admin_level_2
                // component, adding that component if it is missing.
                updateDoneButton()
                updateAddressComponentName(
                    "admin_level_2",
                    findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceProvinceTextInput)?.editText
                )
            }
        }

        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceDistrictTextInput)?.also {
            it.addTextChangeListener(
                this,
                R.color.outline_stroke_color_text_input_empty,
                R.color.outline_stroke_color_text_input_layout,
                R.string.suggestAddNewPlaceEnterDistrictError
            ) {
                if (isManualEdited) {
                    setUserEdited()
                }

                // The ward field is only editable once a district is set
                findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceDistrictTextInput)?.also {
                    val isTextNull = it.isTextEmpty()
                    findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceWardTextInput)?.also { textInput ->
                        textInput.editText?.isEnabled = !isTextNull
                    }
                }
                updateDoneButton()
                updateAddressComponentName(
                    "admin_level_3",
                    findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceDistrictTextInput)?.editText
                )
            }
        }

        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceWardTextInput)?.also {
            it.addTextChangeListener(
                this,
                R.color.outline_stroke_color_text_input_empty,
                R.color.outline_stroke_color_text_input_layout,
                R.string.suggestAddNewPlaceEnterWardError
            ) {
                if (isManualEdited) {
                    setUserEdited()
                }
                updateDoneButton()
                updateAddressComponentName(
                    "admin_level_4",
                    findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceWardTextInput)?.editText
                )
            }
        }

        // Village, street and alley are optional, so they pass no error text. Their changes still
        // update the matching component.
        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceVillageTextInput)?.also {
            it.addTextChangeListener(
                this,
                R.color.outline_stroke_color_text_input_empty,
                R.color.outline_stroke_color_text_input_layout,
                null
            ) {
                if (isManualEdited) {
                    setUserEdited()
                }
                updateDoneButton()
                updateAddressComponentName(
                    "hamlet",
                    findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceVillageTextInput)?.editText
                )
            }
        }

        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceStreetTextInput)?.also {
            it.addTextChangeListener(
                this,
                R.color.outline_stroke_color_text_input_empty,
                R.color.outline_stroke_color_text_input_layout,
                null
            ) {
                if (isManualEdited) {
                    setUserEdited()
                }
                updateDoneButton()
                updateAddressComponentName(
                    "street",
                    findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceStreetTextInput)?.editText
                )
            }
        }

        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceAlleyTextInput)?.also {
            it.addTextChangeListener(
                this,
                R.color.outline_stroke_color_text_input_empty,
                R.color.outline_stroke_color_text_input_layout,
                null
            ) {
                if (isManualEdited) {
                    setUserEdited()
                }
                updateDoneButton()
                updateAddressComponentName(
                    "housenumber",
                    findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceAlleyTextInput)?.editText
                )
            }
        }

        // An optional field emptied by the user removes its component when it loses focus, because
        // typing only renames or adds components and never removes them.
        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceVillageTextInput)?.also {
            it.onLostFocus {
                removeComponentIfTextFieldIsNull(
                    "hamlet",
                    findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceVillageTextInput)?.editText
                )
            }
        }

        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceStreetTextInput)?.also {
            it.onLostFocus {
                removeComponentIfTextFieldIsNull(
                    "street",
                    findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceStreetTextInput)?.editText
                )
            }
        }

        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceAlleyTextInput)?.also {
            it.onLostFocus {
                removeComponentIfTextFieldIsNull(
                    "housenumber",
                    findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceAlleyTextInput)?.editText
                )
            }
        }

        // The business hours field only toggles its clear icon here. The edit flag comes from the
        // hours screen result or from the clear icon.
        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceOpenCloseTextInput)?.also {
            it.addTextChangeListener(
                this,
                R.color.outline_stroke_color_text_input_empty,
                R.color.outline_stroke_color_text_input_layout,
                null
            ) {
                val isNotEmptyText =
                    findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceOpenCloseTextInput)?.isTextEmpty() == false
                updateTrailIcon(
                    findViewById(R.id.suggestAddNewPlaceOpenCloseClearText),
                    isNotEmptyText
                )
            }
        }

        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceOpenCloseTextInput)?.also {
            // Clearing the hours empties both the text and businessHoursList, so later requests
            // carry no hours.
            it.setEndIconOnClickListener {
                setUserEdited()
                updateDoneButton()
                findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceOpenCloseTextInput)?.apply {
                    editText?.text = Editable.Factory.getInstance().newEditable("")
                }
                businessHoursList = null
            }
        }

        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceOpenCloseTextInput)?.also {
            // Opens the hours editor with the current array, which is null after a clear. The
            // edited array comes back in onActivityResult.
            it.editText?.setOnClickListener {
                val chooseBusinessHoursIntent =
                    BusinessHoursActivity.newIntent(this)
                chooseBusinessHoursIntent.putExtra(
                    "businessHoursKey",
                    businessHoursList
                )
                startActivityForResult(
                    chooseBusinessHoursIntent,
                    BusinessHoursActivity.businessHoursActivityCode
                )
            }
        }

        // Tapping the object field opens the search screen to pick an object.
        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceObjectTextInput)?.also {
            it.editText?.setOnClickListener {
                navigateToSearchObjectsScreen()
            }
        }

        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceObjectTextInput)?.also {
            it.addTextChangeListener(
                this,
                R.color.outline_stroke_color_text_input_empty,
                R.color.outline_stroke_color_text_input_layout,
                null
            ) {
                val isNotEmptyText =
                    findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceObjectTextInput)?.isTextEmpty() == false
                updateTrailIcon(
                    findViewById(R.id.suggestAddNewPlaceObjectClearText),
                    isNotEmptyText
                )
            }
        }

        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceObjectTextInput)?.also {
            // Clearing the object field also sets objectId to null, so the next request is built
            // without a linked object.
            it.setEndIconOnClickListener {
                setUserEdited()
                updateDoneButton()
                findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceObjectTextInput)?.also {
                    it.editText?.text = Editable.Factory.getInstance().newEditable("")
                }
                objectId = null
            }
        }

        // Contact and website changes count as edits and toggle their clear icons. Their format is
        // checked only when done is pressed.
        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceContactTextInput)?.also {
            it.addTextChangeListener(
                this,
                R.color.outline_stroke_color_text_input_empty,
                R.color.outline_stroke_color_text_input_layout,
                null
            ) {
                setUserEdited()
                updateDoneButton()
                val isNotEmptyText =
                    findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceContactTextInput)?.isTextEmpty() == false
                updateTrailIcon(
                    findViewById(R.id.suggestAddNewPlaceContactClearText),
                    isNotEmptyText
                )
            }
        }

        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceContactTextInput)?.apply {
            setEndIconOnClickListener {
                setUserEdited()
                updateDoneButton()
                findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceContactTextInput)?.also {
                    it.editText?.text = Editable.Factory.getInstance().newEditable("")
                }
            }
        }

        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceWebsiteTextInput)?.also {
            it.addTextChangeListener(
                this,
                R.color.outline_stroke_color_text_input_empty,
                R.color.outline_stroke_color_text_input_layout,
                null
            ) {
                setUserEdited()
                updateDoneButton()
                val isNotEmptyText =
                    findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceWebsiteTextInput)?.isTextEmpty() == false
                updateTrailIcon(
                    findViewById(R.id.suggestAddNewPlaceWebsiteClearText),
                    isNotEmptyText
                )
            }
        }

        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceWebsiteTextInput)?.apply {
            setEndIconOnClickListener {
                setUserEdited()
                updateDoneButton()
                findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceWebsiteTextInput)?.also {
                    it.editText?.text = Editable.Factory.getInstance().newEditable("")
                }
            }
        }
    }

    private fun setUserEdited() {
        isUserEdited = true
    }

    /**
     * Shows or hides a trailing clear-text view; a null view is ignored.
     */
    private fun updateTrailIcon(view: View?, isShow: Boolean) {
        if (isShow) {
            view?.show()
        } else {
            view?.hide()
        }
    }

    /**
     * Each required-field check trims the text, so input made only of whitespace fails.
     */
    private fun isNameValidated(): Boolean {
        val name =
            findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceNameTextInput)?.editText?.text?.trim()
        return !name.isNullOrEmpty()
    }

    private fun isCategoryValidate(): Boolean {
        val category =
            findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceCategoryTextInput)?.editText?.text?.trim()
        return !category.isNullOrEmpty()
    }

    private fun isCityValidate(): Boolean {
        val city =
            findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceProvinceTextInput)?.editText?.text?.trim()
        return !city.isNullOrEmpty()
    }

    private fun isDistrictValidate(): Boolean {
        val district =
            findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceDistrictTextInput)?.editText?.text?.trim()
        return !district.isNullOrEmpty()
    }

    private fun isWardValidate(): Boolean {
        val ward =
            findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceWardTextInput)?.editText?.text?.trim()
        return !ward.isNullOrEmpty()
    }

    /**
     * The done button counts as valid only after a user edit, with a location set and a non-blank
     * name, category, province, district and ward. Example: opening EDIT with every field already
     * filled still fails until the user changes something.
     */
    private fun isValidate(): Boolean {
        return isUserEdited &&
                isNameValidated() &&
                this.location != null &&
                isCategoryValidate() &&
                isCityValidate() &&
                isDistrictValidate() &&
                isWardValidate()
    }

    /**
     * Only repaints the done text color; the press handler runs its own validation.
     */
    private fun updateDoneButton() {
        val textColor = if (isValidate()) {
            ContextCompat.getColor(this, R.color.buttonStrokeYellowColor)
        } else {
            ContextCompat.getColor(this, R.color.new_group_text_color)
        }
        findViewById<TextView?>(R.id.suggestAddNewPlaceDoneText)?.setTextColor(textColor)
    }

    /**
     * When not yet bound, binding starts updates through onServiceConnected. When already bound,
     * updates are restarted directly on the service.
     */
    private fun bindLocationService() {
        if (!bound) {
            LocationUtils.bindLocationService(this, serviceConnection)
        } else {
            gpsLocationService?.startObserverLocationUpdate()
        }
    }

    /**
     * Counts as permanently denied if either storage permission is.
     */
    private fun isReadWritePermissionPermanentlyDenied(): Boolean {
        return PermissionUtils.isPermissionPermanentlyDenied(
            this,
            readStoragePermission
        ) || PermissionUtils.isPermissionPermanentlyDenied(this, writeStoragePermission)
    }

    private fun isCameraPermissionPermanentlyDenied(): Boolean {
        return PermissionUtils.isPermissionPermanentlyDenied(
            this,
            android.Manifest.permission.CAMERA
        )
    }

    /**
     * Opens this app's details page in system settings. Coming back lands in onActivityResult with
     * readWriteStorageAndCameraActivityCode.
     */
    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivityForResult(intent, readWriteStorageAndCameraActivityCode)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request code 19 is handled as a location permission result. If granted with location
        // services off, the user is asked to turn them on; if granted and on, the service is
        // bound. If denied with no rationale, an app-settings dialog is offered; if denied with a
        // rationale, a toast is shown.
        when (requestCode) {
            19 -> {
                if (LocationUtils.isLocationPermissionEnable(this)) {
                    if (!LocationUtils.isLocationServiceEnabled(this)) {
                        LocationUtils.requestTurnOnLocationSettings(this)
                    } else {
                        bindLocationService()
                    }
                } else {
                    if (!LocationUtils.isLocationPermissionRationale(this)) {
                        LocationUtils.showOpenAppSettingsDialog(this)
                    } else {
                        Toast.makeText(
                            this,
                            R.string.locationPermissionNotify,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
            readWriteStorageAndCameraPermissionsCode -> {
                // An empty result array means the request was interrupted, so nothing is shown.
                if (grantResults.isEmpty())
                    return
                // The checks read the current permission state rather than grantResults. Storage
                // is tested before camera, so when both are permanently denied only the storage
                // dialog appears.
                if (isReadWriteStoragePermissionEnable(this) && isCameraPermissionEnabled(this)) {
                    openChooseImageScreen()
                } else if (!isReadWriteStoragePermissionEnable(this) && isReadWritePermissionPermanentlyDenied()) {
                    AlertUtils.showYesNoDialogAlert(
                        this,
                        R.string.alert_notice,
                        R.string.needReadWriteStoragePermissionContent,
                        ::openAppSettings
                    )
                } else if (!isCameraPermissionEnabled(this) && isCameraPermissionPermanentlyDenied()) {
                    AlertUtils.showYesNoDialogAlert(
                        this,
                        R.string.alert_notice,
                        R.string.needCameraPermissionContent,
                        ::openAppSettings
                    )
                } else {
                    Toast.makeText(
                        this,
                        getString(R.string.needReadWriteStorageAndCameraPermission),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * postRequestAddNewPlaceTask and updateEditRequestTask make the network call. These wrappers
     * only launch them on lifecycleScope, so the work is cancelled when the activity is destroyed.
     */
    private fun postRequestAddNewPlace(suggestAddNewPlace: RequestPlaceEdit) {
        lifecycleScope.launch {
            postRequestAddNewPlaceTask(suggestAddNewPlace)
        }
    }

    private fun updateEditRequest(editRequestModel: EditRequestModel) {
        lifecycleScope.launch(Dispatchers.Main) {
            updateEditRequestTask(editRequestModel)
        }
    }

    /**
     * Puts an error on each blank required field and keeps the first failing one as the focus
     * target, in the order name, category, province, district, ward.
     */
    private fun showErrorRequiredFieldNotMatched() {
        if (!isNameValidated()) {
            findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceNameTextInput)?.also {
                it.error = getString(R.string.suggestAddNewPlaceEnterNameError)
                viewErrorNeedFocus =
                    findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceNameTextInput)
            }
        }

        if (!isCategoryValidate()) {
            findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceCategoryTextInput)?.also {
                it.error = getString(R.string.suggestAddNewPlaceEnterCategoryError)
                // The elvis operator keeps an earlier failing field as the focus target.
                viewErrorNeedFocus = viewErrorNeedFocus
                    ?: findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceCategoryTextInput)
            }
        }

        if (!isCityValidate()) {
            findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceProvinceTextInput)?.also {
                it.error = getString(R.string.suggestAddNewPlaceEnterProvinceError)
                viewErrorNeedFocus = viewErrorNeedFocus
                    ?: findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceProvinceTextInput)
            }
        }
        if (!isDistrictValidate()) {
            findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceDistrictTextInput)?.also {
                it.error =
                    getString(R.string.suggestAddNewPlaceEnterDistrictError)
                viewErrorNeedFocus = viewErrorNeedFocus
                    ?: findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceDistrictTextInput)
            }
        }
        if (!isWardValidate()) {
            findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceWardTextInput)?.also {
                it.error = getString(R.string.suggestAddNewPlaceEnterWardError)
                viewErrorNeedFocus = viewErrorNeedFocus
                    ?: findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceWardTextInput)
            }
        }
    }

    /**
     * Optional fields fail only when they are non-empty and MapUtils rejects them. The clear icon
     * is hidden while the error shows.
     */
    private fun showErrorNoRequiredFieldNotMatched() {
        if (!isValidPhoneNumber()) {
            findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceContactTextInput)?.also {
                it.error = getString(R.string.suggestAddNewPlacePhoneNumberError)
                updateTrailIcon(findViewById(R.id.suggestAddNewPlaceContactClearText), false)
                viewErrorNeedFocus = viewErrorNeedFocus
                    ?: findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceContactTextInput)
            }
        }

        if (!isValidWebsiteUrl()) {
            findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceWebsiteTextInput)?.also {
                it.error = getString(R.string.suggestAddNewPlaceWebsiteError)
                updateTrailIcon(findViewById(R.id.suggestAddNewPlaceWebsiteClearText), false)
                viewErrorNeedFocus = viewErrorNeedFocus
                    ?: findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceWebsiteTextInput)
            }
        }
    }

    /**
     * Builds the create or edit request from the live fields and the working state. The request
     * type is sent as a one-element list.
     */
    private fun requestEditPlace() {
        val imageList = imagePickerPresenter.getImageList()
        val locationSerialize = location?.toLocation()

        val requestPlaceEdit = RequestPlaceEdit(
            locationSerialize,
            findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceNameTextInput)?.editText?.text?.trim()
                ?.toString(),
            objectId,
            placeDetail?.description,
            types.map { it.id ?: "" },
            placeDetail?.tags,
            addressComponents,
            placeDetail?.photos?.toMutableList(),
            placeDetail?.startDate,
            placeDetail?.endDate,
            findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceContactTextInput)?.editText?.text?.trim()
                ?.toString(),
            findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceWebsiteTextInput)?.editText?.text?.trim()
                ?.toString(),
            businessHoursList?.toList(),
            placeDetail?.id,
            null,
            placeDetail?.rank,
            listOf(requestType.type)
        )

        // A new place has no id yet, so the id copied from the detail is cleared for CREATE.
        if (requestType == RequestTypeForPlace.CREATE)
            requestPlaceEdit.placeId = null

        // Without picked images, the request is sent at once with only the detail's photos.
        if (imageList.isEmpty()) {
            postRequestAddNewPlace(requestPlaceEdit)
        } else {
            // Upload the selected images first, then send the request with their photo entries
            lifecycleScope.launch(Dispatchers.Main) {
                try {
                    // A missing token or access token ends the send with no message and allows
                    // another press.
                    val tokenInfo = LoginClient.getInstance(applicationContext).getTokenInfo() ?: run { isSendRequest = false; return@launch }
                    val accessToken = tokenInfo.access_token ?: run { isSendRequest = false; return@launch }

                    val bearerValue = "Bearer $accessToken"
                    // Uploaded photo entries are added after the existing ones. Example: 2
                    // existing photos and 3 uploaded give 5 in the request.
                    val photos = requestPlaceEdit.photos?.toMutableList() ?: mutableListOf()
                    val uploadPhotoResponse = placeService.uploadPhoto(
                        bearerValue,
                        imagePickerPresenter.getImageList().toList()
                    )
                    uploadPhotoResponse?.also {
                        // Only a response code of "ok" sends the request. Any other code shows the
                        // server message and allows another submit, as a null response does.
                        if (it.code == "ok") {
                            photos.addAll(it.result ?: listOf())
                            requestPlaceEdit.photos = photos.toMutableList()
                            postRequestAddNewPlace(requestPlaceEdit)
                        } else {
                            val errorMessage =
                                getString(R.string.suggestAddNewPlaceErrorMessage) + " " + it.message.orEmpty()
                            AlertUtils.showOkDialogAlert(
                                this@SuggestAddNewPlaceActivity,
                                R.string.alert_notice,
                                errorMessage
                            )
                            isSendRequest = false
                        }
                    } ?: run { isSendRequest = false }
                } catch (e: Exception) {
                    isSendRequest = false
                    AlertUtils.showOkDialogAlert(
                        this@SuggestAddNewPlaceActivity,
                        R.string.alert_notice,
                        R.string.suggestAddNewPlaceErrorMessage
                    )
                }
            }
        }
    }

    /**
     * Builds the update for an earlier request, identified by the requestId read from the intent.
     * It then follows the same upload-then-send steps as requestEditPlace.
     */
    private fun requestEditRequest() {
        val imageList = imagePickerPresenter.getImageList()
        val locationSerialize = location?.toLocation()
        val editRequestModel = EditRequestModel(
            requestId,
            findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceNameTextInput)?.editText?.text.toString(),
            placeDetail?.description,
            locationSerialize,
            addressComponents,
            placeDetail?.tags,
            types.map { it.id ?: "" },
            findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceContactTextInput)?.editText?.text?.trim()
                ?.toString(),
            findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceWebsiteTextInput)?.editText?.text?.trim()
                ?.toString(),
            businessHoursList?.toList(),
            objectId,
            placeDetail?.photos?.toMutableList(),
            placeDetail?.rank,
            placeDetail?.startDate,
            placeDetail?.endDate
        )

        if (imageList.isEmpty()) {
            updateEditRequest(editRequestModel)
        } else {
            // Upload the selected images first, then send the request with their photo entries
            lifecycleScope.launch {
                try {
                    val tokenInfo = LoginClient.getInstance(applicationContext).getTokenInfo() ?: run { isSendRequest = false; return@launch }
                    val accessToken = tokenInfo.access_token ?: run { isSendRequest = false; return@launch }

                    val bearerValue = "Bearer $accessToken"
                    val photos = editRequestModel.photos?.toMutableList() ?: mutableListOf()
                    val uploadPhotoResponse = placeService.uploadPhoto(
                        bearerValue,
                        imagePickerPresenter.getImageList().toList()
                    )
                    uploadPhotoResponse?.also {
                        // Only a response code of "ok" sends the update. Any other code shows the
                        // server message and allows another submit, as a null response does.
                        if (it.code == "ok") {
                            photos.addAll(it.result ?: listOf())
                            editRequestModel.photos = photos.toMutableList()
                            updateEditRequest(editRequestModel)
                        } else {
                            val errorMessage =
                                getString(R.string.suggestAddNewPlaceErrorMessage) + " " + it.message.orEmpty()
                            AlertUtils.showOkDialogAlert(
                                this@SuggestAddNewPlaceActivity,
                                R.string.alert_notice,
                                errorMessage
                            )
                            isSendRequest = false
                        }
                    } ?: run { isSendRequest = false }
                } catch (e: Exception) {
                    isSendRequest = false
                    AlertUtils.showOkDialogAlert(
                        this@SuggestAddNewPlaceActivity,
                        R.string.alert_notice,
                        R.string.suggestAddNewPlaceErrorMessage
                    )
                }
            }
        }
    }

    /**
     * Posts the confirmation dialog to the main looper, so it is shown after the current back or
     * click handling returns.
     */
    private fun showNoticeWhenUserCanLostSomeData() {
        Handler(Looper.getMainLooper()).post {
            CancelRequestDeletePlaceAlertDialogFragment.newInstance()
                .show(supportFragmentManager, "requestDeletePlaceTag")
        }
    }

    /**
     * Sets the result for the caller and closes. It is internal, so callers in the same module can
     * close the screen with a result.
     */
    internal fun shutdown(resultCode: Int, intent: Intent?) {
        setResult(resultCode, intent)
        finish()
    }

    /**
     * After any user edit, back asks for confirmation. Otherwise the screen closes with
     * RESULT_CANCELED and an empty intent.
     */
    override fun onBackPressed() {
        if (isUserEdited) {
            showNoticeWhenUserCanLostSomeData()
        } else {
            shutdown(Activity.RESULT_CANCELED, Intent())
        }
    }

    /**
     * An empty phone number is valid because the field is optional; otherwise MapUtils decides.
     */
    private fun isValidPhoneNumber(): Boolean {
        val phoneNumber =
            findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceContactTextInput)?.editText?.text?.trim()
                ?.toString() ?: ""
        return if (phoneNumber.isEmpty()) {
            true
        } else {
            MapUtils.isValidPhoneNumber(phoneNumber)
        }
    }

    private fun isValidWebsiteUrl(): Boolean {
        val websiteUrl =
            findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceWebsiteTextInput)?.editText?.text?.trim()
                ?.toString() ?: ""
        return if (websiteUrl.isEmpty()) {
            true
        } else {
            MapUtils.isValidWebsiteUrl(websiteUrl)
        }
    }

    private fun isNoRequiredFieldValid(): Boolean {
        return isValidPhoneNumber() && isValidWebsiteUrl()
    }

    /**
     * Scrolls the scroll view to the field's top minus 16dp in pixels. Example: at density 2.0, a
     * field with top 500 gives scrollY 500 - 32 = 468.
     */
    private fun requestFocus(view: View) {
        if (view.requestFocus()) {
            findViewById<ConstraintLayout>(R.id.suggestAddNewPlaceRootView).clearFocus()

            findViewById<ScrollView?>(R.id.suggestAddNewPlaceScrollView)?.also {
                val y = view.top - (16 * resources.displayMetrics.density).toInt()
                it.scrollY = y
            }
            view.requestFocus()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.suggestAddNewPlaceBackButton -> onBackPressed()
            R.id.suggestAddNewPlaceDoneButton -> {
                // Invalid input shows every error at once and focuses the first failing field. The
                // focus target is then reset for the next press.
                if (!isValidate() || !this.isNoRequiredFieldValid()) {
                    showErrorRequiredFieldNotMatched()
                    showErrorNoRequiredFieldNotMatched()
                    viewErrorNeedFocus?.also {
                        requestFocus(it)
                    }
                    viewErrorNeedFocus = null
                    return
                }
                // Ignores a second submit while one is still in progress.
                if (isSendRequest)
                    return
                isSendRequest = true

                // Clearing focus from the optional address fields lets their lost-focus callbacks
                // drop empty components before a request copies addressComponents. Focus then
                // moves to the done button.
                findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceVillageTextInput)?.also {
                    it.editText?.clearFocus()
                }
                findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceStreetTextInput)?.also {
                    it.editText?.clearFocus()
                }
                findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceAlleyTextInput)?.also {
                    it.editText?.clearFocus()
                }
                findViewById<ConstraintLayout?>(R.id.suggestAddNewPlaceDoneButton)?.also {
                    it.requestFocus()
                }
                // CREATE and EDIT share one request model, while UPDATE_REQUEST sends an edit of
                // the earlier request.
                when (requestType) {
                    RequestTypeForPlace.CREATE, RequestTypeForPlace.EDIT -> {
                        requestEditPlace()
                    }
                    RequestTypeForPlace.UPDATE_REQUEST -> {
                        requestEditRequest()
                    }
                    else -> {
                    }
                }
            }

            R.id.suggestAddNewPlaceChooseLocationOnMap -> {
                openChooseLocationScreen()
            }

            // Without permission, or with location services off, the wish is recorded in
            // needUpdateLocation and a later broadcast applies the fix. With both available, the
            // service is bound and a known fix is applied at once; without a known fix, the next
            // broadcast applies one.
            R.id.suggestAddNewPlaceLocationButton -> {
                if (!LocationUtils.isLocationPermissionEnable(this)) {
                    needUpdateLocation = true
                    LocationUtils.requestLocationPermission(this)
                } else if (!LocationUtils.isLocationServiceEnabled(this)) {
                    needUpdateLocation = true
                    LocationUtils.requestTurnOnLocationSettings(this)
                } else {
                    bindLocationService()
                    myLocation?.also {
                        location = it
                        updateAddressComponentByGeoCode()
                        updateMapAndMarkerWhenUserUpdateLocation()
                        needUpdateLocation = false
                    } ?: run {
                        needUpdateLocation = true
                    }
                }
            }
            // Only missing permissions are requested; when none are missing, the picker opens
            // directly.
            R.id.suggestAddNewPlaceAddImageButton -> {
                val needPermissions = getPermissionNeeded()
                if (needPermissions.isEmpty()) {
                    openChooseImageScreen()
                } else {
                    requestPermissions(needPermissions)
                }
            }
            // The update-image button opens the picker without the permission check that the add
            // button makes.
            R.id.suggestAddNewPlaceUpdateImage -> {
                openChooseImageScreen()
            }
        }
    }

    /**
     * Opens Matisse for PNG and JPEG only, with up to 9 numbered picks, a camera capture option
     * stored through the given provider authority, and portrait orientation. The chosen paths come
     * back under imagePickCode.
     */
    private fun openChooseImageScreen() {
        Matisse.from(this)
            .choose(
                MimeType.of(
                    MimeType.PNG,
                    MimeType.JPEG
                ), false
            )
            .countable(true)
            .capture(true)
            .captureStrategy(
                CaptureStrategy(
                    true,
                    "vn.tormerel.map.provider",
                    "test1"
                )
            )
            .maxSelectable(9)
            .gridExpectedSize(resources.getDimensionPixelSize(R.dimen.gridSizeGallery))
            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            .thumbnailScale(0.85f)
            .imageEngine(GlideEngine())
            .showSingleMediaType(true)
            .autoHideToolbarOnSingleTap(true)
            .forResult(imagePickCode)
    }

    private fun isCameraPermissionEnabled(context: Context): Boolean {
        return PermissionUtils.isPermissionEnabled(context, android.Manifest.permission.CAMERA)
    }

    private fun isReadWriteStoragePermissionEnable(context: Context): Boolean {
        return PermissionUtils.isPermissionEnabled(
            context,
            readStoragePermission
        ) && PermissionUtils.isPermissionEnabled(context, writeStoragePermission)
    }

    /**
     * The two storage permissions are added as a pair when either is missing, and camera is added
     * on its own. Example: storage granted and camera denied gives a list holding only CAMERA.
     */
    private fun getPermissionNeeded(): List<String> {
        val permissions = mutableListOf<String>()
        if (!isReadWriteStoragePermissionEnable(this)) {
            permissions.add(readStoragePermission)
            permissions.add(writeStoragePermission)
        }
        if (!isCameraPermissionEnabled(this)) {
            permissions.add(android.Manifest.permission.CAMERA)
        }
        return permissions
    }

    private fun requestPermissions(permissions: List<String>) {
        PermissionUtils.requestPermissions(
            this,
            permissions.toTypedArray(),
            readWriteStorageAndCameraPermissionsCode
        )
    }

    private fun showAddImageButton(show: Boolean) {
        val view: ConstraintLayout = findViewById(R.id.suggestAddNewPlaceAddImageButton)
        view.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun showUpdateImageButton(show: Boolean) {
        val view: ConstraintLayout = findViewById(R.id.suggestAddNewPlaceUpdateImage)
        view.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun showImagePickerListView(show: Boolean) {
        val view: RecyclerView = findViewById(R.id.imagePickerListView)
        view.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Swaps the add button for the update button, shows the strip, and submits a copy of the
     * presenter's list so the adapter receives a new list instance.
     */
    private fun updateUIForImageSelected() {
        showAddImageButton(false)
        showUpdateImageButton(true)
        showImagePickerListView(true)
        imagePickerAdapter.submitList(imagePickerPresenter.getImageList().toList())
    }

    /**
     * Child screens return here by request code. Accepted results from the pickers mark the form
     * as edited and repaint the done button before their data is applied.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            LocationActivity.locationActivityCode -> {
                findViewById<ConstraintLayout?>(R.id.suggestAddNewPlaceRootView)?.also {
                    it.clearFocus()
                }
                // A cancelled picker or a missing coordinate leaves the location unchanged.
                if (resultCode == RESULT_OK && data != null) {
                    val currentLocation =
                        data.getParcelableExtra<MFLocationCoordinate>("currentLocationKey")

                    if (currentLocation != null) {
                        this.location = currentLocation
                        setUserEdited()
                        updateDoneButton()
                        updateAddressComponentByGeoCode()
                        updateMapAndMarkerWhenUserUpdateLocation()
                    }
                }
            }
            imagePickCode -> {
                // Passes the returned paths to the presenter and then redraws the strip from the
                // presenter's list.
                if (resultCode == RESULT_OK && data != null) {
                    setUserEdited()
                    updateDoneButton()
                    val list = Matisse.obtainPathResult(data)
                    imagePickerPresenter.updateImageList(list)
                    updateUIForImageSelected()
                }
            }
            71 -> {
                findViewById<ConstraintLayout?>(R.id.suggestAddNewPlaceRootView)?.also {
                    it.clearFocus()
                }
                if (resultCode == RESULT_OK && data != null) {
                    setUserEdited()
                    updateDoneButton()
                    // Entries that are not PlaceTypeOnline are dropped. The names are joined with
                    // a comma and a space, skipping empty names, while the ids of all chosen types
                    // still go into the requests.
                    val entityTypes =
                        data.getParcelableArrayExtra("typesKey")
                    entityTypes?.also {
                        val selectedTypes =
                            entityTypes.filterIsInstance<PlaceTypeOnline>()
                        types.clear()
                        types.addAll(selectedTypes)
                        val typeString =
                            types.filter { it.name.isNullOrEmpty().not() }
                                .joinToString(
                                    separator = ", ",
                                    transform = { placeType -> placeType.name ?: "" }
                                )
                        findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceCategoryTextInput)?.editText?.text =
                            Editable.Factory.getInstance().newEditable(typeString)
                    }
                }
            }
            BusinessHoursActivity.businessHoursActivityCode -> {
                findViewById<ConstraintLayout?>(R.id.suggestAddNewPlaceRootView)?.also {
                    it.clearFocus()
                }
                if (resultCode == RESULT_OK && data != null) {
                    setUserEdited()
                    updateDoneButton()
                    val businessHours =
                        data.getParcelableArrayExtra("businessHoursKey")
                    // A null extra sets businessHoursList to null and shows every day as closed,
                    // because getTimeOpenClose returns the closed text for a missing entry.
                    businessHoursList = businessHours?.filterIsInstance<BusinessHours>()?.toTypedArray()
                    updateBusinessHours(businessHours?.filterIsInstance<BusinessHours>())
                }
            }
            SearchObjectsActivity.activityCode -> {
                findViewById<ConstraintLayout?>(R.id.suggestAddNewPlaceRootView)?.also {
                    it.clearFocus()
                }
                if (resultCode == RESULT_OK && data != null) {
                    setUserEdited()
                    updateDoneButton()
                    // A null object sets objectId to null, while an object without a name leaves
                    // the old text in the field.
                    objectModel = data.getParcelableExtra<ObjectModel>("objectKey")
                    objectModel?.also {
                        it.name?.also { objectName ->
                            findViewById<TextInputLayout?>(R.id.suggestAddNewPlaceObjectTextInput)?.also {
                                it.editText?.text = Editable.Factory.getInstance().newEditable(objectName)
                            }
                        }
                    }
                    objectId = objectModel?.id
                }
            }
            // Code 2 checks again whether location services are on, then either asks again or
            // binds the service. Code 20 also checks the location permission again and offers app
            // settings if it is still missing.
            2 -> {
                if (!LocationUtils.isLocationServiceEnabled(this)) {
                    LocationUtils.requestTurnOnLocationSettings(this)
                } else {
                    bindLocationService()
                }
            }
            20 -> {
                if (LocationUtils.isLocationPermissionEnable(this)) {
                    if (!LocationUtils.isLocationServiceEnabled(this)) {
                        LocationUtils.requestTurnOnLocationSettings(this)
                    } else {
                        bindLocationService()
                    }
                } else {
                    LocationUtils.showOpenAppSettingsDialog(this)
                }
            }
            // Runs the same checks as the permission result, but shows no toast when permissions
            // are still missing without being permanently denied.
            readWriteStorageAndCameraActivityCode -> {
                if (isReadWriteStoragePermissionEnable(this) && isCameraPermissionEnabled(this)) {
                    openChooseImageScreen()
                } else if (!isReadWriteStoragePermissionEnable(this) && isReadWritePermissionPermanentlyDenied()) {
                    AlertUtils.showYesNoDialogAlert(
                        this,
                        R.string.alert_notice,
                        R.string.needReadWriteStoragePermissionContent,
                        ::openAppSettings
                    )
                } else if (!isCameraPermissionEnabled(this) && isCameraPermissionPermanentlyDenied()) {
                    AlertUtils.showYesNoDialogAlert(
                        this,
                        R.string.alert_notice,
                        R.string.needCameraPermissionContent,
                        ::openAppSettings
                    )
                }
            }
        }
    }

    /**
     * A null entry, or one with both times null, gives the closed text. Open at 0000 with no close
     * gives the open-all-day text. Otherwise a missing open becomes 0000 and a missing close
     * becomes 2359. Example: open 0800 with close null gives TimeUtils' forms of 0800 and 2359
     * joined by " - ".
     */
    private fun getTimeOpenClose(businessHours: BusinessHours?): String {
        val openCloseText =
            if (businessHours?.open?.time == null && businessHours?.close?.time == null) {
                getString(R.string.close)
            } else if (businessHours?.open?.time == "0000" && businessHours.close?.time == null) {
                getString(R.string.openAllDay)
            } else {
                val timeOpen = businessHours?.open?.time ?: "0000"
                val timeClose = businessHours?.close?.time ?: "2359"
                "${TimeUtils.convertToTime(timeOpen)} - ${TimeUtils.convertToTime(timeClose)}"
            }

        return openCloseText
    }

    private fun getDayResource(day: Int): String {
        return getString(day)
    }

    /**
     * Maps the day to its localized name, and any other value gives the literal text Unknown.
     */
    private fun getDayString(day: DayOfWeek): String {
        return when (day) {
            DayOfWeek.SUNDAY -> getDayResource(R.string.sunday)
            DayOfWeek.MONDAY -> getDayResource(R.string.monday)
            DayOfWeek.TUESDAY -> getDayResource(R.string.tuesday)
            DayOfWeek.WEDNESDAY -> getDayResource(R.string.wednesday)
            DayOfWeek.THURSDAY -> getDayResource(R.string.thursday)
            DayOfWeek.FRIDAY -> getDayResource(R.string.friday)
            DayOfWeek.SATURDAY -> getDayResource(R.string.saturday)
            else -> "Unknown"
        }
    }

    /**
     * Refreshes the strip by submitting a copy of the presenter's current image list.
     */
    override fun onClearImageAtPosition(position: Int) {
        imagePickerAdapter.submitList(imagePickerPresenter.getImageList().toList())
    }

    /**
     * Adds the red marker once, anchored at bottom-center so the pin tip sits on the coordinate,
     * and afterwards only moves it. Before the map is ready, map4D is null and nothing is added,
     * which is why onMapReady repeats the call.
     */
    private fun updateMarkerPosition(location: MFLocationCoordinate) {
        if (locationMarker == null) {
            locationMarker =
                map4D?.addMarker(
                    MFMarkerOptions()
                        .position(location)
                        .anchor(0.5f, 1f)
                        .icon(
                            MFBitmapDescriptorFactory.fromResource(
                                R.drawable.ic_marker_red_44dp
                            )
                        )
                )
        } else {
            locationMarker?.setPosition(location)
        }
    }

    private fun updateMyLocationOnMap(myLocation: MFLocationCoordinate) {
        // Jumps the camera without animation to zoom 18, centered on the coordinate.
        map4D?.moveCamera(MFCameraUpdateFactory.newCoordinateZoom(myLocation, 18.0))
    }

    /**
     * Map gestures are disabled so touches reach the gesture detector. A location set before the
     * map loaded is drawn now.
     */
    override fun onMapReady(map4D: Map4D?) {
        this.map4D = map4D
        map4D?.uiSettings?.setAllGesturesEnabled(false)
        location?.let {
            updateMarkerPosition(it)
            updateMyLocationOnMap(it)
        }
    }

    /**
     * Removes only the first component with that type.
     */
    private fun removeAddressComponents(addressType: String) {
        val currentItem =
            addressComponents.firstOrNull { it.types?.contains(addressType) == true }
        if (currentItem != null) {
            addressComponents.remove(currentItem)
        }
    }

    /**
     * Choosing a level discards that level and every level below it and clears the lower fields.
     * It then shows the description and name joined by a space. Example: description Province and
     * name Alpha give Province Alpha, and a null description gives just Alpha. If setting the text
     * runs that field's change callback, the callback adds the level back as a new component, and
     * the lookup below stores the chosen code on it; otherwise the lookup finds nothing.
     */
    override fun onAddressInfoSelected(addressInfo: AddressInfo, level: AddressLevel) {
        when (level) {
            AddressLevel.PROVINCE -> {
                removeAddressComponents("admin_level_2")
                removeAddressComponents("admin_level_3")
                removeAddressComponents("admin_level_4")
                updateDistrictText("")
                updateSubDistrictText("")

                var provinceName = ""
                addressInfo.description?.also {
                    provinceName += "$it "
                }
                addressInfo.name?.also {
                    provinceName += it
                }
                provinceName.trim().also {
                    updateProvinceText(it)
                }
                addressComponents.firstOrNull { it.types?.contains("admin_level_2") == true }
                    ?.also {
                        it.code = addressInfo.code
                    }
            }
            AddressLevel.DISTRICT -> {
                removeAddressComponents("admin_level_3")
                removeAddressComponents("admin_level_4")
                updateSubDistrictText("")

                var districtName = ""
                addressInfo.description?.also {
                    districtName += "$it "
                }
                addressInfo.name?.also {
                    districtName += it
                }
                districtName.trim().also {
                    updateDistrictText(it)
                }
                addressComponents.firstOrNull { it.types?.contains("admin_level_3") == true }?.also {
                    it.code = addressInfo.code
                }
            }
            AddressLevel.SUBDISTRICT -> {
                removeAddressComponents("admin_level_4")

                var subDistrictName = ""
                addressInfo.description?.also {
                    subDistrictName += "$it "
                }
                addressInfo.name?.also {
                    subDistrictName += it
                }
                subDistrictName.trim().also {
                    updateSubDistrictText(it)
                }
                addressComponents.firstOrNull { it.types?.contains("admin_level_4") == true }
                    ?.also {
                        it.code = addressInfo.code
                    }
            }
            else -> {
            }
        }
    }
}
