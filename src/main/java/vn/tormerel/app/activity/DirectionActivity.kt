/*
 * Shows car, bike or foot routes between a start and a destination place on a Map4D map. The user
 * can pick places, switch mode or alternative route, and start turn-by-turn navigation. Places
 * come from launch extras, from a JSON deep link that is geocoded in coroutines, or from
 * SearchActivity results, and each change ends in repaintDirectionsOnMap or updateDirectionRoute,
 * which clear old polylines and call showDirectionsOnMap. That method asks MFDirectionService for
 * routes, and its callback draws each route through drawRoutes and drawStep, places start and end
 * markers and fits the camera. routesData, currentRoutesIndex, listLatLngToFitBound, the markers
 * and the polyline-to-index map are shared state that route switching, camera fitting and
 * navigation all read; the map must be ready before markers, polylines or camera moves take
 * effect.
 */
package vn.tormerel.app.activity

import android.animation.AnimatorSet
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import java.util.Locale
import java.util.Timer
import kotlin.concurrent.schedule
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import vn.tormerel.app.R
import vn.tormerel.app.adapter.StepDetailAdapter
import vn.tormerel.app.fragments.DirectionMoreBottomSheetDialogFragment
import vn.tormerel.app.fragments.OnMoreMenuItemListener
import vn.tormerel.app.models.AddressDetail
import vn.tormerel.app.models.DirectionDataModel
import vn.tormerel.app.models.GeoCodeInfo
import vn.tormerel.app.models.Location
import vn.tormerel.app.models.Place
import vn.tormerel.app.models.toLocationCoordinate
import vn.tormerel.app.models.toPlace
import vn.tormerel.app.services.PlaceService
import vn.tormerel.app.utils.AlertUtils
import vn.tormerel.app.utils.GPSLocation
import vn.tormerel.app.utils.LocationUtils
import vn.tormerel.app.utils.MapUtils
import vn.tormerel.app.utils.NetworkUtils
import vn.tormerel.app.utils.hide
import vn.tormerel.app.utils.show
import vn.tormerel.map.annotations.MFBitmapDescriptorFactory
import vn.tormerel.map.annotations.MFMarker
import vn.tormerel.map.annotations.MFMarkerOptions
import vn.tormerel.map.annotations.MFPolyline
import vn.tormerel.map.annotations.MFPolylineOptions
import vn.tormerel.map.camera.MFCameraPosition
import vn.tormerel.map.camera.MFCameraUpdateFactory
import vn.tormerel.map.core.MFCoordinateBounds
import vn.tormerel.map.core.MFMapView
import vn.tormerel.map.core.Map4D
import vn.tormerel.map.core.OnMapReadyCallback
import vn.tormerel.services.MFServiceCallback
import vn.tormerel.services.MFServiceTask
import vn.tormerel.services.MFServicesOptions
import vn.tormerel.services.MFTravelMode
import vn.tormerel.services.direction.MFDirectionOptions
import vn.tormerel.services.direction.MFDirectionService
import vn.tormerel.services.direction.MFRoute
import vn.tormerel.types.MFLocationCoordinate

class DirectionActivity : BaseActivity(), View.OnClickListener, OnMapReadyCallback, OnMoreMenuItemListener {
    /**
     * Mirrors the map's 3D state as reported by the mode-change listener in onMapReady; the mode
     * button toggles by asking the map for the opposite of this value.
     */
    private var is3DMode: Boolean = false
    /**
     * Becomes true once a deep link has been geocoded into both places; after that,
     * updateDirectionRoute also syncs the mode buttons and the navigation button to the linked
     * mode. Nothing in this class sets it back to false.
     */
    private var hasDataFromUri: Boolean = false
    /**
     * True while the GPS service is bound; it stops bindLocationService from binding twice and
     * lets onStop and onDestroy unbind only when a binding exists.
     */
    private var bound: Boolean = false
    var map4D: Map4D? = null
    /**
     * The direction request in flight, if any; showDirectionsOnMap aborts it before starting
     * another, and onDestroy aborts it on teardown.
     */
    private var task: MFServiceTask? = null
    /**
     * Set to CAR in onCreate before anything reads it; showDirectionsOnMap,
     * updateDirectionModeDuration and onShareButtonClick all read it, so it must be assigned
     * before any of them runs.
     */
    private lateinit var directionMode: MFTravelMode
    /**
     * Route weighting sent with each request; only a deep link changes it here, falling back to
     * FASTEST when the linked value is not recognised.
     */
    private var weighting: MFRoute.Weighting = MFRoute.Weighting.FASTEST
    private val viLanguage: String = "vi"
    private val enLanguage: String = "en"
    /**
     * Requested route language; a deep link forces viLanguage, and otherwise showDirectionsOnMap
     * still picks Vietnamese when the device locale's language is Vietnamese.
     */
    private var language: String = enLanguage
    /**
     * Last non-empty route list returned by the service. Route switching redraws from it without a
     * new request, and resetSearchView treats its presence as a reason to keep the search fields
     * unless forced.
     */
    private var routesData: Array<MFRoute>? = null
    private var startRoutesMarker: MFMarker? = null
    private var endRoutesMarker: MFMarker? = null
    /**
     * Only its icon is changed here, in addStartDestinationMarker; while it is null that step is
     * skipped.
     */
    var myLocationMarker: MFMarker? = null
    private var destinationMarker: MFMarker? = null
    /**
     * Index into routesData of the route drawn as selected and sent to NavigationActivity; index 0
     * is labelled the fastest route. Any change must be followed by drawRoutes, since only that
     * call restyles the polylines and updates the step list.
     */
    private var currentRoutesIndex: Int = 0
    /**
     * Scratch list holding the coordinates of the route drawStep is about to draw; drawRoutes
     * replaces it for each route in turn.
     */
    private var listStepsLatLng: ArrayList<MFLocationCoordinate> = ArrayList()
    /**
     * Copy of the selected route's coordinates, kept for both camera fits and for finding the
     * route's middle point when 3D mode is entered.
     */
    private var listLatLngToFitBound: ArrayList<MFLocationCoordinate> = ArrayList()
    /**
     * Every route polyline currently on the map, so removeAllRoutesPolyline can take them all off
     * before a redraw.
     */
    var listRoutesPolyline: ArrayList<MFPolyline> = ArrayList()
    /**
     * Maps a polyline id to the index of the route it draws, so a tap on any polyline selects that
     * route; replaced by an empty map on every removeAllRoutesPolyline.
     */
    private var mapIndexPolyline: MutableMap<Long, Int> = mutableMapOf()
    /**
     * Step list of the selected route, handed to the step-detail adapter at the end of drawRoutes.
     */
    private var listSteps: ArrayList<MFRoute.Step> = ArrayList()
    private var gpsLocationService: GPSLocation? = null
    var myLocation: Location? = null
    var destinationPlace: Place? = null
    var startPlace: Place? = null
    /**
     * Set when the user asks to centre on their location before permission or settings allow it,
     * so the next location received moves the camera once and clears the flag.
     */
    var needMoveToMyLocation: Boolean = false
    /**
     * Raised while a "your location" choice from search waits for permission or location settings;
     * cleared once the place has been applied.
     */
    var needRefreshRouteWhenChooseYourLocation: Boolean = false
    /**
     * Request code for SearchActivity; onActivityResult reads search results only when they carry
     * this code together with RESULT_OK.
     */
    private val requestActivityCode = 1
    /**
     * Cancelled in both onPause and onDestroy.
     */
    var animatorSet = AnimatorSet()
    /**
     * Second padding argument in both camera fits; the small-map fit also passes
     * paddingBottomForSmallMap in its last slot.
     */
    private val paddingTop: Int = 170
    private val paddingBottomForSmallMap: Int = 150
    /**
     * When non-null, a route request that succeeds tries to go straight to navigation once
     * location permission and settings are in place; each path that starts navigation or gives up
     * sets it back to null.
     */
    private var directionRouteIndex: Int? = null
    private val placeService = PlaceService()
    /**
     * Registered in onCreate and unregistered in onDestroy; it is built with a reference to this
     * activity.
     */
    private val directionBroadcastReceiver = DirectionBroadcastReceiver(this)

    /**
     * Links the bound GPS service to this activity; bound tracks the connection so onStop and
     * onDestroy unbind only once.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Bound to the GPS location service, start observing location updates
            val binder = service as GPSLocation.GPSLocationBinder
            // The cast requires the bound service to hand back a GPSLocation.GPSLocationBinder.
            gpsLocationService = binder.getService()
            gpsLocationService?.startObserverLocationUpdate()
            bound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Only the flag is cleared; gpsLocationService keeps its last reference, so
            // bindLocationService will bind again rather than reuse it.
            bound = false
        }
    }

    private val broadCastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Intents without a Location under locationKey are ignored; otherwise myLocation is
            // kept current and any camera move requested by the my-location button is carried out.
            val location = intent?.getParcelableExtra<Location>(locationKey) ?: return
            myLocation = location
            if (needMoveToMyLocation) {
                // Cleared before animating so that later updates do not keep pulling the camera
                // back to the user.
                needMoveToMyLocation = false
                map4D?.animateCamera(MFCameraUpdateFactory.newCoordinate(
                    MFLocationCoordinate(location.lat, location.lng)))
            }
        }
    }

    /**
     * Order matters: the mode is set before any route request can run, and extras are read into
     * the places before getMapAsync, because onMapReady centres on those places and then handles
     * any deep link.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.direction_activity)
        // A null distance renders the placeholder "(km)" until a route arrives.
        findViewById<TextView>(R.id.durationTextView)?.text = distanceSpannableString(null)

        // Init default travel mode
        val carModeButton = findViewById<Button>(R.id.carModeButton)
        // Car is the starting mode, so its button starts selected to match directionMode.
        carModeButton.isSelected = true
        this.directionMode = MFTravelMode.CAR
        // Register observer
        registerBroadCastReceiver()
        getDataAndEditView()

        findViewById<MFMapView>(R.id.mapDirect)?.getMapAsync(this)

        registerListener()

        // Recyclerview setup
        findViewById<RecyclerView>(R.id.stepDetailRecycleView)?.let { recyclerView ->
            val layoutManager = LinearLayoutManager(recyclerView.context)
            layoutManager.orientation = LinearLayoutManager.VERTICAL
            recyclerView.layoutManager = layoutManager
            // Starts with an empty step list; drawRoutes fills it through updateStepDetailAdapter.
            recyclerView.adapter = StepDetailAdapter(recyclerView.context, ArrayList())
        }

        // Anchoring at anchorSlideUpRatio yields the ANCHORED state that the panel listener
        // answers with fitCameraToSmallMap.
        findViewById<SlidingUpPanelLayout>(R.id.slideLayout)?.let { layout ->
            layout.anchorPoint = anchorSlideUpRatio
        }
    }

    private fun handleDeepLink(intent: Intent) {
        // Only intents carrying JSON under directionDataFromAppLinkKey start deep-link handling;
        // others pass through unchanged.
        intent.getStringExtra(directionDataFromAppLinkKey)?.let { jsonData ->
            handleDirectionFromDeepLink(jsonData)
        }
    }

    /**
     * Redraws from the current places: clears polylines, requests routes, and fits the camera to
     * whatever markers already exist; the request callback fits again once new markers are placed.
     * For deep-linked data it also selects the mode button matching directionMode, using the car
     * button for any other mode.
     */
    private fun updateDirectionRoute() {
        removeAllRoutesPolyline()
        showDirectionsOnMap()
        fitCameraToBigMap()

        if (hasDataFromUri) {
            val button = when(directionMode) {
                MFTravelMode.CAR -> findViewById<Button>(R.id.carModeButton)
                MFTravelMode.BIKE -> findViewById<Button>(R.id.bikeModeButton)
                MFTravelMode.FOOT -> findViewById<Button>(R.id.footModeButton)
                else -> findViewById<Button>(R.id.carModeButton)
            }
            updateBackgroundForDirectionModeButton(button)
            updateStartNavigationButtonVisibility()
        }
    }

    /**
     * With the flags set in newIntent, a launch while this activity is on top arrives here instead
     * of creating a new instance, so the deep link is handled again and the route redrawn.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            handleDeepLink(it)
            updateDirectionRoute()
        }
    }

    /**
     * Runs the geocode on the IO dispatcher inside lifecycleScope, so it is cancelled with the
     * activity; callers await the Deferred for a GeoCodeInfo or null.
     */
    private fun getGeoCode(location: MFLocationCoordinate): Deferred<GeoCodeInfo?> {
        return lifecycleScope.async(Dispatchers.IO) {
            placeService.getGeoCode(location)
        }
    }

    /**
     * Parses a DirectionDataModel from JSON and resolves the first and last entries of locs into
     * startPlace and destinationPlace; any middle entries are ignored. A missing start coordinate
     * means starting from the user's location. Any exception, during parsing or inside the
     * coroutine, ends handling with no UI change.
     */
    private fun handleDirectionFromDeepLink(directionData: String) {
        try {
            Log.e("Dev", "directionData:  $directionData")
            val directionDataModel = Gson().fromJson(directionData, DirectionDataModel::class.java)
            // A missing mode counts as car; a mode string MapUtils cannot map stops handling
            // before any state changes.
            val mode = directionDataModel.mode ?: "car"
            val listLocation = directionDataModel.locs
            // Fewer than two locations, including none, stops here with nothing changed.
            if (listLocation == null || listLocation.isEmpty() || listLocation.size < 2) {
                return
            }
            val startLocation = listLocation.first()
            val endLocation = listLocation.last()
            val directionMode: MFTravelMode? = MapUtils.getDirectionModeFromString(mode)
            if (directionMode == null) return
            // A weighting that is present but unrecognised becomes FASTEST; an absent one leaves
            // the current weighting.
            directionDataModel.weighting?.let {
                this.weighting = MapUtils.getWeightingDirection(it) ?: MFRoute.Weighting.FASTEST
            }

            // Deep-linked routes are requested in Vietnamese whatever the device locale.
            this.language = viLanguage
            this.directionMode = directionMode

            val startLocCoor = startLocation?.toLocationCoordinate()
            val destinationLocCoor = endLocation?.toLocationCoordinate()

            // With no start coordinate, the start becomes the user's location, trying the live fix
            // first and the stored last known location second. When a start coordinate exists,
            // startPlace is set to null here and filled by geocoding below.
            this.startPlace = if (startLocCoor == null) {
                var place = MapUtils.initPlaceFromLocation("", getString(R.string.myLocation), null, this.myLocation)
                if (place == null) {
                    place = MapUtils.initPlaceFromLocation("", getString(R.string.myLocation), null, readLastKnownLocation())
                }
                place
            } else null

            // Both geocode jobs are started before either is awaited, so start and destination are
            // looked up at the same time. A null geocode result falls back to a place built
            // directly from the linked coordinate.
            lifecycleScope.launch {
                try {
                    if (startLocCoor != null && destinationLocCoor != null) {
                        val startGeoCodeDeferred = getGeoCode(startLocCoor)
                        val destinationDeferred = getGeoCode(destinationLocCoor)
                        val startGeoCode = startGeoCodeDeferred.await()
                        val destinationGeoCode = destinationDeferred.await()
                        startPlace = startGeoCode?.toPlace() ?: MapUtils.initPlaceFromLocationCoordinate(startLocation)
                        destinationPlace = destinationGeoCode?.toPlace() ?: MapUtils.initPlaceFromLocationCoordinate(endLocation)
                    } else if (startLocCoor != null) {
                        val startGeoCodeDeferred = getGeoCode(startLocCoor)
                        val startGeoCode = startGeoCodeDeferred.await()
                        startPlace = startGeoCode?.toPlace() ?: MapUtils.initPlaceFromLocationCoordinate(startLocation)
                    } else if (destinationLocCoor != null) {
                        val destinationDeferred = getGeoCode(destinationLocCoor)
                        val destinationGeoCode = destinationDeferred.await()
                        destinationPlace = destinationGeoCode?.toPlace() ?: MapUtils.initPlaceFromLocationCoordinate(endLocation)
                    }

                    // Both places are needed for a route; if either is still missing, for example
                    // no start coordinate and no known user location, nothing on screen changes.
                    if (startPlace == null || destinationPlace == null) {
                        return@launch
                    }

                    // Change UI
                    findViewById<TextView>(R.id.startLocation).text = startPlace?.name
                    findViewById<TextView>(R.id.endLocation).text = destinationPlace?.name
                    // Set before updateDirectionRoute so that call also syncs the mode button to
                    // the linked mode.
                    this@DirectionActivity.hasDataFromUri = true
                    hideAllBottomSheetView()
                    showDirectionDetailBottomSheet(true)

                    // Draw route
                    updateDirectionRoute()
                } catch (e: Exception) { }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Keeps the map, wires polyline taps, 3D mode changes and camera moves, centres on the known
     * places, and only then handles a deep link, because drawing a route needs the map.
     */
    override fun onMapReady(map4D: Map4D?) {
        this.map4D = map4D

        map4D?.setOnPolylineClickListener(object : Map4D.OnPolylineClickListener {
            override fun onPolylineClick(polyline: MFPolyline?) {
                // A tap on a polyline missing from mapIndexPolyline falls back to route 0.
                currentRoutesIndex = this@DirectionActivity.mapIndexPolyline[polyline?.getId()] ?: 0
                changeRouteByUserInteract()
            }
        })

        map4D?.setOnMapModeChange(object : Map4D.OnMapModeChangeListener {
            override fun onMapModeChange(isMode3D: Boolean) {
                if (isMode3D) {
                    findViewById<Button>(R.id.modeButton)?.setText(R.string.mode2D)
                    // Entering 3D moves the camera to the middle point of the selected route.
                    moveToMidLatLngOfRoute()
                } else {
                    findViewById<Button>(R.id.modeButton)?.setText(R.string.mode3D)
                }
                is3DMode = isMode3D
            }
        })

        map4D?.setOnCameraMoveListener(object : Map4D.OnCameraMoveListener {
            override fun onCameraMove() {
                map4D?.let {
                    // Rotating the compass by minus the bearing counters the map's turn; for
                    // bearing 90 the icon is turned to -90.
                    val cameraPosition = it.cameraPosition
                    val bearing = cameraPosition.bearing
                    findViewById<ImageView>(R.id.directionCompassButton)?.rotation = -bearing.toFloat()
                }
            }
        })

        // The destination wins over the start when both are known; with neither, the map centre
        // passed in the launch intent is used.
        val moveLocation: Location? = destinationPlace?.location ?: startPlace?.location
        if (moveLocation != null) {
            map4D?.moveCamera(MFCameraUpdateFactory.newCoordinate(
                MFLocationCoordinate(moveLocation.lat, moveLocation.lng)))
        } else {
            initMapCenterWhenNoHaveStartAndDestinationPoint()
        }

        // Runs on every map-ready call even without a deep link, so a route built from launch
        // extras is drawn here as well.
        intent?.let {
            handleDeepLink(it)
            updateDirectionRoute()
        }
    }

    private fun initMapCenterWhenNoHaveStartAndDestinationPoint() {
        // Applies only when neither place is known and the launch intent carries a coordinate
        // under mapCenterKey.
        if (startPlace == null && destinationPlace == null) {
            val mapCenter: MFLocationCoordinate? = intent.getParcelableExtra(mapCenterKey)
            if (mapCenter != null) {
                map4D?.moveCamera(MFCameraUpdateFactory.newCoordinate(mapCenter))
            }
        }
    }

    /**
     * Picks the middle of listLatLngToFitBound, taking the lower middle for even counts: 5 points
     * give index 2, 4 points give 4 / 2 - 1 = 1, and 1 point gives 0. An empty list leaves the
     * camera alone.
     */
    private fun moveToMidLatLngOfRoute() {
        val numRoutePoints = listLatLngToFitBound.size
        if (numRoutePoints <= 0) return
        var midIndex = numRoutePoints / 2
        if (numRoutePoints % 2 == 0) {
            midIndex--
        }
        val midLatLngOfRoute = listLatLngToFitBound[midIndex]
        map4D?.animateCamera(MFCameraUpdateFactory.newCoordinate(midLatLngOfRoute))
    }

    /**
     * Measures, with MFLocationCoordinate.distance, from startPlace to the user, using the live
     * fix or else the stored last known location. Double.MAX_VALUE stands for unknown, so the 50.0
     * checks in isYourLocation and updateStartNavigationButtonVisibility fail when either point is
     * missing.
     */
    private fun distanceFromStartPlaceToMyLocation(): Double {
        startPlace?.location?.let {
            val startPlaceCoordinate = MFLocationCoordinate(it.lat, it.lng)
            val userLocation: Location = this.myLocation ?: readLastKnownLocation() ?: return Double.MAX_VALUE
            val myLocationCoordinate = MFLocationCoordinate(userLocation.lat, userLocation.lng)
            return myLocationCoordinate.distance(startPlaceCoordinate)
        }
        return Double.MAX_VALUE
    }

    /**
     * Reads the JSON written by saveLastKnowLocation; the preference file name and key must match
     * that method exactly.
     */
    private fun readLastKnownLocation(): Location? {
        val gson = Gson()
        val sharedPreferences = getSharedPreferences("lastKnownLocationPrefes", Context.MODE_PRIVATE)
        val json = sharedPreferences?.getString("lastKnownLocationKey", "")
        return gson.fromJson(json, Location::class.java)
    }

    private fun updateStepDetailAdapter(steps: ArrayList<MFRoute.Step>) {
        // The cast requires the step list's adapter to be the StepDetailAdapter set up in
        // onCreate.
        val adapter = findViewById<RecyclerView>(R.id.stepDetailRecycleView).adapter
        (adapter as StepDetailAdapter).update(steps)
    }


    /**
     * Removes the three route markers but not myLocationMarker; the references are kept and
     * overwritten when new markers are added.
     */
    private fun clearMarkers() {
        startRoutesMarker?.remove()
        endRoutesMarker?.remove()
        destinationMarker?.remove()
    }

    /**
     * Needs both places with locations, and otherwise returns before showing progress or touching
     * markers. It shows the progress views, places the destination marker at zIndex 50 and asks
     * MFDirectionService for routes with the current mode, language and weighting. Route drawing,
     * start and end markers and the step list all happen in the callback.
     */
    private fun showDirectionsOnMap() {
        if (startPlace == null || destinationPlace == null) return
        val startPlaceCoordinate = startPlace?.location ?: return
        val destinationCoordinate = destinationPlace?.location ?: return

        findViewById<ProgressBar>(R.id.retryProgressBar)?.show()
        showProgressBarView(true)
        findViewById<ConstraintLayout>(R.id.directionMoreButton)?.show()
        clearMarkers()
        destinationMarker = addMarker(
            R.drawable.ic_marker_red_44dp,
            MFLocationCoordinate(destinationCoordinate.lat, destinationCoordinate.lng),
            zIndex = 50f)

        // Call direction service
        val servicesOptions: MFServicesOptions = MFServicesOptions.Builder(this).build()
        val service = MFDirectionService(servicesOptions)

        // Vietnamese is used when a deep link set it or the device locale's language is
        // Vietnamese; English otherwise.
        var language = enLanguage
        if (this.language == viLanguage) {
            language = viLanguage
        } else {
            val locale = Locale.getDefault()
            if (locale.language == viLanguage) {
                language = viLanguage
            }
        }
        val options = MFDirectionOptions.Builder()
            .origin(MFLocationCoordinate(startPlaceCoordinate.lat, startPlaceCoordinate.lng))
            .destination(MFLocationCoordinate(destinationCoordinate.lat, destinationCoordinate.lng))
            .mode(directionMode)
            .language(language)
            .weighting(weighting)
                .build()
        // Only one request is kept: an earlier one still held in task is aborted before the new
        // one replaces it.
        task?.abort()
        task = service.calculate(options, object : MFServiceCallback<Array<MFRoute>> {
            override fun onSuccess(data: Array<MFRoute>?) {
                // An empty or null result keeps the previous routesData but still opens the panel
                // and hides the progress and error views below.
                if (data != null && data.isNotEmpty()) {
                    routesData = data
                    routesData?.let {
                        drawRoutes(it)
                        addStartDestinationMarker(it)
                        this@DirectionActivity.fitCameraToBigMap(true)
                    }
                    // A pending directionRouteIndex turns a successful route into an immediate
                    // navigation start, provided permission and location settings allow it; a
                    // permission request resumes in onRequestPermissionsResult. In that case the
                    // early return also skips the panel and progress updates that follow.
                    directionRouteIndex?.let {
                        if (!LocationUtils.isLocationPermissionEnable(this@DirectionActivity)) {
                            LocationUtils.requestLocationPermission(this@DirectionActivity)
                            return
                        } else if (!LocationUtils.isLocationServiceEnabled(this@DirectionActivity)) {
                            LocationUtils.requestTurnOnLocationSettings(this@DirectionActivity)
                        } else {
                            startNavigationByDeepLink()
                        }
                    }
                }
                showSlidingPanel(true)
                showProgressBarView(false)
                findViewById<Group>(R.id.directionGetRouteErrorGroup)?.hide()
                findViewById<ProgressBar>(R.id.retryProgressBar)?.hide()
            }

            // Failure hides the panel and shows the retry group; the network alert appears only
            // when the device reports no connection.
            override fun onError(code: String, message: String) {
                showProgressBarView(false)
                findViewById<Group>(R.id.directionGetRouteErrorGroup)?.show()
                findViewById<ProgressBar>(R.id.retryProgressBar)?.hide()
                showSlidingPanel(false)
                if (!NetworkUtils.getInstance(applicationContext).isConnected())
                    AlertUtils.showOkDialogAlert(this@DirectionActivity, R.string.alert_notice, R.string.networkAlert)
            }
        })
    }

    private fun showProgressBarView(isShow: Boolean) {
        if (isShow) {
            findViewById<ProgressBar>(R.id.progressBarView)?.visibility = View.VISIBLE
        } else {
            findViewById<ProgressBar>(R.id.progressBarView).visibility = View.GONE
        }
    }

    /**
     * Start and end markers come from the snapped coordinates of the first route only, whichever
     * route is selected; a route without snapped coordinates adds no markers. Both are centred on
     * their point with a 0.5 anchor.
     */
    private fun addStartDestinationMarker(routesData: Array<MFRoute>) {
        if (routesData.isEmpty()) return
        val snappedCoordinates: Array<MFLocationCoordinate>? = routesData[0].snappedCoordinates

        if (snappedCoordinates != null && snappedCoordinates.isNotEmpty()) {
            val coordinateCount = snappedCoordinates.size

            val startLatLng = snappedCoordinates[0]
            // If the user's own marker exists, it switches to the direction icon.
            myLocationMarker?.setIcon(MFBitmapDescriptorFactory.fromResource(R.drawable.ic_direction_my_position_44dp))
            startRoutesMarker = addMarker(R.drawable.ic_start_marker,
                MFLocationCoordinate(startLatLng.latitude, startLatLng.longitude),
                anchorU = 0.5f, anchorV = 0.5f
            )

            val endLatLng = snappedCoordinates[coordinateCount - 1]
            endRoutesMarker = addMarker(R.drawable.ic_destination_location,
                MFLocationCoordinate(endLatLng.latitude, endLatLng.longitude),
                anchorU = 0.5f, anchorV = 0.5f
            )
        }
    }

    /**
     * Colours and bolds the whole text; a null duration gives an empty builder, so the appended
     * distance stands alone.
     */
    private fun durationSpannableString(duration: String?): SpannableStringBuilder {
        val datetime = SpannableStringBuilder(duration ?: "")
        datetime.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(
                    this,
                    R.color.language_select_text_color
                )
            ), 0, datetime.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        datetime.setSpan(StyleSpan(Typeface.BOLD), 0, datetime.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        return datetime
    }

    /**
     * Builds "(distance)" with bold brackets in one colour and the distance, not bold, in the hint
     * colour; a null distance shows "km" in place of a number. MapUtils.formatDistance formats the
     * number.
     */
    private fun distanceSpannableString(distance: Double?): SpannableStringBuilder {
        val leftPart = SpannableStringBuilder("(")
        leftPart.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(
                    this,
                    R.color.language_select_text_color
                )
            ), 0, leftPart.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        leftPart.setSpan(StyleSpan(Typeface.BOLD), 0, leftPart.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            val distanceString = distance?.let { MapUtils.formatDistance(it) } ?: "km"
        val middlePart = SpannableStringBuilder(distanceString)
        middlePart.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(
                    this,
                    R.color.new_group_text_hint_color
                )
            ), 0, middlePart.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val rightPart = SpannableStringBuilder(")")
        rightPart.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(
                    this,
                    R.color.language_select_text_color
                )
            ), 0, rightPart.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        rightPart.setSpan(StyleSpan(Typeface.BOLD), 0, rightPart.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val result = SpannableStringBuilder()
        result.append(leftPart).append(middlePart).append(rightPart)

        return result
    }

    /**
     * Redraws every route: the one at currentRoutesIndex sets the duration on its mode button, the
     * duration label, the step list and the fit points, and is drawn highlighted, while the others
     * are drawn muted. The next-route button shows only for more than one route. Callers remove
     * old polylines first, since this only adds.
     */
    private fun drawRoutes(routesData: Array<MFRoute>?) {
        if (routesData == null || routesData.isEmpty()) return
        listSteps.clear()

        // Update visibility of nextRouteButton
        val routesLength = routesData.size
        if (routesLength > 1) {
            findViewById<Button>(R.id.nextRouteButton).visibility = View.VISIBLE
        } else {
            findViewById<Button>(R.id.nextRouteButton).visibility = View.GONE
        }

        // Repaint on map
        for (i in 0 until routesLength) {
            val route = routesData[i]

            if (i == currentRoutesIndex) {
                // A route without a duration shows as 0 minutes.
                updateDirectionModeDuration(route.duration?.value ?: 0.0)
                listSteps = MapUtils.getListStepFromRoute(route)
            }

            // Clearing the old list before the reassignment cannot empty listLatLngToFitBound,
            // because that list received its own copy through addAll.
            listStepsLatLng.clear()
            listStepsLatLng = MapUtils.getListLocationCoordinate(route)
            if (i != currentRoutesIndex) {
                drawStep(false, i)
            } else {
                listLatLngToFitBound.clear()
                listLatLngToFitBound.addAll(listStepsLatLng)

                val duration = SpannableStringBuilder()
                duration.append(durationSpannableString(route.duration?.text))
                duration.append(distanceSpannableString(route.distance?.value))
                findViewById<TextView>(R.id.durationTextView)?.text = duration

                drawStep(true, i)
            }
        }

        // Update recyclerview
        updateStepDetailAdapter(listSteps)
    }

    /**
     * The input is in seconds, and durationsInMinute holds minutes. For example, 1800 s gives 30,
     * shown as "30" plus the minute string. 5400 s gives 90 minutes, which is 1.5 hours; "%.0f"
     * rounds half up, so it shows "2" plus the hour string. The < 60 test runs before rounding, so
     * 3570 s (59.5 minutes) shows "60" minutes.
     */
    private fun updateDirectionModeDuration(durations: Double) {
        val durationsInMinute = durations / 60
        val durationsString: String = if (durationsInMinute < 60) {
            String.format("%.0f", durationsInMinute) + " " + resources.getString(R.string.minString)
        } else {
            String.format("%.0f", durationsInMinute / 60) + " " + resources.getString(R.string.hourString)
        }
        when (directionMode) {
            MFTravelMode.CAR -> {
                findViewById<Button>(R.id.carModeButton).text = durationsString
            }
            MFTravelMode.BIKE -> {
                findViewById<Button>(R.id.bikeModeButton).text = durationsString
            }
            MFTravelMode.FOOT -> {
                findViewById<Button>(R.id.footModeButton).text = durationsString
            }
            else -> {}
        }
    }

    /**
     * Turns listStepsLatLng into one polyline and records it in listRoutesPolyline and in
     * mapIndexPolyline under routeIndex so taps can select it. The selected route gets its own
     * colour and zIndex 0, the others a muted colour. An empty point list draws nothing, leaving
     * that route without a tappable line.
     */
    private fun drawStep(isFastest: Boolean, routeIndex: Int) {

        if (listStepsLatLng.size > 0) {
            val polylineOptions = MFPolylineOptions()
            val stepCount: Int = listStepsLatLng.size
            for (i in 0 until stepCount) {
                polylineOptions.add(listStepsLatLng[i])
            }

            if (isFastest) {
                val polyline = map4D?.addPolyline(
                    polylineOptions
                        .width(5F)
                        .color("#0000FF")
                        .zIndex(0f)
                )
                listRoutesPolyline.add(polyline!!)
                mapIndexPolyline[polyline.id] = routeIndex
            } else {
                val polyline = map4D?.addPolyline(polylineOptions.width(5F).color("#B0BEC5"))
                listRoutesPolyline.add(polyline!!)
                mapIndexPolyline[polyline.id] = routeIndex
            }
        }
    }

    /**
     * Entry point for any change to places or mode: optionally resets the three mode buttons to
     * the estimate text, clears polylines, refreshes the field icons, requests new routes and
     * flies the camera to the current markers. Retry and mode switches pass false so the buttons
     * keep their last durations.
     */
    fun repaintDirectionsOnMap(updateDurationOnView: Boolean = true) {
        if (updateDurationOnView){
            findViewById<Button>(R.id.carModeButton).setText(R.string.estimateString)
            findViewById<Button>(R.id.bikeModeButton).setText(R.string.estimateString)
            findViewById<Button>(R.id.footModeButton).setText(R.string.estimateString)
        }
        removeAllRoutesPolyline()
        updateStartAndDestinationIcon()
        showDirectionsOnMap()
        fitCameraToBigMap(true)
    }

    /**
     * Chooses icons from the field texts, not from the places: the field reading the my-location
     * string gets the my-location icon. The start field is checked first, so if both read it only
     * the start gets that icon.
     */
    private fun updateStartAndDestinationIcon() {
        if (findViewById<TextView>(R.id.startLocation)?.text.toString().equals(getString(R.string.myLocation))) {
            // Use MyLocation icon for start
            findViewById<ImageView>(R.id.startIcon)?.setImageResource(R.drawable.ic_direction_my_location)
            // Use destination icon for destination
            findViewById<ImageView>(R.id.destinationIcon)?.setImageResource(R.drawable.ic_direction_destination)
        } else if (findViewById<TextView>(R.id.endLocation)?.text.toString().equals(getString(R.string.myLocation))) {
            // Use MyLocation icon for destination
            findViewById<ImageView>(R.id.destinationIcon)?.setImageResource(R.drawable.ic_direction_my_location)
            // Use Start point Icon for start
            findViewById<ImageView>(R.id.startIcon).setImageResource(R.drawable.ic_direction_start_point)
        } else {
            // Use start point icon for start
            findViewById<ImageView>(R.id.startIcon)?.setImageResource(R.drawable.ic_direction_start_point)

            // Use destination icon for destination
            findViewById<ImageView>(R.id.destinationIcon)?.setImageResource(R.drawable.ic_direction_destination)
        }
    }

    /**
     * Old ids are dropped together with their polylines, so the map only holds ids of routes that
     * are drawn.
     */
    private fun removeAllRoutesPolyline() {
        listRoutesPolyline.forEach{ polyline: MFPolyline -> polyline.remove() }
        listRoutesPolyline.clear()
        mapIndexPolyline = mutableMapOf()
    }

    /**
     * Wraps the drawable in an ImageView used as the marker icon. The anchor is set only when both
     * anchorU and anchorV are given; otherwise the map's default applies. Returns null while the
     * map is not ready, so callers must allow for a missing marker.
     */
    fun addMarker(
        resourceId: Int,
        latLng: MFLocationCoordinate,
        anchorU: Float? = null, anchorV: Float? = null,
        zIndex: Float = 0.0f): MFMarker? {
        val markerView = ImageView(this)
        markerView.setImageResource(resourceId)

        val options = MFMarkerOptions()

        if (anchorV != null && anchorU != null) {
            options.position(latLng).iconView(markerView).zIndex(zIndex).anchor(anchorU, anchorV)
        } else {
            options.position(latLng).iconView(markerView).zIndex(zIndex)
        }

        return map4D?.addMarker(options)
    }

    /**
     * Fits the camera to both route markers plus every point of the selected route, passing
     * paddingTop as the second padding argument and padding in the other three. Without both
     * markers it does nothing and returns null. A fit below zoom 18 leaves 3D mode, and flyCamera
     * picks an animated move over an instant one.
     */
    private fun fitCameraToBigMap(flyCamera: Boolean = false, padding: Int = 10): MFCameraPosition? {
        val startMarker = startRoutesMarker
        val endMarker = endRoutesMarker

        var cameraPosition: MFCameraPosition? = null

        if (startMarker != null && endMarker != null) {
            val latLngBoundsBuilder = MFCoordinateBounds.Builder()
            latLngBoundsBuilder.include(startMarker.position)
            latLngBoundsBuilder.include(endMarker.position)
            for (i in 0 until listLatLngToFitBound.size) {
                latLngBoundsBuilder.include(listLatLngToFitBound[i]  )
            }

            cameraPosition = map4D?.getCameraPositionForBounds(latLngBoundsBuilder.build(), padding, paddingTop, padding, padding)
            // A null camera position or zoom throws NullPointerException; both markers only exist
            // after addMarker returned them from a ready map, which keeps map4D set on this path.
            cameraPosition?.zoom?.let {
                if (it < 18f) {
                    map4D?.enable3DMode(false)
                }
            } ?: throw NullPointerException()

            if (flyCamera)
                map4D?.animateCamera(MFCameraUpdateFactory.newCameraPosition(cameraPosition))
            else
                map4D?.moveCamera(MFCameraUpdateFactory.newCameraPosition(cameraPosition))
        }

        return cameraPosition
    }

    /**
     * Selects route 0 and restores its label; callers follow it with a repaint so the drawing
     * matches.
     */
    fun resetToFastestRoute() {
        currentRoutesIndex = 0
        findViewById<TextView>(R.id.fastedRouteTextView).setText(R.string.fastestRoute)
    }

    /**
     * Only one bottom sheet is handled here, so hiding all of them means hiding the direction
     * detail sheet.
     */
    fun hideAllBottomSheetView() {
        showDirectionDetailBottomSheet(false)
    }

    fun showDirectionDetailBottomSheet(visible: Boolean) {
        if (visible) {
            findViewById<View>(R.id.directionDetailBottomSheet)?.visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.directionDetailBottomSheet)?.visibility = View.GONE
        }
    }

    /**
     * Listens for the location action string below on directionBroadcastReceiver; onDestroy
     * unregisters the same receiver.
     */
    private fun registerBroadCastReceiver() {
        // Register observer
        val filter = IntentFilter()
        filter.addAction("BROAD_CAST_LOCATION_SEND_MY_LOCATION")
        registerReceiver(directionBroadcastReceiver, filter)
    }

    /**
     * Reads launch extras: startPointKey puts the my-location text in the start field,
     * myLocationKey supplies both myLocation and a start place built from it, and
     * destinationPointKey supplies the destination and its name. Unless both places end up set,
     * the route panel is hidden.
     */
    private fun getDataAndEditView() {
        val extraBundle = intent.extras
        if (extraBundle != null) {
            val isSelectLocation = extraBundle.getBoolean(startPointKey)
            if (isSelectLocation) {
                findViewById<TextView>(R.id.startLocation)?.setText(R.string.myLocation)
            }

            myLocation = extraBundle.getParcelable<Location>(myLocationKey)
            myLocation?.let {
                val title = resources.getString(R.string.myLocation)
                startPlace = MapUtils.initPlaceFromLocation(myLocationKey, title, null, myLocation)
            }

            destinationPlace = extraBundle.getParcelable<Place>(destinationPointKey)
            destinationPlace?.let {
                val name = it.name
                if (name != null) {
                    findViewById<TextView>(R.id.endLocation)?.text = name
                }
            }

            if (startPlace == null || destinationPlace == null) {
                showSlidingPanel(false)
            }
        }
    }

    /**
     * Every tappable control routes to onClick through this activity.
     */
    private fun registerListener() {
        findViewById<ImageView>(R.id.myLocationButton)?.setOnClickListener(this)
        findViewById<Button>(R.id.modeButton)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.backButton)?.setOnClickListener(this)
        findViewById<TextView>(R.id.startLocation)?.setOnClickListener(this)
        findViewById<TextView>(R.id.endLocation)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.swapDirection)?.setOnClickListener(this)
        findViewById<Button>(R.id.carModeButton)?.setOnClickListener(this)
        findViewById<Button>(R.id.bikeModeButton)?.setOnClickListener(this)
        findViewById<Button>(R.id.footModeButton)?.setOnClickListener(this)
        findViewById<LinearLayout>(R.id.stepDetailButton)?.setOnClickListener(this)
        findViewById<Button>(R.id.nextRouteButton)?.setOnClickListener(this)
        findViewById<LinearLayout>(R.id.startNavigation)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.directionMoreButton)?.setOnClickListener(this)
        findViewById<ImageView>(R.id.directionCompassButton)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.directionRetry)?.setOnClickListener(this)

        // ANCHORED fits the route to the map area above the panel; COLLAPSED fits it to the whole
        // map and sets the step button to its list form; any other state reached from COLLAPSED
        // switches the button to its map form.
        findViewById<SlidingUpPanelLayout>(R.id.slideLayout).addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {
            override fun onPanelSlide(panel: View?, slideOffset: Float) {
            }

            override fun onPanelStateChanged(
                panel: View?,
                previousState: SlidingUpPanelLayout.PanelState,
                newState: SlidingUpPanelLayout.PanelState
            ) {
                if (newState == SlidingUpPanelLayout.PanelState.ANCHORED) {
                    fitCameraToSmallMap()
                } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    fitCameraToBigMap(true)
                    findViewById<TextView>(R.id.stepDetailText).setText(R.string.stepDetailButtonCollapse)
                    findViewById<ImageView>(R.id.stepDetailImage).setImageResource(R.drawable.ic_direction_list_24dp)
                } else {
                    if (previousState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                        findViewById<TextView>(R.id.stepDetailText).setText(R.string.stepDetailButtonExpanded)
                        findViewById<ImageView>(R.id.stepDetailImage).setImageResource(R.drawable.ic_direction_map_24dp)
                    }
                }
            }

        })
    }

    /**
     * Like fitCameraToBigMap but with paddingBottomForSmallMap in the last padding slot and always
     * animated. It needs both route markers and does nothing otherwise; a null camera position or
     * zoom throws.
     */
    private fun fitCameraToSmallMap() {
        val displayMetrics = resources.displayMetrics
        val density = displayMetrics.density
        val latLngBoundsBuilder = MFCoordinateBounds.Builder()
        startRoutesMarker?.let { startMarker ->
            latLngBoundsBuilder.include(startMarker.position)
            endRoutesMarker?.let {
                latLngBoundsBuilder.include(it.position)
                for (i in 0 until listLatLngToFitBound.size) {
                    latLngBoundsBuilder.include(listLatLngToFitBound[i])
                }

                var cameraPosition =
                    map4D?.getCameraPositionForBounds(latLngBoundsBuilder.build(), 10, paddingTop, 10, paddingBottomForSmallMap)
                cameraPosition?.zoom?.let{
                    if (it < 18f) {
                        map4D?.enable3DMode(false)
                    }
                } ?: throw NullPointerException()
                map4D?.animateCamera(MFCameraUpdateFactory.newCameraPosition(cameraPosition))
            }
        }
    }

    /**
     * Back first collapses an expanded or anchored panel; only from any other state does it leave
     * with RESULT_CANCELED.
     */
    override fun onBackPressed() {
        val layout = findViewById<SlidingUpPanelLayout>(R.id.slideLayout)
        if (layout != null && (layout.panelState == SlidingUpPanelLayout.PanelState.EXPANDED || layout.panelState == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            layout.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
        } else {
            shutdown(Activity.RESULT_CANCELED, Intent())
            finish()
        }
    }

    private fun shutdown(resultCode: Int, intent: Intent?) {
        setResult(resultCode, intent)
        finish()
    }

    /**
     * Unless forced, keeps the fields once routes exist. Otherwise it blanks whichever field shows
     * the my-location text, checking start first; the refusal paths of the location flow call it
     * forced.
     */
    private fun resetSearchView(forceResetView: Boolean = false) {
        if (routesData != null && !forceResetView) {
            return
        }
        if (findViewById<TextView>(R.id.startLocation)?.text.toString().equals(getString(R.string.myLocation))) {
            // Reset start point
            findViewById<TextView>(R.id.startLocation)?.text = ""
        } else if (findViewById<TextView>(R.id.endLocation)?.text.toString().equals(getString(R.string.myLocation))) {
            // Reset destination point
            findViewById<TextView>(R.id.endLocation)?.text = ""
        }
    }

    /**
     * Binds when not bound; when already bound it restarts location updates on the existing
     * service.
     */
    private fun bindLocationService() {
        if (!bound) {
            LocationUtils.bindLocationService(this, serviceConnection)
        } else {
            gpsLocationService?.startObserverLocationUpdate()
        }
    }

    /**
     * Handles only request code 19. With permission granted it asks for location settings or binds
     * the service, and retries a pending deep-link navigation if settings are on. When denied for
     * good it offers app settings, and when denied with rationale it shows a toast; each refusal
     * path blanks the my-location field and drops directionRouteIndex.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 19) {
            if (LocationUtils.isLocationPermissionEnable(this)) {
                if (!LocationUtils.isLocationServiceEnabled(this)) {
                    LocationUtils.requestTurnOnLocationSettings(this) {
                        resetSearchView(true)
                        directionRouteIndex = null
                    }
                } else {
                    bindLocationService()
                }
                // This also runs right after the settings request above, so it proceeds only when
                // location is already enabled at this moment.
                directionRouteIndex?.let {
                    if (LocationUtils.isLocationServiceEnabled(this)) {
                        startNavigationByDeepLink()
                    }
                }
            } else {
                if (!LocationUtils.isLocationPermissionRationale(this)) {
                    // denied by never ask again
                    LocationUtils.showOpenAppSettingsDialog(this) {
                        resetSearchView(true)
                        directionRouteIndex = null
                    }
                } else {
                    resetSearchView(true)
                    directionRouteIndex = null
                    Toast.makeText(this, R.string.locationPermissionNotify, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Codes 2 and 20 both end in binding and a pending deep-link navigation once location is
     * enabled; code 20 checks permission first. Results from SearchActivity, marked by
     * requestActivityCode and RESULT_OK, set a place and redraw.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2) {
            if (!LocationUtils.isLocationServiceEnabled(this)) {
                LocationUtils.requestTurnOnLocationSettings(this) {
                    resetSearchView(true)
                    directionRouteIndex = null
                }
            } else {
                bindLocationService()
                startNavigationByDeepLink()
            }
        } else if (requestCode == 20) {
            if (!LocationUtils.isLocationPermissionEnable(this)) {
                LocationUtils.showOpenAppSettingsDialog(this) {
                    resetSearchView(true)
                }
            } else {
                if (!LocationUtils.isLocationServiceEnabled(this)) {
                    LocationUtils.requestTurnOnLocationSettings(this)
                } else {
                    bindLocationService()
                    startNavigationByDeepLink()
                }
            }
        } else if (requestCode == requestActivityCode && resultCode == Activity.RESULT_OK ) {
            // The result must carry a SearchAction under "searchAction"; addressDetail, place,
            // location and chooseYourLocation are optional.
            val searchAction = data!!.getSerializableExtra("searchAction") as SearchAction
            val addressDetail = data.getParcelableExtra<AddressDetail?>("addressDetail")
            val isChooseYourLocation = data.getBooleanExtra("chooseYourLocation", false)
            // A "your location" choice fills the field text first, then waits for permission or
            // settings if needed; only when both are available does it build the place from
            // myLocation and redraw. This path returns before the address and place handling
            // below.
            if (isChooseYourLocation) {
                needRefreshRouteWhenChooseYourLocation = true
                when (searchAction) {
                    SearchAction.GetStartLocationWithYourLocation -> {
                        findViewById<TextView>(R.id.startLocation).setText(R.string.myLocation)
                    }
                    SearchAction.GetEndLocationWithYourLocation -> {
                        findViewById<TextView>(R.id.endLocation).setText(R.string.myLocation)
                    }
                    else -> {}
                }
                if (!LocationUtils.isLocationPermissionEnable(this)) {
                    LocationUtils.requestLocationPermission(this)
                } else if (!LocationUtils.isLocationServiceEnabled(this)) {
                    LocationUtils.requestTurnOnLocationSettings(this) {
                        resetSearchView(true)
                    }
                } else {
                    when (searchAction) {
                        SearchAction.GetStartLocationWithYourLocation -> {
                            startPlace = MapUtils.initPlaceFromLocation(myLocationKey, getString(R.string.myLocation), null, this.myLocation)
                            resetToFastestRoute()
                            repaintDirectionsOnMap()
                        }
                        SearchAction.GetEndLocationWithYourLocation -> {
                            destinationPlace = MapUtils.initPlaceFromLocation(myLocationKey, getString(R.string.myLocation), null, this.myLocation)
                            resetToFastestRoute()
                            repaintDirectionsOnMap()
                        }
                        else -> {}
                    }
                    if (this.startPlace != null && this.destinationPlace != null) {
                        hideAllBottomSheetView()
                        showDirectionDetailBottomSheet(true)
                    }
                    needRefreshRouteWhenChooseYourLocation = false
                }
                return
            }

            // An address result becomes a place, preferring the separate location extra over the
            // address's own location; otherwise a ready-made Place is used. Either way the start
            // marker may move and the matching field and place are updated.
            if (addressDetail != null) {
                val locationData = data.getParcelableExtra<Location?>("location")
                val address = MapUtils.initPlaceFromLocation(chooseLocationPlaceId, addressDetail.name ?: "", addressDetail.address, locationData ?: addressDetail.location)
                address?.let {
                    setStartRoutesMarker(it)
                    updatePlaceAfterChooseLocation(it.name ?: "",  it, searchAction)
                }
            } else {
                val placeData = data.getParcelableExtra<Place?>("place")
                placeData?.let {
                    val locationName = it.name ?: ""
                    setStartRoutesMarker(it)
                    updatePlaceAfterChooseLocation(locationName, it, searchAction)
                }
            }

            if (this.startPlace != null && this.destinationPlace != null) {
                hideAllBottomSheetView()
                showDirectionDetailBottomSheet(true)
            }
        }
    }

    /**
     * Acts only while the destination field is empty and the place has a location: it creates or
     * moves the start marker and animates the camera there. Once routes arrive,
     * addStartDestinationMarker places its own start marker.
     */
    private fun setStartRoutesMarker(place: Place) {
        if (place.location == null) return
        if (findViewById<TextView>(R.id.endLocation).text.isEmpty()) {
            if (startRoutesMarker == null) {
                startRoutesMarker = addMarker(R.drawable.ic_start_marker,
                    MFLocationCoordinate(place.location!!.lat, place.location!!.lng),
                    anchorU = 0.5f, anchorV = 0.5f)
            } else {
                startRoutesMarker?.position = MFLocationCoordinate(place.location!!.lat, place.location!!.lng)
            }
            map4D?.animateCamera(MFCameraUpdateFactory.newCoordinate(
                MFLocationCoordinate(place.location!!.lat, place.location!!.lng)
            ))
        }
    }

    /**
     * Showing makes the button panel visible, refreshes the navigation button and, after
     * TIME_DELAY_SLIDING_UP milliseconds, collapses the slide panel on the UI thread. Hiding
     * removes the button panel and hides the slide panel at once.
     */
    private fun showSlidingPanel(show: Boolean) {
        if (show) {
            findViewById<LinearLayout>(R.id.buttonPanel).visibility = View.VISIBLE
            updateStartNavigationButtonVisibility()
            // Each timer ends its thread once its one task has run.
            Timer().let { timer -> timer.schedule(TIME_DELAY_SLIDING_UP) {
                runOnUiThread {
                    findViewById<SlidingUpPanelLayout>(R.id.slideLayout)?.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
                }
                timer.cancel()
            } }
        } else {
            findViewById<LinearLayout>(R.id.buttonPanel).visibility = View.GONE
            findViewById<SlidingUpPanelLayout>(R.id.slideLayout).panelState = SlidingUpPanelLayout.PanelState.HIDDEN
        }
    }

    /**
     * Starts navigation only for a pending directionRouteIndex and only when the start is the
     * user's location; clearing the index afterwards makes this happen at most once.
     */
    private fun startNavigationByDeepLink() {
        if (isYourLocation()) {
            directionRouteIndex?.let {
                startNavigation()
                directionRouteIndex = null
            }
        }
    }

    /**
     * The start counts as the user's location when its field reads the my-location string or it
     * lies within 50.0, as measured by MFLocationCoordinate.distance, of the user's position.
     */
    private fun isYourLocation(): Boolean {
        return equals(findViewById<TextView>(R.id.startLocation)?.text.toString(), R.string.myLocation)
                || distanceFromStartPlaceToMyLocation() <= 50.0
    }

    /**
     * Same test as isYourLocation: the navigation button shows only when the route starts at the
     * user.
     */
    private fun updateStartNavigationButtonVisibility() {
        if (equals(findViewById<TextView>(R.id.startLocation)?.text.toString(), R.string.myLocation)
            || distanceFromStartPlaceToMyLocation() <= 50.0) {
            showStartNavigationButton(true)
        } else {
            showStartNavigationButton(false)
        }
    }

    private fun showStartNavigationButton(isShow: Boolean) {
        if (isShow) {
            findViewById<LinearLayout>(R.id.startNavigation)?.visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.startNavigation).visibility = View.GONE
        }
    }

    /**
     * Sends the current camera centre as "location", null before the map is ready, along with the
     * action; the result returns to onActivityResult under requestActivityCode.
     */
    private fun startChooseLocationActivity(searchAction: SearchAction) {
        val intent = SearchActivity.newIntent(this)
        val centerCoordinate = map4D?.cameraPosition?.target
        val location =  centerCoordinate?.let { Location(it.latitude, it.longitude) }
        intent.putExtra("searchAction", searchAction)
        intent.putExtra("location", location)
        startActivityForResult(intent, requestActivityCode)
    }

    /**
     * An overload taking a string id, not an override of Any.equals; a null text never matches.
     * Callers pass text.toString(), which for a missing view yields the string "null" rather than
     * null.
     */
    fun equals(text: String?, stringId: Int): Boolean {
        if (text != null) {
            val resourceText = getString(stringId)
            if (text == resourceText) {
                return true
            }
        }
        return false
    }

    /**
     * Tapping a field asks for a "with your location" action unless the other field already shows
     * the my-location text, in which case the plain action is used; any other view gives None. For
     * example, tapping the end field while start reads my location gives GetEndLocation.
     */
    private fun getSearchActionForChooseLocation(tappedViewId: Int): SearchAction {
        var searchAction = SearchAction.None
        when (tappedViewId) {
            R.id.startLocation -> {
                searchAction = SearchAction.GetStartLocationWithYourLocation
                if (equals(findViewById<TextView>(R.id.endLocation)?.text.toString(), R.string.myLocation)) {
                    searchAction = SearchAction.GetStartLocation
                }
            }
            R.id.endLocation -> {
                searchAction = SearchAction.GetEndLocationWithYourLocation
                if (equals(findViewById<TextView>(R.id.startLocation)?.text.toString(), R.string.myLocation)) {
                    searchAction = SearchAction.GetEndLocation
                }
            }
        }
        return searchAction
    }

    /**
     * Both actions for one side behave the same here: set the field text and the place, select
     * route 0 and redraw. None changes nothing.
     */
    private fun updatePlaceAfterChooseLocation(name: String, place: Place, searchAction: SearchAction) {
        when (searchAction) {
            SearchAction.GetStartLocation -> {
                findViewById<TextView>(R.id.startLocation)?.text = name
                this.startPlace = place
                resetToFastestRoute()
                repaintDirectionsOnMap()
            }
            SearchAction.GetStartLocationWithYourLocation -> {
                findViewById<TextView>(R.id.startLocation)?.text = name
                this.startPlace = place
                resetToFastestRoute()
                repaintDirectionsOnMap()
            }
            SearchAction.GetEndLocation -> {
                findViewById<TextView>(R.id.endLocation)?.setText(name)
                this.destinationPlace = place
                resetToFastestRoute()
                repaintDirectionsOnMap()
            }
            SearchAction.GetEndLocationWithYourLocation ->  {
                findViewById<TextView>(R.id.endLocation)?.setText(name)
                this.destinationPlace = place
                resetToFastestRoute()
                repaintDirectionsOnMap()
            }
            else -> {}
        }
    }

    /**
     * Wraps a plain-text send in a chooser titled with title, so the user picks the receiving app.
     */
    private fun shareUriByImplicitIntent(subject: String, result: String, title: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, result)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        val chooser = Intent.createChooser(intent, title)
        startActivity(chooser)
    }

    /**
     * Encodes the start and destination locations, mode and weighting as a DirectionDataModel in
     * JSON, URI-encodes it onto a link and shares it; the fields match what
     * handleDirectionFromDeepLink reads back.
     */
    override fun onShareButtonClick() {
        val locations = arrayOf(this.startPlace?.location, this.destinationPlace?.location).toList()
        val directionData = DirectionDataModel(locs = locations, mode = directionMode.rawValue, weighting = weighting.rawValue)
        val json = Gson().toJson(directionData)
        val result = "https://map.example/map/direction/" + Uri.encode(json)
        shareUriByImplicitIntent(getString(R.string.shareDirection), result, getString(R.string.shareBuildingVia))
    }

    /**
     * Needs both places; the sheet receives only their locations.
     */
    private fun showMoreActionDialog() {
        if (this.startPlace == null || this.destinationPlace == null) return
        val startLocation = this.startPlace?.location
        val destinationLocation = this.destinationPlace?.location
        val fragment = DirectionMoreBottomSheetDialogFragment.newInstance(startLocation, destinationLocation)
        fragment.show(supportFragmentManager, "more")
    }

    override fun onClick(view: View) {
        // Dispatches every control registered in registerListener.
        when (view.id) {
            R.id.backButton -> {
                onBackPressed()
            }
            R.id.myLocationButton -> {
                // Set before the permission and settings checks so a location arriving later can
                // finish the move; cleared when the move can happen now.
                needMoveToMyLocation = true
                if (!LocationUtils.isLocationPermissionEnable(this)) {
                    LocationUtils.requestLocationPermission(this)
                } else if (!LocationUtils.isLocationServiceEnabled(this)) {
                    LocationUtils.requestTurnOnLocationSettings(this)
                } else {
                    needMoveToMyLocation = false
                    myLocation?.let {
                        map4D?.animateCamera(MFCameraUpdateFactory.newCoordinate(
                            MFLocationCoordinate(it.lat, it.lng)
                        ))
                    }
                }
            }
            R.id.modeButton -> {
                // Asks for the opposite mode; is3DMode and the button text change only when the
                // map reports the switch.
                map4D?.enable3DMode(!is3DMode)
            }
            R.id.startLocation -> {
                startChooseLocationActivity(getSearchActionForChooseLocation(R.id.startLocation))
            }
            R.id.directionRetry -> {
                findViewById<ProgressBar>(R.id.retryProgressBar)?.show()
                resetToFastestRoute()
                // Keeps the durations on the mode buttons while retrying.
                repaintDirectionsOnMap(false)
            }
            R.id.endLocation -> {
                startChooseLocationActivity(getSearchActionForChooseLocation(R.id.endLocation))
            }
            R.id.swapDirection -> {
                // Only both missing blocks the swap; with one missing, it moves to the other side
                // and showDirectionsOnMap then skips the request.
                if (this.startPlace == null && this.destinationPlace == null)
                    return
                val tempPlace = startPlace
                startPlace = destinationPlace
                destinationPlace = tempPlace

                findViewById<TextView>(R.id.startLocation)?.text = startPlace?.name
                findViewById<TextView>(R.id.endLocation)?.text = destinationPlace?.name
                updateStartNavigationButtonVisibility()
                resetToFastestRoute()
                repaintDirectionsOnMap()
            }
            R.id.directionMoreButton -> {
                showMoreActionDialog()
            }
            R.id.directionCompassButton -> {
                map4D?.let {
                    val currentPosition = it.cameraPosition
                    // Resets bearing to 0 while keeping target, zoom and tilt.
                    val cameraPosition = MFCameraPosition.Builder()
                        .bearing(0.0)
                        .target(currentPosition.target)
                        .zoom(currentPosition.zoom)
                        .tilt(currentPosition.tilt)
                        .build()
                    it.animateCamera(
                        MFCameraUpdateFactory.newCameraPosition(
                            cameraPosition
                        )
                    )
                }
            }
            R.id.carModeButton -> {
                this.directionMode = MFTravelMode.CAR
                updateDirectionModeButton(view)
            }
            R.id.bikeModeButton -> {
                this.directionMode = MFTravelMode.BIKE
                updateDirectionModeButton(view)
            }
            R.id.footModeButton -> {
                this.directionMode = MFTravelMode.FOOT
                updateDirectionModeButton(view)
            }
            R.id.stepDetailButton -> {
                findViewById<SlidingUpPanelLayout>(R.id.slideLayout).let{
                    // Collapsed expands; expanded or anchored collapses.
                    if (it.panelState == SlidingUpPanelLayout.PanelState.COLLAPSED){
                        it.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
                    } else {
                        it.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
                    }
                }
            }
            R.id.nextRouteButton -> {
                routesData?.let {
                    // Cycles through the routes: with 3 routes, index 2 moves to (2 + 1) % 3 = 0.
                    currentRoutesIndex = (currentRoutesIndex+1)%it.size
                    changeRouteByUserInteract()
                }
            }
            R.id.startNavigation -> {
                // The same permission and settings checks as the my-location button run before
                // navigation starts.
                if (!LocationUtils.isLocationPermissionEnable(this)) {
                    LocationUtils.requestLocationPermission(this)
                } else if (!LocationUtils.isLocationServiceEnabled(this)) {
                    LocationUtils.requestTurnOnLocationSettings(this)
                } else {
                    startNavigation()
                }
            }
            else -> {
            }
        }
    }

    /**
     * Highlights the chosen button, then selects route 0 and requests routes for the new mode
     * while keeping the buttons' last durations.
     */
    private fun updateDirectionModeButton(view: View) {
        updateBackgroundForDirectionModeButton(view)
        resetToFastestRoute()
        repaintDirectionsOnMap(false)

    }

    /**
     * Needs both places with locations; passes them and currentRoutesIndex to NavigationActivity
     * under fixed keys.
     */
    private fun startNavigation() {
        if (this.startPlace == null || this.destinationPlace == null) return
        val intent = NavigationActivity.newIntent(this)
        val startLocation = startPlace?.location
        val destinationLocation = destinationPlace?.location

        if (startLocation != null && destinationLocation != null) {
            intent.putExtra("startLocationKey", startLocation)
            intent.putExtra("destinationKey", destinationLocation)
            intent.putExtra("routeIndexKey", currentRoutesIndex)
            startActivity(intent)
        }
    }

    /**
     * Relabels for route 0 versus any other, redraws all polylines from cached routesData without
     * a new request, then refits the camera.
     */
    private fun changeRouteByUserInteract() {
        if (currentRoutesIndex == 0) {
            findViewById<TextView>(R.id.fastedRouteTextView).setText(R.string.fastestRoute)
        } else {
            findViewById<TextView>(R.id.fastedRouteTextView).setText(R.string.otherRoute)
        }
        removeAllRoutesPolyline()
        drawRoutes(routesData)
        // Fit camera to the map area left visible by the sliding panel
        val layout = findViewById<SlidingUpPanelLayout>(R.id.slideLayout)
        if (layout.panelState != SlidingUpPanelLayout.PanelState.ANCHORED) {
            fitCameraToBigMap(true)
        } else {
            fitCameraToSmallMap()
        }
    }

    /**
     * Clears the background and selected state of all three mode buttons, then marks only the
     * given view, so one button appears selected when view is one of them.
     */
    private fun updateBackgroundForDirectionModeButton(view: View) {
        findViewById<Button>(R.id.carModeButton).setBackgroundResource(R.drawable.white_background_button_no_stroke)
        findViewById<Button>(R.id.bikeModeButton).setBackgroundResource(R.drawable.white_background_button_no_stroke)
        findViewById<Button>(R.id.footModeButton).setBackgroundResource(R.drawable.white_background_button_no_stroke)

        findViewById<Button>(R.id.carModeButton).isSelected = false
        findViewById<Button>(R.id.bikeModeButton).isSelected = false
        findViewById<Button>(R.id.footModeButton).isSelected = false

        view.setBackgroundResource(R.drawable.selected_background_button)
        view.isSelected = true
    }

    /**
     * Stores myLocation as JSON for readLastKnownLocation; commit writes synchronously before
     * onPause or onDestroy continues. While no location is known nothing is written, so the
     * previous value stays.
     */
    private fun saveLastKnowLocation() {
        if (this.myLocation != null) {
            val json = Gson().toJson(this.myLocation)
            val editor = getSharedPreferences("lastKnownLocationPrefes", Context.MODE_PRIVATE).edit()
            editor.putString("lastKnownLocationKey", json)
            editor.commit()
        }
    }

    /**
     * Unbinds on stop; onStart binds again if permission and settings allow.
     */
    override fun onStop() {
        if (bound) {
            LocationUtils.unbindLocationService(this, serviceConnection)
            bound = false
        }

        super.onStop()
    }

    /**
     * Aborts the pending request, saves the location, destroys the map view, unbinds if still
     * bound and unregisters the receiver registered in onCreate.
     */
    override fun onDestroy() {
        task?.abort()
        saveLastKnowLocation()
        animatorSet.cancel()
        findViewById<MFMapView>(R.id.mapDirect)?.onDestroy()

        if (bound) {
            LocationUtils.unbindLocationService(this, serviceConnection)
            bound = false
        }

        unregisterReceiver(directionBroadcastReceiver)
        super.onDestroy()
    }

    override fun onPause() {
        animatorSet.cancel()
        saveLastKnowLocation()
        super.onPause()
    }

    /**
     * Binds only when both permission and location settings allow it; otherwise binding waits for
     * the permission and settings results.
     */
    override fun onStart() {
        super.onStart()
        // Bind to the location service
        if (LocationUtils.isLocationPermissionEnable(this) && LocationUtils.isLocationServiceEnabled(this)) {
            bindLocationService()
        }
    }

    /**
     * Keys shared with code that builds intents for this activity and with the deep-link flow.
     */
    companion object {
        private val TAG = DirectionActivity::class.java.simpleName + ".kt"
        const val startPointKey = "startPoint"
        const val myLocationKey = "myLocation"
        const val destinationPointKey = "destinationPoint"
        const val locationKey = "location"
        const val mapCenterKey = "mapCenterKey"
        const val chooseLocationPlaceId = "chooseLocationPlaceId"
        const val directionDataFromAppLinkKey = "directionDataFromAppLinkKey"
        /**
         * Delay in milliseconds before showSlidingPanel collapses the panel.
         */
        const val TIME_DELAY_SLIDING_UP = 200L
        /**
         * Panel anchor point set in onCreate.
         */
        const val anchorSlideUpRatio = 0.4f

        /**
         * CLEAR_TOP with SINGLE_TOP reuses an instance already on top and delivers the intent to
         * onNewIntent.
         */
        @JvmStatic
        fun newIntent(context: Context): Intent {
            val intent = Intent(context, DirectionActivity::class.java)
            intent.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            return intent
        }
    }
}
