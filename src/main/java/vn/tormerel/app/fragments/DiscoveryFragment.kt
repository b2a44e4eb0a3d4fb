/*
 * Runs the app's main map screen. It owns the Map4D map, three bottom sheets (place detail,
 * dropped pin, paged search results), and the markers and POIs drawn for search results, saved
 * groups, a picked place and my location. initViews builds the sheets, adapters and broadcast
 * receiver and asks for the map; onMapReady wires POI, building and map taps to getPlaceDetail,
 * getBuildingDetail and showDroppedPin. Searches flow from PlaceRepositoryViewModel into the
 * paging adapter, whose load-state listener draws pins and fits the camera. Whatever sheet is
 * open, destinationPlaceDetail holds its item for every button, and canCloseLoading decides
 * whether a late detail is still shown.
 */
package vn.tormerel.app.fragments

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcelable
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.paging.LoadState
import androidx.paging.PagingData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.gson.Gson

import java.lang.ref.WeakReference
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import vn.tormerel.app.AppData
import vn.tormerel.app.BuildConfig
import vn.tormerel.app.R
import vn.tormerel.app.activity.CategoryListActivity
import vn.tormerel.app.activity.ContentContributionActivity
import vn.tormerel.app.activity.DirectionActivity
import vn.tormerel.app.activity.HomeActivity
import vn.tormerel.app.activity.ImageSliderActivity
import vn.tormerel.app.activity.LoginActivity
import vn.tormerel.app.activity.NavigationActivity
import vn.tormerel.app.activity.RequestTypeForPlace
import vn.tormerel.app.activity.SaveToGroupActivity
import vn.tormerel.app.activity.SearchAction
import vn.tormerel.app.activity.SearchActivity
import vn.tormerel.app.activity.SuggestAddNewPlaceActivity
import vn.tormerel.app.activity.VR360Activity
import vn.tormerel.app.activity.VR360ViewerActivity
import vn.tormerel.app.adapter.ARTICLE_TAB_INDEX
import vn.tormerel.app.adapter.DETAIL_TAB_INDEX
import vn.tormerel.app.adapter.GENERAL_TAB_INDEX
import vn.tormerel.app.adapter.PHOTO_TAB_INDEX
import vn.tormerel.app.adapter.PlaceDetailImageAdapter
import vn.tormerel.app.adapter.PlaceInfoAdapter
import vn.tormerel.app.adapter.PlaceOfTypeAdapter
import vn.tormerel.app.adapter.PlaceTypeAdapter
import vn.tormerel.app.adapter.SearchPlaceOfTypeLoadStateAdapter
import vn.tormerel.app.adapter.UiModel
import vn.tormerel.app.configs.Constants
import vn.tormerel.app.models.BasePlace
import vn.tormerel.app.models.Location
import vn.tormerel.app.models.LocationGroup
import vn.tormerel.app.models.LocationInfos
import vn.tormerel.app.models.Map4DBasePlace
import vn.tormerel.app.models.MetaData
import vn.tormerel.app.models.MetaDataType
import vn.tormerel.app.models.PhotoDetail
import vn.tormerel.app.models.Place
import vn.tormerel.app.models.PlaceTypeOnline
import vn.tormerel.app.models.SmartCodeInfo
import vn.tormerel.app.models.TokenInfo
import vn.tormerel.app.models.toLocation
import vn.tormerel.app.models.toLocationCoordinate
import vn.tormerel.app.models.toLocationInfoDetail
import vn.tormerel.app.models.toPlace
import vn.tormerel.app.models.toPlaceDetail
import vn.tormerel.app.networks.ApiCallback
import vn.tormerel.app.presenters.PlaceDetailImagePresenter
import vn.tormerel.app.presenters.PlaceGroupServicePresenter
import vn.tormerel.app.presenters.PlaceOfTypePresenter
import vn.tormerel.app.presenters.PlaceTypesPresenter
import vn.tormerel.app.services.PlaceService
import vn.tormerel.app.services.SmartCodeService
import vn.tormerel.app.services.login.LoginClient
import vn.tormerel.app.ui.DiscoveryView
import vn.tormerel.app.ui.behaviors.CustomBottomSheetBehavior
import vn.tormerel.app.utils.AlertUtils
import vn.tormerel.app.utils.GPSLocation
import vn.tormerel.app.utils.Injection
import vn.tormerel.app.utils.LocationUtils
import vn.tormerel.app.utils.MapUtils
import vn.tormerel.app.utils.MetaDataUtils
import vn.tormerel.app.utils.NetworkUtils
import vn.tormerel.app.utils.hide
import vn.tormerel.app.utils.show
import vn.tormerel.app.viewmodels.PlaceRepositoryViewModel
import vn.tormerel.map.annotations.MFBitmapDescriptorFactory
import vn.tormerel.map.annotations.MFMarker
import vn.tormerel.map.annotations.MFMarkerOptions
import vn.tormerel.map.annotations.MFPOI
import vn.tormerel.map.annotations.MFPOIOptions
import vn.tormerel.map.camera.MFCameraUpdateFactory
import vn.tormerel.map.core.MFCoordinateBounds
import vn.tormerel.map.core.MFMapView
import vn.tormerel.map.core.Map4D
import vn.tormerel.map.core.OnMapReadyCallback
import vn.tormerel.types.MFLocationCoordinate

/**
 * The app's main map page: the map with my location, the search bar and category shortcuts, the
 * paged search results with their pins, the place detail sheet with its tabs and buttons, the
 * dropped pin, saved groups shown on the map, smart codes and sign-in.
 */
class DiscoveryFragment : BaseFragment(), DiscoveryView, OnMapReadyCallback {

    /**
     * Null until onMapReady and again after onDestroyView; map work here either goes through ?. or
     * returns early when it is null.
     */
    var map4D: Map4D? = null
    /**
     * The latest location from the broadcast, stored as a new Location; null until the first one
     * arrives. It is the start point for directions and navigation and the first camera target in
     * onMapReady.
     */
    var myLocation: Location? = null
    /**
     * Created on the first location broadcast and afterwards only moved by animatorSet; dropped in
     * onDestroyView together with the map.
     */
    var myLocationMarker: MFMarker? = null
    /**
     * Set when a move to my location is asked for but cannot happen yet (no permission, location
     * off, no location or no map). The receiver performs the move on the next broadcast and clears
     * it; a refused permission or settings request also clears it.
     */
    var needMoveToMyLocation: Boolean = false
    /**
     * Set by startNavigationScreen when there is no location yet; the next broadcast starts
     * navigation. needMoveToMyLocation is checked first, so when both are set, navigation waits
     * for a later broadcast after the move has been made.
     */
    var needStartFromMyLocationToDestination: Boolean = false
    /**
     * Replaced with a new set for each glide of the location marker; cancelled in onStop and
     * onDestroyView.
     */
    var animatorSet = AnimatorSet()

    // The sheets are set in initViews; this::<name>.isInitialized tells whether that has happened
    // (a bound reference to this fragment's own property, read and written directly).
    lateinit var bottomSheetBehavior: BottomSheetBehavior<*>
    lateinit var droppedPinBottomSheetBehavior: CustomBottomSheetBehavior<*>
    lateinit var placeTypesBottomSheetBehavior: CustomBottomSheetBehavior<*>

    /**
     * Peek height of the search results sheet in dp; also the bottom padding when the results are
     * fitted on the map.
     */
    val placeOfTypeBottomSheetHeight: Int = 300
    /**
     * Places that already have a pin in the current search; addPoiOfTypeToMap checks it to skip
     * duplicates. Cleared when a refresh starts and when the results close.
     */
    val placeOfTypeList: MutableList<Place> = mutableListOf()
    /**
     * Rebuilt from the whole paged list after each load and passed to fitBoundsForPlaces.
     */
    val placeOfTypeCoordinateList: MutableList<MFLocationCoordinate> = mutableListOf()
    /**
     * POIs of the current search results. While it is non-empty, restoreSearchResultsOrMap returns
     * to the results sheet instead of the bare map.
     */
    val poiOfTypeList: MutableList<MFPOI> = mutableListOf()

    /**
     * Used for geocoding, group detail, user info and place types.
     */
    val placeService = PlaceService()
    /**
     * Used for place, building and edit fetches. While it is null, those calls yield null, which
     * the callers report as a failure: onPlaceDetailLoaded goes to onPlaceDetailFailed, and
     * getPlaceEdit throws at its !! and reaches its catch.
     */
    var placeSearchService: PlaceService? = PlaceService()
    private val smartCodeService = SmartCodeService()
    /**
     * Shares placeService; login uses it to fetch the user's saved groups.
     */
    private val placeGroupServicePresenter = PlaceGroupServicePresenter(placeService)

    /**
     * Set in initViews. Its searchPlace flow feeds the paging adapter, and the load-state listener
     * reads getPlaces and currentType from it.
     */
    lateinit var placeViewModel: PlaceRepositoryViewModel
    /**
     * Main-thread handler for the delayed hide of the loading view and for
     * showBottomNavigationView; onDestroyView removes all its pending callbacks.
     */
    val displayProgressLoadingHandler = Handler(Looper.getMainLooper())

    /**
     * The place or location the detail or dropped-pin sheet shows; the circle buttons act on it.
     */
    var destinationPlaceDetail: Map4DBasePlace? = null

    /**
     * False once the user has dismissed the loading view; a detail that arrives after that is only
     * stored, not shown.
     */
    var canCloseLoading: Boolean = true

    private lateinit var placeOfTypeAdapter: PlaceOfTypeAdapter
    private lateinit var placeOfTypePresenter: PlaceOfTypePresenter
    private lateinit var placeDetailImageAdapter: PlaceDetailImageAdapter
    /**
     * Detached and replaced for every new place in updatePlaceInfoTabs; set to null in
     * onDestroyView.
     */
    private var tabLayoutMediator: TabLayoutMediator? = null

    /**
     * Pins of the saved group shown on the map, and the group itself.
     */
    val placesOnMapPOIList: MutableList<MFPOI> = mutableListOf()
    /**
     * Non-null while a group is shown. updateShowPOIOfGroupOnMap redraws it, and
     * addPlaceToPOIOfGroupOnMap adds pins only while it is set.
     */
    private var locationGroupOnMap: LocationGroup? = null

    /**
     * The pin of a place picked from search or a saved list, which the map itself may not show.
     */
    private var userPOI: MFPOI? = null
    /**
     * Red marker of the dropped pin. At most one exists: the old one is removed before a new one
     * is added and whenever the sheet hides.
     */
    private var droppedPinMarker: MFMarker? = null

    /**
     * The running search collection. It is cancelled by a newer search, by closeSearchResults and
     * in onDestroyView, so only one search feeds the adapter.
     */
    private var searchJob: Job? = null
    private var gpsLocationService: GPSLocation? = null
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. It decides whether
     * bindLocationService binds again or only restarts updates on the existing service.
     */
    private var bound: Boolean = false
    /**
     * Guards unregisterReceiver so it runs at most once for the single registration made in
     * initViews.
     */
    private var isReceiverRegistered: Boolean = false

    /**
     * Connection to the GPSLocation service; as soon as it connects, the service is told to start
     * location updates.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            val binder = service as? GPSLocation.GPSLocationBinder
            gpsLocationService = binder?.getService()
            gpsLocationService?.startObserverLocationUpdate()
            bound = true
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            bound = false
        }
    }

    /**
     * Keeps the fragment's own location and marker in step with BROAD_CAST_LOCATION_SEND_MY_LOCATION
     * broadcasts; other actions are ignored.
     */
    private val broadCastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                "BROAD_CAST_LOCATION_SEND_MY_LOCATION" -> {
                    // The extra carries the location as a JSON string, which Gson turns into a
                    // Location.
                    val myLocation =
                        Gson().fromJson(
                            intent?.getStringExtra("MY_LOCATION_OBJECT"),
                            Location::class.java
                        )

                    // fromJson gives null for a missing extra, and then the whole update is skipped.
                    myLocation?.let {
                        this@DiscoveryFragment.myLocation = Location(it.lat, it.lng)
                        if (needMoveToMyLocation) {
                            // If the map isn't ready, the flag stays set so the next broadcast tries
                            // the move again.
                            if (map4D != null) {
                                animateToLatLngZoom(MFLocationCoordinate(it.lat, it.lng))
                                needMoveToMyLocation = false
                            }
                        } else if (needStartFromMyLocationToDestination) {
                            startNavigationScreen()
                            needStartFromMyLocationToDestination = false
                        }

                        // The first location creates the marker, centred on the point by the 0.5,
                        // 0.5 anchor; each later one glides the existing marker to the new point.
                        if (myLocationMarker == null) {
                            myLocationMarker =
                                addMarker(R.drawable.ic_my_position_app_36dp, MFLocationCoordinate(it.lat, it.lng), 0.5f, 0.5f)
                        } else {
                            // Holds the latest latitude from latAnimator so the longitude listener
                            // can write both values as one position.
                            var lat = 0f
                            this@DiscoveryFragment.myLocation = Location(it.lat, it.lng)

                            val marker = myLocationMarker!!
                            // The glide starts from where the marker is now, which may be partway
                            // through a glide that is about to be cancelled.
                            val markerPosition = marker.position
                            // Stop any glide still running so two animations don't both write the
                            // marker position.
                            if (animatorSet.isRunning) {
                                animatorSet.cancel()
                            }
                            animatorSet = AnimatorSet()
                            val latAnimator: ValueAnimator =
                                ValueAnimator.ofFloat(markerPosition.latitude.toFloat(), this@DiscoveryFragment.myLocation!!.lat.toFloat())
                            // This listener only stores the latitude; the longitude listener below
                            // writes the combined position.
                            latAnimator.addUpdateListener { animation -> lat = animation.animatedValue as Float }
                            val lngAnimator: ValueAnimator =
                                ValueAnimator.ofFloat(
                                    markerPosition.longitude.toFloat(),
                                    this@DiscoveryFragment.myLocation!!.lng.toFloat()
                                )
                            lngAnimator.addUpdateListener { animation ->
                                val lng = animation.animatedValue as Float
                                myLocationMarker?.position =
                                    MFLocationCoordinate(
                                        lat.toDouble(),
                                        lng.toDouble()
                                    )
                            }
                            animatorSet.interpolator = LinearInterpolator()
                            // A 1000 ms linear glide: from 21.00 to 21.01 latitude, the marker sits at
                            // 21.005 after 500 ms.
                            animatorSet.duration = 1000
                            animatorSet.playTogether(latAnimator, lngAnimator)
                            animatorSet.start()
                        }

                    }
                }
            }
        }
    }

    /**
     * The camera target, or Constants.defaultTarget before the map exists. It is the search centre
     * and is passed to the search and direction screens.
     */
    val mapCenter: MFLocationCoordinate
        get() = map4D?.cameraPosition?.target ?: Constants.defaultTarget

    override fun getLayoutId(): Int {
        return R.layout.fragment_discovery
    }

    /**
     * Order matters here: the three sheet behaviors must exist before initPlaceDetailView adds its
     * callback and before the paging listener can set their state.
     */
    override fun initViews(view: View, savedInstanceState: Bundle?) {
        super.initViews(view, savedInstanceState)
        // Scoped to this fragment through ViewModelProvider, so the same view model is returned
        // while the fragment lives.
        placeViewModel = ViewModelProvider(
            this, Injection.providePlaceRepositoryViewModelFactory()
        )[PlaceRepositoryViewModel::class.java]

        bottomSheetBehavior = BottomSheetBehavior.from(view.findViewById<View>(R.id.placeDetailBottomSheet))
        droppedPinBottomSheetBehavior = CustomBottomSheetBehavior.from(view.findViewById<View>(R.id.droppedPinBottomSheet))
        placeTypesBottomSheetBehavior = CustomBottomSheetBehavior.from(view.findViewById<View>(R.id.placeTypesBottomSheet))
        // All three sheets start hidden; each one is opened only when content for it arrives.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        droppedPinBottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        placeTypesBottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        placeTypesBottomSheetBehavior.setScrollableView(view.findViewById(R.id.placeTypesList))

        initPlaceTypeShortcuts(view)
        initPlaceDetailView(view)
        initPlacePagingSearch()

        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from inside this app.
        ContextCompat.registerReceiver(
            requireContext(),
            broadCastReceiver,
            IntentFilter("BROAD_CAST_LOCATION_SEND_MY_LOCATION"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        isReceiverRegistered = true

        // getMapAsync calls onMapReady later; until then map4D stays null.
        view.findViewById<MFMapView>(R.id.discoveryMapView)?.getMapAsync(this)

        // Fills the place-type cache in the background on the view's lifecycle scope, so a later
        // search usually needn't fetch it first.
        viewLifecycleOwner.lifecycleScope.launch {
            cachePlaceTypesIfNeeded()
        }

        // Asks for location permission right away; the answer comes back through
        // onRequestPermissionsResult.
        activity?.let {
            if (!LocationUtils.isLocationPermissionEnable(it)) {
                LocationUtils.requestLocationPermission(it)
            }
        }
    }

    override fun initListeners(view: View) {
        super.initListeners(view)
        view.findViewById<View>(R.id.discoverySearchBar)?.setOnClickListener { openSearchScreen() }
        view.findViewById<View>(R.id.discoveryClearSearch)?.setOnClickListener { closeSearchResults() }
        view.findViewById<View>(R.id.discoveryAccountButton)?.setOnClickListener { onAccountButtonClick() }
        view.findViewById<View>(R.id.myLocationButton)?.setOnClickListener { onMyLocationButtonClick() }
        // Both close buttons go through onBackPressed, so they close things in the same order as
        // the back key.
        view.findViewById<View>(R.id.placeDetailCloseButton)?.setOnClickListener { onBackPressed() }
        view.findViewById<View>(R.id.placeDetailVR360Button)?.setOnClickListener { onVR360ButtonClick() }
        view.findViewById<View>(R.id.placeTypesCloseButton)?.setOnClickListener { closeSearchResults() }
        view.findViewById<View>(R.id.droppedPinCloseButton)?.setOnClickListener { onBackPressed() }
        // The dropped-pin buttons act on destinationPlaceDetail, which showDroppedPin set to the
        // pin's location detail.
        view.findViewById<View>(R.id.droppedPinDirectionButton)?.setOnClickListener { startDirectionScreen() }
        // null means use the shown item, and true saves it as a location rather than as a place.
        view.findViewById<View>(R.id.droppedPinSaveButton)?.setOnClickListener { savePlace(null, true) }
        view.findViewById<View>(R.id.droppedPinShareButton)?.setOnClickListener { onShare() }
    }

    private fun initPlaceTypeShortcuts(view: View) {
        view.findViewById<RecyclerView>(R.id.placeTypeShortcutList)?.apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            // Presenters get a WeakReference to this view, so the adapters don't hold the fragment
            // strongly.
            adapter = PlaceTypeAdapter(PlaceTypesPresenter(WeakReference<DiscoveryView>(this@DiscoveryFragment)))
        }
    }

    private fun initPlaceDetailView(view: View) {
        placeDetailImageAdapter = PlaceDetailImageAdapter(PlaceDetailImagePresenter(WeakReference<DiscoveryView>(this)))
        view.findViewById<RecyclerView>(R.id.placeDetailImageList)?.apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            adapter = placeDetailImageAdapter
        }


        // When the detail sheet becomes hidden by any path, including a drag, its image strip is
        // hidden too; showPlaceDetailInfoByBasePlace shows it again when the next place has
        // photos.
        bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    this@DiscoveryFragment.view?.findViewById<RecyclerView>(R.id.placeDetailImageList)?.hide()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })
    }

    /**
     * Uses requireView, so it may only run from initViews, after the view exists.
     */
    private fun initPlacePagingSearch() {
        placeOfTypePresenter = PlaceOfTypePresenter(WeakReference<DiscoveryView>(this))
        placeOfTypeAdapter = PlaceOfTypeAdapter(placeOfTypePresenter)
        requireView().findViewById<RecyclerView>(R.id.placeTypesList)?.apply {
            layoutManager = LinearLayoutManager(context)
            // The footer shows the paging progress or error of the next page and retries the
            // failed load when asked.
            adapter = placeOfTypeAdapter.withLoadStateFooter(
                footer = SearchPlaceOfTypeLoadStateAdapter { placeOfTypeAdapter.retry() }
            )
        }

        // Reacts to place-of-type paging load states by updating markers, bottom sheet and loading
        // view.
        placeOfTypeAdapter.addLoadStateListener { loadState ->
            // A new refresh clears old markers and lists so the new results are not mixed with the
            // previous search.
            if (loadState.source.refresh is LoadState.Loading) {
                clearPoiOfTypeOnMap()
                placeOfTypeList.clear()
                clearUserPOI()
                placeOfTypeCoordinateList.clear()
            } else if (loadState.source.refresh is LoadState.Error) {
                // A failed first page brings back the bottom navigation, hides the loading view
                // and shows an alert; the results sheet is left as it was.
                showBottomNavigationView(true)
                val placeDetailLoading =
                    requireView().findViewById<ConstraintLayout>(R.id.placeDetailLoading)
                placeDetailLoading?.hide()
                activity?.let {
                    AlertUtils.showOkDialogAlert(
                        it,
                        R.string.alert_notice,
                        R.string.errorWhenGetPlaceOfType
                    )
                }
            } else if (loadState.source.append is LoadState.NotLoading) {
                // The full list paged so far, or an empty list when the view model has none.
                val pagingPlaces = placeViewModel.getPlaces() ?: emptyList()
                // "No result" is shown only when nothing is paged, no POIs exist and no more pages can
                // load.
                if (pagingPlaces.isEmpty() && poiOfTypeList.isEmpty() && loadState.append.endOfPaginationReached) {
                    showBottomNavigationView(true)
                    val placeDetailLoading =
                        requireView().findViewById<ConstraintLayout>(R.id.placeDetailLoading)
                    placeDetailLoading?.hide()
                    activity?.let {
                        AlertUtils.showOkDialogAlert(
                            it,
                            R.string.alert_notice,
                            R.string.noResult
                        )
                    }
                    return@addLoadStateListener
                }
                if (pagingPlaces.isNotEmpty()) {
                    // The sheet is set up only while hidden, so later pages don't reset a sheet
                    // the user has moved.
                    if (placeTypesBottomSheetBehavior.state == BottomSheetBehavior.STATE_HIDDEN) {
                        showBottomNavigationView(false)
                        hidePlaceDetailBottomSheet()
                        hideDroppedPinBottomSheet()
                        val collapseLayout =
                            requireView().findViewById<HorizontalScrollView>(R.id.collapseLayout)
                        collapseLayout?.hide()
                        val placeImageList = requireView().findViewById<RecyclerView>(R.id.placeDetailImageList)
                        placeImageList?.hide()
                        // The 300 dp peek converted to pixels: at density 3.0 it becomes 900 px.
                        placeTypesBottomSheetBehavior.peekHeight =
                            (placeOfTypeBottomSheetHeight * resources.displayMetrics.density).toInt()
                        setPlaceTypesBottomSheetState(BottomSheetBehavior.STATE_COLLAPSED)
                        // The lambda is the Runnable; its return value is discarded.
                        displayProgressLoadingHandler.postDelayed({
                            val placeDetailLoading =
                                requireView()
                                    .findViewById<ConstraintLayout>(R.id.placeDetailLoading)
                            placeDetailLoading?.hide()
                        }, 600)
                    }

                    // Uses the whole current list, not just the new page.
                    addPoiOfTypeToMap(
                        pagingPlaces,
                        placeViewModel.currentType
                    )
                    // The camera fits every result so far, with placeOfTypeBottomSheetHeight
                    // passed as the bottom padding.
                    updatePlaceOfTypeCoordinateList(pagingPlaces)
                    fitBoundsForPlaces(
                        placeOfTypeCoordinateList,
                        placeOfTypeBottomSheetHeight
                    )
                }
            }
        }

        // A second collector on the same adapter, tied to the view's lifecycle, so it stops when
        // the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            placeOfTypeAdapter.loadStateFlow
                // Reduces combined states to the refresh state; append and prepend are ignored.
                .distinctUntilChangedBy { it.refresh }
                // Only states whose refresh is Loading go downstream; all other states are dropped.
                .filter { it.refresh is LoadState.Loading }
                .collect {
                    // Every state that reaches this collector scrolls the place-type list back to its
                    // first item.
                    requireView().findViewById<RecyclerView>(R.id.placeTypesList)?.scrollToPosition(0)
                }
        }
    }

    /**
     * Stored even when null, so the rest of the fragment treats the map as missing.
     */
    override fun onMapReady(map4D: Map4D?) {
        this.map4D = map4D
        map4D ?: return

        // Handler that prevents automatic map mode switching: it always returns false, so it never
        // allows a map mode change.
        map4D.setOnMapModeHandler { false }

        // The home FAB icon follows every mode change the map reports.
        map4D.setOnMapModeChange { is3DMode ->
            MapUtils.getHomeActivity(activity)?.updateHomeFABButtonImage(is3DMode)
        }

        // Each time the camera settles, the 3D zoom notice is checked again.
        map4D.setOnCameraIdleListener { showZoomNoticeIn3DModeIfNeeded() }

        // A POI with an id centres the camera on the tapped point and loads the place detail; POIs
        // without an id are ignored.
        map4D.setOnPOIClickListener { poiId, _, coordinate ->
            if (!poiId.isNullOrEmpty()) {
                coordinate?.let { animateToLatLngZoom(it) }
                getPlaceDetail(poiId)
            }
        }

        map4D.setOnBuildingClickListener { buildingId, _, _ ->
            if (!buildingId.isNullOrEmpty()) {
                getBuildingDetail(buildingId)
            }
        }

        // User POIs carry their source in userData: a Place from search results, a saved group or
        // a picked suggestion, or LocationInfos from a saved group. Any other data is ignored.
        map4D.setOnUserPOIClickListener { poi ->
            when (val data = poi?.userData) {
                is Place -> flyToPlaceOfType(data)
                is LocationInfos -> showSavedLocation(data)
            }
        }

        map4D.setOnMapClickListener { point -> showDroppedPin(point) }

        // Starts at my location when one arrived before the map, else at the default target, at
        // zoom 17.
        val startTarget = myLocation?.toLocationCoordinate() ?: Constants.defaultTarget
        map4D.moveCamera(MFCameraUpdateFactory.newCoordinateZoom(startTarget, 17.0))
    }

    /**
     * The anchor (u, v) is the point of the icon placed on the coordinate: (0.5, 0.5) puts the
     * centre there and (0.5, 1.0) the bottom middle. Returns null when there is no map.
     */
    fun addMarker(@DrawableRes resourceId: Int, latLng: MFLocationCoordinate, anchorU: Float, anchorV: Float): MFMarker? {
        val options = MFMarkerOptions()
            .position(latLng)
            .icon(MFBitmapDescriptorFactory.fromResource(resourceId))
            .anchor(anchorU, anchorV)
        return map4D?.addMarker(options)
    }

    /**
     * The zoom is fixed at 17, one below zoomLevel3D, so in 3D mode a move made through here ends
     * below the level where 3D objects are drawn.
     */
    fun animateToLatLngZoom(latLng: MFLocationCoordinate) {
        map4D?.animateCamera(MFCameraUpdateFactory.newCoordinateZoom(latLng, 17.0))
    }

    /**
     * No map or no points does nothing. A single point cannot form a bounds box, so it gets a
     * plain fly-to. Two or more are fitted with the fixed paddings and paddingBottom as the last
     * value; a null camera position leaves the camera where it is.
     */
    fun fitBoundsForPlaces(coordinates: List<MFLocationCoordinate>, paddingBottom: Int) {
        val map = map4D ?: return
        if (coordinates.isEmpty()) return
        if (coordinates.size == 1) {
            animateToLatLngZoom(coordinates[0])
            return
        }
        val boundsBuilder = MFCoordinateBounds.Builder()
        for (coordinate in coordinates) {
            boundsBuilder.include(coordinate)
        }
        val cameraPosition = map.getCameraPositionForBounds(boundsBuilder.build(), 30, 150, 30, paddingBottom) ?: return
        map.animateCamera(MFCameraUpdateFactory.newCameraPosition(cameraPosition))
    }

    //region 2D / 3D
    fun enable3DMode() {
        // Toggles: the new mode is the opposite of the current one, and the FAB icon and the zoom
        // notice follow it.
        val map = map4D ?: return
        val is3D = !map.is3DMode()
        map.enable3DMode(is3D)
        MapUtils.getHomeActivity(activity)?.updateHomeFABButtonImage(is3D)
        showZoomNoticeIn3DModeIfNeeded()
    }

    /**
     * 3D objects show only from zoomLevel3D up; in 3D mode below it the notice says so, unless its
     * "don't show again" box was ticked once.
     */
    private fun showZoomNoticeIn3DModeIfNeeded() {
        val map = map4D ?: return
        val activity = activity ?: return
        // The notice needs all of: a map, an attached activity, 3D mode, zoom below 18, no other
        // dialog showing and the don't-show flag unset. At zoom 17 in 3D mode it shows; at zoom 18
        // it doesn't.
        if (!map.is3DMode() || map.cameraPosition.zoom >= zoomLevel3D) return
        if (AlertUtils.isDialogShowing()) return
        val dontShow = activity.getSharedPreferences(AlertUtils.PREFS, Context.MODE_PRIVATE)
            .getBoolean(AlertUtils.DONT_SHOW_ZOOM_OUT_NOTICE_3D_MODE, false)
        if (dontShow) return
        AlertUtils.showOkDialogAlert(activity, R.string.alert_notice, R.string.discoveryZoomNotice3D, true)
    }
    //endregion

    //region My location
    private fun onMyLocationButtonClick() {
        // Each branch that cannot move now sets needMoveToMyLocation, so the move happens on the
        // first location that arrives after permission or location settings are granted.
        val activity = activity ?: return
        if (!LocationUtils.isLocationPermissionEnable(activity)) {
            needMoveToMyLocation = true
            LocationUtils.requestLocationPermission(activity)
        } else if (!LocationUtils.isLocationServiceEnabled(activity)) {
            needMoveToMyLocation = true
            LocationUtils.requestTurnOnLocationSettings(activity)
        } else {
            val location = myLocation
            if (location != null && map4D != null) {
                animateToLatLngZoom(location.toLocationCoordinate())
            } else {
                needMoveToMyLocation = true
            }
            // Bound even when the camera already moved, so location updates keep coming.
            bindLocationService()
        }
    }

    /**
     * When already bound, the connection is reused and only the updates are restarted.
     */
    private fun bindLocationService() {
        val context = context ?: return
        if (!bound) {
            LocationUtils.bindLocationService(context, serviceConnection)
        } else {
            gpsLocationService?.startObserverLocationUpdate()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        @Suppress("DEPRECATION")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val activity = activity ?: return
        // Only the location permission request is handled; other request codes pass through
        // untouched.
        if (requestCode == locationPermissionCode) {
            if (LocationUtils.isLocationPermissionEnable(activity)) {
                if (!LocationUtils.isLocationServiceEnabled(activity)) {
                    LocationUtils.requestTurnOnLocationSettings(activity) {
                        needMoveToMyLocation = false
                        needStartFromMyLocationToDestination = false
                    }
                } else {
                    bindLocationService()
                }
            } else {
                // Without permission no location will arrive, so both pending actions are dropped.
                needMoveToMyLocation = false
                needStartFromMyLocationToDestination = false
                // No rationale after a denial means "never ask again": only app settings can grant it.
                if (!LocationUtils.isLocationPermissionRationale(activity)) {
                    LocationUtils.showOpenAppSettingsDialog(activity)
                } else {
                    Toast.makeText(activity, R.string.locationPermissionNotify, Toast.LENGTH_LONG).show()
                }
            }
        }
    }
    //endregion

    //region Search
    private fun openSearchScreen() {
        val context = context ?: return
        val intent = SearchActivity.newIntent(context)
        intent.putExtra(SearchActivity.searchActionKey, SearchAction.Search)
        intent.putExtra("location", mapCenter.toLocation())
        // The search screen gets the map centre and the zoom, which is 0.0 when there is no map.
        // Its result comes back through onActivityResult to onSearchResult.
        intent.putExtra(SearchActivity.zoomKey, map4D?.cameraPosition?.zoom ?: 0.0)
        startActivityForResult(intent, SearchActivity.searchActivityCode)
    }

    /**
     * The same text goes to the search bar and the results sheet title; empty text hides the clear
     * button.
     */
    private fun updateSearchText(text: String) {
        view?.findViewById<TextView>(R.id.discoverySearchText)?.text = text
        if (text.isEmpty()) {
            view?.findViewById<View>(R.id.discoveryClearSearch)?.hide()
        } else {
            view?.findViewById<View>(R.id.discoveryClearSearch)?.show()
        }
        view?.findViewById<TextView>(R.id.placeTypesTitle)?.text = text
    }

    /**
     * The type filters the search only when isSearchType is true and the type is non-empty. A
     * category pick passing ("Cafes", "cafe", true) searches with types ["cafe"]; typed text with
     * an empty type searches with none.
     */
    override fun searchPlaceByType(textSearch: String, type: String, isSearchType: Boolean) {
        val view = view ?: return
        updateSearchText(textSearch)
        placeOfTypePresenter.updateType(type)
        placeOfTypePresenter.updateMyLocation(myLocation?.toLocationCoordinate())
        val types = if (isSearchType && type.isNotEmpty()) arrayOf(type) else emptyArray()
        val center = mapCenter
        // The centre as "lat,lng", for example "21.0,105.8".
        val locationByString = "${center.latitude},${center.longitude}"

        hidePlaceDetailBottomSheet()
        hideDroppedPinBottomSheet()
        // The results sheet is hidden here because the load-state listener only sets the sheet up
        // while it is hidden, so the new results open it again.
        setPlaceTypesBottomSheetState(BottomSheetBehavior.STATE_HIDDEN)
        showBottomNavigationView(false)
        view.findViewById<ConstraintLayout>(R.id.placeDetailLoading)?.show()

        // Cancelling the previous job stops it from submitting data once the new search starts.
        searchJob?.cancel()
        searchJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                searchPlaces(textSearch, locationByString, types)
            } catch (e: Exception) {
                // Cancelled by a newer search, or the stream failed; the load states report errors.
            }
        }
    }

    @Throws(Exception::class)
    private suspend fun searchPlaces(query: String, locationByString: String, types: Array<String>) {
        if (!AppData.isTypeCached()) {
            try {
                withContext(Dispatchers.IO) {
                    cachePlaceTypesFromSearch()
                }
            } catch (e: Exception) {
                // ignored, the search still runs
            }
        }
        // Debounce plus collectLatest means only a result that stays unchanged for 600 ms reaches
        // the list, and a newer result cancels a pending UI update.
        placeViewModel.searchPlace(query, locationByString, types)
            .debounce(600)
            .collectLatest {
                // The list update runs on the main thread.
                withContext(Dispatchers.Main) {
                    updatePlaceList(it)
                }
            }
    }

    /**
     * submitData suspends while this PagingData is shown and returns when a newer one replaces it,
     * or when collectLatest cancels it.
     */
    suspend fun updatePlaceList(pagingData: PagingData<UiModel>) {
        placeOfTypeAdapter.submitData(pagingData)
    }

    /**
     * Always fetches on IO, even if cached; exceptions propagate and a null result caches nothing.
     */
    private suspend fun cachePlaceTypesFromSearch() = withContext(Dispatchers.IO) {
        // Returns without caching when the service gives null; unlike cachePlaceTypesIfNeeded,
        // errors are not caught here.
        val types = placeService.getPlaceTypeCategory()?.toMutableList() ?: return@withContext
        AppData.cachePlaceTypes(types)
    }

    /**
     * Fetches on IO only when AppData has no cached types; a null result caches nothing and any
     * exception is ignored.
     */
    private suspend fun cachePlaceTypesIfNeeded() {
        if (!AppData.isTypeCached()) {
            try {
                withContext(Dispatchers.IO) {
                    val types = placeService.getPlaceTypeCategory()?.toMutableList() ?: return@withContext
                    AppData.cachePlaceTypes(types)
                }
            } catch (ex: Exception) {
                // Failures while caching place types are ignored
            }
        }
    }

    /**
     * Places without a location get no pin. An empty type falls back to the place's first type, or
     * to "" when it has none; a non-empty type is used for every pin.
     */
    fun addPoiOfTypeToMap(places: List<Place>, type: String) {
        val map = map4D ?: return
        for (place in places) {
            // Earlier pages are already on the map; only places not drawn yet get a pin.
            if (placeOfTypeList.any { it === place || (place.id != null && it.id == place.id) }) continue
            val location = place.location ?: continue
            val poiType = type.ifEmpty { place.types?.firstOrNull() ?: "" }
            val poi = map.addPOI(
                MFPOIOptions()
                    .position(location.toLocationCoordinate())
                    .title(place.name ?: "")
                    .type(poiType)
                    .userData(place)
            )
            // Both lists grow together, one pin per newly added place, so their sizes stay equal.
            poiOfTypeList.add(poi)
            placeOfTypeList.add(place)
        }
    }

    /**
     * Replaces rather than appends, so the list always matches the given places minus those
     * without a location.
     */
    fun updatePlaceOfTypeCoordinateList(places: List<Place>) {
        placeOfTypeCoordinateList.clear()
        places.mapNotNullTo(placeOfTypeCoordinateList) { it.location?.toLocationCoordinate() }
    }

    fun clearPoiOfTypeOnMap() {
        poiOfTypeList.forEach { it.remove() }
        poiOfTypeList.clear()
    }

    fun clearUserPOI() {
        userPOI?.remove()
        userPOI = null
    }

    /**
     * Does nothing when called before initViews has set the behavior.
     */
    fun setPlaceTypesBottomSheetState(state: Int) {
        if (this::placeTypesBottomSheetBehavior.isInitialized) {
            placeTypesBottomSheetBehavior.state = state
        }
    }

    private fun isPlaceTypesBottomSheetShown(): Boolean {
        return this::placeTypesBottomSheetBehavior.isInitialized &&
                placeTypesBottomSheetBehavior.state != BottomSheetBehavior.STATE_HIDDEN
    }

    /**
     * Ends the text or category search: its list, its pins and the search text go; the category
     * shortcuts and the bottom navigation come back.
     */
    private fun closeSearchResults() {
        // Cancelling first stops a late page from drawing pins after they are cleared.
        searchJob?.cancel()
        setPlaceTypesBottomSheetState(BottomSheetBehavior.STATE_HIDDEN)
        clearPoiOfTypeOnMap()
        placeOfTypeList.clear()
        placeOfTypeCoordinateList.clear()
        updateSearchText("")
        view?.findViewById<HorizontalScrollView>(R.id.collapseLayout)?.show()
        view?.findViewById<ConstraintLayout>(R.id.placeDetailLoading)?.hide()
        // The bottom navigation comes back only when neither the detail nor the dropped-pin sheet
        // is open.
        showBottomNavigationView(!isPlaceDetailShown() && !isDroppedPinShown())
    }

    /**
     * After a detail or dropped pin closes: back to the search list when a search still has pins,
     * else the map with its shortcuts and bottom navigation.
     */
    private fun restoreSearchResultsOrMap() {
        // Results pins still on the map mean a search is active, so its sheet is collapsed back
        // into view.
        if (poiOfTypeList.isNotEmpty()) {
            setPlaceTypesBottomSheetState(BottomSheetBehavior.STATE_COLLAPSED)
            showBottomNavigationView(false)
        } else {
            view?.findViewById<HorizontalScrollView>(R.id.collapseLayout)?.show()
            showBottomNavigationView(true)
        }
    }

    /**
     * Moves first, then loads the detail; when the detail arrives, the camera moves again to the
     * detail's own location.
     */
    override fun flyToPlaceOfType(place: Place) {
        place.location?.let { animateToLatLngZoom(it.toLocationCoordinate()) }
        showPlaceDetail(place)
    }

    override fun onPlaceOfTypeDirectionButtonClick(place: Place) {
        startDirectionScreen(place)
    }

    override fun onSaveButtonClicked(place: Place, adapterPosition: Int) {
        // The adapter position goes to the save screen and comes back in the result, so
        // onActivityResult can redraw that row.
        openSaveToGroupScreen(place.id, place.name, null, adapterPosition)
    }

    override fun openImageSliderScreen(placeImages: Array<PhotoDetail>, position: Int) {
        val context = context ?: return
        val intent = ImageSliderActivity.newIntent(context)
        // The cast selects the Parcelable-array overload of putExtra.
        intent.putExtra(ImageSliderActivity.placeImageKey, placeImages as Array<Parcelable>)
        intent.putExtra(ImageSliderActivity.placeImagePositionKey, position)
        startActivity(intent)
    }

    override fun goToMoreTypeScreen() {
        val context = context ?: return
        // A picked category comes back through onActivityResult as a type search.
        startActivityForResult(CategoryListActivity.newIntent(context), CategoryListActivity.categoryListActivityCode)
    }
    //endregion

    //region Place detail
    private fun showPlaceDetailLoading() {
        // Each new request resets canCloseLoading, so a loading view the user closed earlier
        // doesn't hide this result.
        canCloseLoading = true
        showBottomNavigationView(false)
        view?.findViewById<ConstraintLayout>(R.id.placeDetailLoading)?.show()
    }

    /**
     * A place with an id opens its detail; one without (a bare location) opens as a dropped pin.
     */
    private fun showPlaceDetail(place: Place) {
        val id = place.id
        if (id.isNullOrEmpty()) {
            val location = place.location ?: return
            // The place's name, address and description are carried into the pin so the geocoder
            // is only asked when the address is missing.
            showDroppedPin(
                location.toLocationCoordinate(),
                Map4DBasePlace.LocationInfoDetail(null, place.name, location, place.address, place.description, null)
            )
            return
        }
        getPlaceDetail(id)
    }

    private fun getPlaceDetail(id: String) {
        showPlaceDetailLoading()
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val placeDetail = placeSearchService?.getPlaceDetail(id)
                // A null result takes the failure path in onPlaceDetailLoaded.
                onPlaceDetailLoaded(placeDetail, R.string.getObjectError)
            } catch (ex: Exception) {
                onPlaceDetailFailed(R.string.getObjectError)
            }
        }
    }

    /**
     * Buildings are fetched with getObjectDetail and share the same error text as places.
     */
    private fun getBuildingDetail(id: String) {
        showPlaceDetailLoading()
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val buildingDetail = placeSearchService?.getObjectDetail(id)
                onPlaceDetailLoaded(buildingDetail, R.string.getObjectError)
            } catch (ex: Exception) {
                onPlaceDetailFailed(R.string.getObjectError)
            }
        }
    }

    /**
     * destinationPlaceDetail is updated even when the result is not shown, because the user closed
     * the loading view.
     */
    private fun onPlaceDetailLoaded(placeDetail: Map4DBasePlace?, errorId: Int) {
        if (placeDetail == null) {
            onPlaceDetailFailed(errorId)
            return
        }
        destinationPlaceDetail = placeDetail
        if (canCloseLoading) {
            showPlaceDetailInfoByBasePlace(placeDetail)
        }
    }

    /**
     * Offline gets the network dialog; any other failure a short toast.
     */
    private fun onPlaceDetailFailed(errorId: Int) {
        // The loading view is hidden in every case; the rest runs only if the user had not already
        // closed it.
        view?.findViewById<ConstraintLayout>(R.id.placeDetailLoading)?.hide()
        if (!canCloseLoading) return
        restoreSearchResultsOrMap()
        val context = context ?: return
        if (!NetworkUtils.getInstance(context.applicationContext).isConnected()) {
            activity?.let { AlertUtils.showOkDialogAlert(it, R.string.alert_notice, R.string.networkAlert) }
        } else {
            Toast.makeText(context, errorId, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Callers needn't close other views first: this hides the loading view, the dropped pin, the
     * results sheet and the shortcuts itself.
     */
    fun showPlaceDetailInfoByBasePlace(map4DBasePlace: Map4DBasePlace) {
        val view = view ?: return
        destinationPlaceDetail = map4DBasePlace
        view.findViewById<ConstraintLayout>(R.id.placeDetailLoading)?.hide()
        hideDroppedPinBottomSheet()
        setPlaceTypesBottomSheetState(BottomSheetBehavior.STATE_HIDDEN)
        view.findViewById<HorizontalScrollView>(R.id.collapseLayout)?.hide()
        showBottomNavigationView(false)

        val name: String?
        val address: String?
        val location: Location?
        val photos: Array<PhotoDetail>?
        val description: String?
        var metadata: Array<MetaData>? = null
        // Each kind fills the same fields. Only PlaceDetail sets metadata, so only it can get an
        // article tab; buildings have no photos or description.
        when (map4DBasePlace) {
            is Map4DBasePlace.PlaceDetail -> {
                name = map4DBasePlace.name
                address = map4DBasePlace.address
                location = map4DBasePlace.location
                photos = map4DBasePlace.photos
                description = map4DBasePlace.description
                metadata = map4DBasePlace.metadata
            }
            is Map4DBasePlace.BuildingDetail -> {
                name = map4DBasePlace.name
                address = map4DBasePlace.address
                location = map4DBasePlace.location
                photos = null
                description = null
            }
            is Map4DBasePlace.PlaceEditModel -> {
                name = map4DBasePlace.name
                address = MapUtils.getAddressFromAddressComponents(map4DBasePlace.addressComponents ?: emptyList())
                location = map4DBasePlace.location
                photos = map4DBasePlace.photos?.toTypedArray()
                description = map4DBasePlace.description
            }
            is Map4DBasePlace.LocationInfoDetail -> {
                // A location has no tabs of its own: it shows in the dropped-pin sheet.
                showDroppedPin(map4DBasePlace.location?.toLocationCoordinate() ?: return, map4DBasePlace)
                return
            }
        }

        // Without a name the address becomes the title, so a building with only an address shows
        // it in both lines.
        view.findViewById<TextView>(R.id.placeDetailName)?.text = name ?: address ?: ""
        view.findViewById<TextView>(R.id.placeDetailAddress)?.text = address ?: ""

        // The adapter gets the photos even when null or empty; only the strip's visibility depends
        // on them.
        placeDetailImageAdapter.updatePlaceImageList(photos)
        if (photos.isNullOrEmpty()) {
            view.findViewById<RecyclerView>(R.id.placeDetailImageList)?.hide()
        } else {
            view.findViewById<RecyclerView>(R.id.placeDetailImageList)?.show()
        }

        updatePlaceInfoTabs(map4DBasePlace, description, photos, metadata)

        // Only PlaceDetail can have VR360 metadata, so other kinds hide the button right away.
        if (map4DBasePlace is Map4DBasePlace.PlaceDetail) {
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                updatePlaceInfoDetail(map4DBasePlace)
            }
        } else {
            showVR360Button(false)
        }

        // The camera moves after the views are filled; a null location leaves it where it is.
        location?.let { animateToLatLngZoom(it.toLocationCoordinate()) }
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    /**
     * The general tab always shows; the detail, photo and article tabs only when the place has a
     * description, photos or articles.
     */
    private fun updatePlaceInfoTabs(
        map4DBasePlace: Map4DBasePlace,
        description: String?,
        photos: Array<PhotoDetail>?,
        metadata: Array<MetaData>?
    ) {
        val isBuildingType = map4DBasePlace is Map4DBasePlace.BuildingDetail
        // Each value is a factory lambda, so no tab fragment is created here; the adapter calls
        // them when it needs a page.
        val tabs = mutableMapOf<Int, () -> Fragment>()
        // The order of tabs in the pager: general first, then detail, photo and article when
        // present. A place with photos but no description gets [general, photo].
        val tabOrder = mutableListOf<Int>()
        tabs[GENERAL_TAB_INDEX] = { GeneralTabFragment.newInstance(map4DBasePlace, isBuildingType) }
        tabOrder.add(GENERAL_TAB_INDEX)
        if (!description.isNullOrEmpty()) {
            tabs[DETAIL_TAB_INDEX] = { DetailTabFragment.newInstance(description) }
            tabOrder.add(DETAIL_TAB_INDEX)
        }
        if (!photos.isNullOrEmpty()) {
            tabs[PHOTO_TAB_INDEX] = { PhotoTabFragment.newInstance(photos) }
            tabOrder.add(PHOTO_TAB_INDEX)
        }
        // Every metadata entry other than a VR360 view is an article.
        val articles = metadata?.filter { !it.type.equals(MetaDataType.VR360.type) }?.toTypedArray()
        if (!articles.isNullOrEmpty()) {
            tabs[ARTICLE_TAB_INDEX] = { ArticleTabFragment.newInstance(articles) }
            tabOrder.add(ARTICLE_TAB_INDEX)
        }
        val viewPager = view?.findViewById<ViewPager2>(R.id.placeDetailViewPager) ?: return
        val tabLayout = view?.findViewById<TabLayout>(R.id.placeDetailTabLayout) ?: return
        // A fresh adapter for each place: a FragmentStateAdapter keeps the fragments it made by
        // position, so the old place's tabs would stay.
        val placeInfoAdapter = PlaceInfoAdapter(this)
        placeInfoAdapter.updateTabOrder(tabOrder)
        placeInfoAdapter.updateTabFragment(tabs)
        // The old mediator is detached before the new adapter is set, so it stops listening to the
        // pager.
        tabLayoutMediator?.detach()
        viewPager.adapter = placeInfoAdapter
        // Titles follow each position's index key, not the position itself: with [general, photo],
        // position 1 is titled Photo.
        tabLayoutMediator = TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = getString(
                when (placeInfoAdapter.getIndexForTab(position)) {
                    DETAIL_TAB_INDEX -> R.string.discoveryTabDetail
                    PHOTO_TAB_INDEX -> R.string.discoveryTabPhoto
                    ARTICLE_TAB_INDEX -> R.string.discoveryTabArticle
                    else -> R.string.discoveryTabGeneral
                }
            )
        }.also { it.attach() }
    }

    private suspend fun updatePlaceInfoDetail(placeDetail: Map4DBasePlace.PlaceDetail) {
        val metas = MetaDataUtils.getMetaDataFollowType(placeDetail.metadata, MetaDataType.VR360)
        // Null or empty VR360 metadata hides the button; any entry shows it.
        showVR360Button(metas != null && metas.isNotEmpty())
    }

    fun showVR360Button(isShow: Boolean) {
        if (isShow) {
            view?.findViewById<View>(R.id.placeDetailVR360Button)?.show()
        } else {
            view?.findViewById<View>(R.id.placeDetailVR360Button)?.hide()
        }
    }

    private fun isPlaceDetailShown(): Boolean {
        return this::bottomSheetBehavior.isInitialized &&
                bottomSheetBehavior.state != BottomSheetBehavior.STATE_HIDDEN
    }

    fun hidePlaceDetailBottomSheet() {
        if (this::bottomSheetBehavior.isInitialized) {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        }
        view?.findViewById<RecyclerView>(R.id.placeDetailImageList)?.hide()
    }

    /**
     * Takes the application context now, so the coroutine needs nothing from the fragment's
     * context to read the token.
     */
    private fun getPlaceEdit(id: String) {
        val appContext = context?.applicationContext ?: return
        showPlaceDetailLoading()
        viewLifecycleOwner.lifecycleScope.launch {
            getPlaceEdit(appContext, id)
        }
    }

    /**
     * Fetches the editable detail of a place by id and shows it, or hides the loading view and
     * reports the failure.
     */
    private suspend fun getPlaceEdit(appContext: Context, id: String) {
        try {
            // Without a token the request is sent with an empty bearer value.
            val token = LoginClient.getInstance(appContext).tokenInfo?.access_token ?: ""
            val response = placeSearchService?.getPlaceEdit("Bearer $token", id)
            // A null response throws here and is reported by the catch block below.
            destinationPlaceDetail = response!!.result
            // When canCloseLoading is false the result is only stored and nothing is shown.
            if (canCloseLoading) {
                // A null result falls through to the error toast below.
                if(destinationPlaceDetail!=null){
                    showPlaceDetailInfoByBasePlace(destinationPlaceDetail!!)
                    return
                }
                val placeDetailLoading =
                    requireView().findViewById<ConstraintLayout>(R.id.placeDetailLoading)
                showBottomNavigationView(true)
                placeDetailLoading?.hide()
                if (context != null) {
                    Toast.makeText(
                        context!!,
                        R.string.errorWhenGetPlaceEdit,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        } catch (ex: Exception) {
            // Any failure, including a null response, brings back the bottom navigation and hides
            // the loading view before it is reported.
            showBottomNavigationView(true)
            val placeDetailLoading =
                requireView().findViewById<ConstraintLayout>(R.id.placeDetailLoading)
            placeDetailLoading?.hide()
            // A detached fragment has no context, so it stops here once the loading view is hidden.
            val applicationContext = context?.applicationContext ?: return
            // Offline gets a network dialog; any other failure gets the short error toast.
            if (!NetworkUtils.getInstance(applicationContext).isConnected()) {
                if (activity != null) {
                    AlertUtils.showOkDialogAlert(
                        activity!!,
                        R.string.alert_notice,
                        R.string.networkAlert
                    )
                }
            }else if (context != null) {
                Toast.makeText(
                    context!!,
                    R.string.errorWhenGetPlaceEdit,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
    //endregion

    //region Detail buttons
    private fun getPlaceLocation(place: Map4DBasePlace?): Location? {
        // Each kind keeps its location in its own field; null gives null.
        return when (place) {
            is Map4DBasePlace.PlaceDetail -> place.location
            is Map4DBasePlace.BuildingDetail -> place.location
            is Map4DBasePlace.PlaceEditModel -> place.location
            is Map4DBasePlace.LocationInfoDetail -> place.location
            null -> null
        }
    }

    /**
     * Turns any detail kind into a Place for the direction, save and share actions.
     */
    private fun asPlace(place: Map4DBasePlace?): Place? {
        return when (place) {
            is Map4DBasePlace.PlaceDetail -> place.toPlace()
            is Map4DBasePlace.BuildingDetail -> place.toPlace()
            is Map4DBasePlace.PlaceEditModel -> place.toPlace()
            is Map4DBasePlace.LocationInfoDetail -> place.toPlace()
            null -> null
        }
    }

    fun startDirectionScreen() {
        startDirectionScreen(asPlace(destinationPlaceDetail))
    }

    /**
     * The place is the destination; my location, when known, is the start.
     */
    private fun startDirectionScreen(place: Place?) {
        val context = context ?: return
        place ?: return
        val intent = DirectionActivity.newIntent(context)
        intent.putExtra(DirectionActivity.destinationPointKey, place)
        // Without a location the direction screen gets neither the start flag nor my location.
        myLocation?.let {
            intent.putExtra(DirectionActivity.startPointKey, true)
            intent.putExtra(DirectionActivity.myLocationKey, it)
        }
        intent.putExtra(DirectionActivity.mapCenterKey, mapCenter)
        startActivity(intent)
    }

    /**
     * Without a location fix yet, navigation starts when the first fix arrives (the receiver sees
     * needStartFromMyLocationToDestination).
     */
    fun startNavigationScreen() {
        // Returns quietly when the shown item has no location.
        val context = context ?: return
        val activity = activity ?: return
        val destination = getPlaceLocation(destinationPlaceDetail) ?: return
        val start = myLocation
        // With no location yet, the request is remembered, and permission, location settings or
        // the service are asked for first; the receiver starts navigation once a location arrives.
        if (start == null) {
            needStartFromMyLocationToDestination = true
            if (!LocationUtils.isLocationPermissionEnable(activity)) {
                LocationUtils.requestLocationPermission(activity)
            } else if (!LocationUtils.isLocationServiceEnabled(activity)) {
                LocationUtils.requestTurnOnLocationSettings(activity) {
                    needStartFromMyLocationToDestination = false
                }
            } else {
                bindLocationService()
            }
            return
        }
        // Route 0 is the first route.
        val intent = NavigationActivity.newIntent(context)
        intent.putExtra("startLocationKey", start)
        intent.putExtra("destinationKey", destination)
        intent.putExtra("routeIndexKey", 0)
        startActivity(intent)
    }

    /**
     * When not signed in, the user is asked, and yes opens the login screen; the action that asked
     * is not retried after login.
     */
    private fun isLoginOrAsk(): Boolean {
        val activity = activity ?: return false
        if (LoginClient.getInstance(activity.applicationContext).isLogin()) return true
        AlertUtils.showYesNoDialogAlert(activity, R.string.alert_notice, R.string.loginAlert, {
            startActivity(LoginActivity.newIntent(activity))
        })
        return false
    }

    /**
     * A null place saves the one the sheet shows. isLocation saves it as a location (a dropped pin
     * or an edit request with no place) rather than as a place.
     */
    fun savePlace(place: Place?, isLocation: Boolean) {
        val target = place ?: asPlace(destinationPlaceDetail) ?: return
        if (isLocation) {
            // The name falls back to the address for both the saved location's name and the save
            // screen's title.
            val locationInfos = LocationInfos(target.id, target.name ?: target.address, target.location, target.address, target.description)
            openSaveToGroupScreen(null, target.name ?: target.address, locationInfos, -1)
        } else {
            openSaveToGroupScreen(target.id, target.name, null, -1)
        }
    }

    /**
     * position -1 marks no list row; onActivityResult redraws only rows at 0 or above.
     */
    private fun openSaveToGroupScreen(placeId: String?, placeName: String?, locationInfos: LocationInfos?, position: Int) {
        if (!isLoginOrAsk()) return
        val context = context ?: return
        val intent = SaveToGroupActivity.newIntent(context)
        if (locationInfos != null) {
            intent.putExtra(SaveToGroupActivity.saveLocationKey, locationInfos)
            intent.putExtra(SaveToGroupActivity.locationIdKey, locationInfos.id ?: "")
        } else {
            intent.putExtra(SaveToGroupActivity.placeIdKey, placeId ?: "")
        }
        intent.putExtra(SaveToGroupActivity.placeNameKey, placeName ?: "")
        intent.putExtra(SaveToGroupActivity.positionKey, position)
        startActivityForResult(intent, SaveToGroupActivity.saveToGroupActivityCode)
    }

    /**
     * Brings the saved state of the shown place, its list row and the dropped pin up to date.
     */
    private fun updateSavedState() {
        // An item counts as saved when AppData holds group ids for it. An edit request checks its
        // placeId, or its own id as a location id when it has no place id.
        val isSaved = when (val place = destinationPlaceDetail) {
            is Map4DBasePlace.PlaceDetail -> AppData.getGroupIds(place.id ?: "").isNotEmpty()
            is Map4DBasePlace.BuildingDetail -> AppData.getGroupIds(place.id ?: "").isNotEmpty()
            is Map4DBasePlace.PlaceEditModel -> place.placeId?.let { AppData.getGroupIds(it).isNotEmpty() }
                ?: AppData.getGroupIdsFromLocationId(place.id ?: "").isNotEmpty()
            is Map4DBasePlace.LocationInfoDetail -> AppData.getGroupIdsFromLocationId(place.id ?: "").isNotEmpty()
            null -> false
        }
        // Only general tabs that currently have a view get the new state.
        childFragmentManager.fragments.filterIsInstance<GeneralTabFragment>()
            .filter { it.view != null }
            .forEach { it.updateSavedButton(isSaved) }
        updateDroppedPinSaveButton(isSaved)
    }

    fun onShare() {
        val place = destinationPlaceDetail ?: return
        val id = when (place) {
            is Map4DBasePlace.PlaceDetail -> place.id
            is Map4DBasePlace.BuildingDetail -> place.id
            is Map4DBasePlace.PlaceEditModel -> place.placeId
            is Map4DBasePlace.LocationInfoDetail -> null
        }
        val location = getPlaceLocation(place)
        // A place links by id, else by coordinates: a dropped pin at 21.0, 105.8 links to
        // location/21.0,105.8 under shareLink. Without an id or a location nothing is shared.
        val link = if (!id.isNullOrEmpty()) {
            "${BuildConfig.shareLink}place/detail/$id"
        } else if (location != null) {
            "${BuildConfig.shareLink}location/${location.lat},${location.lng}"
        } else return
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, link)
        intent.putExtra(Intent.EXTRA_SUBJECT, asPlace(place)?.name ?: "")
        startActivity(Intent.createChooser(intent, getString(R.string.shareBuildingVia)))
    }

    fun onQRCodeButtonClick() {
        val location = getPlaceLocation(destinationPlaceDetail) ?: return
        // The QR dialog gets only the location, so it works for every kind of item.
        QRCodeDialogFragment.newInstance(location).show(childFragmentManager, QRCodeDialogFragment.qrCodeTag)
    }

    fun onVR360ButtonClick() {
        val place = destinationPlaceDetail ?: return
        // Launched on the main dispatcher because openVR360ForPlace is a suspend function that
        // starts activities and shows alerts.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            openVR360ForPlace(place)
        }
    }

    /**
     * Only PlaceDetail can yield VR360 entries; building, location and edit details always show the
     * no-VR360 alert.
     */
    private suspend fun openVR360ForPlace(place: Map4DBasePlace) {
        when (place) {
            is Map4DBasePlace.PlaceDetail -> {
                val vr = MetaDataUtils.getMetaDataFollowType(
                    place.metadata,
                    MetaDataType.VR360
                ).toTypedArray()
                // With no entries the alert appears only while attached to an activity.
                if (vr.isEmpty()) {
                    activity?.let {
                        AlertUtils.showOkDialogAlert(
                            it,
                            R.string.alert_notice,
                            R.string.noVR360
                        )
                    }
                } else if (vr.size == 1) {
                    // A single entry opens directly; null content does nothing.
                    vr[0].content?.let {
                        openVR360View(it)
                    }
                } else {
                    // Several entries go to VR360Activity as an array under the "placeVR360Key" extra;
                    // the cast picks putExtra's Parcelable-array overload, which the activity reads.
                    context?.let {
                        val intent = VR360Activity.newIntent(it)
                        intent.putExtra("placeVR360Key", vr as Array<Parcelable>)
                        startActivity(intent)
                    }
                }
            }
            is Map4DBasePlace.BuildingDetail -> {
                activity?.let {
                    AlertUtils.showOkDialogAlert(
                        it,
                        R.string.alert_notice,
                        R.string.noVR360
                    )
                }
            }
            is Map4DBasePlace.LocationInfoDetail -> {
                activity?.let {
                    AlertUtils.showOkDialogAlert(
                        it,
                        R.string.alert_notice,
                        R.string.noVR360
                    )
                }
            }
            is Map4DBasePlace.PlaceEditModel -> {
                activity?.let {
                    AlertUtils.showOkDialogAlert(
                        it,
                        R.string.alert_notice,
                        R.string.noVR360
                    )
                }
            }
        }
    }

    /**
     * URLs without a scheme get an https prefix, as in VR360Activity.
     */
    fun openVR360View(url: String) {
        val context = context ?: return
        val correctedUrl = if (MapUtils.isURL(url)) url else "https:$url"
        val intent = VR360ViewerActivity.newIntent(context)
        intent.putExtra(VR360ViewerActivity.urlKey, correctedUrl)
        startActivity(intent)
    }

    fun onPhoneNumberClick() {
        val phoneNumber = when (val place = destinationPlaceDetail) {
            is Map4DBasePlace.PlaceDetail -> place.phoneNumber
            is Map4DBasePlace.PlaceEditModel -> place.phoneNumber
            else -> null
        }
        if (phoneNumber.isNullOrEmpty()) return
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber")))
    }

    fun onWebsiteClick() {
        val website = when (val place = destinationPlaceDetail) {
            is Map4DBasePlace.PlaceDetail -> place.website
            is Map4DBasePlace.PlaceEditModel -> place.website
            else -> null
        }
        if (website.isNullOrEmpty()) return
        val url = if (MapUtils.isURL(website)) website else "https://$website"
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * A place gets the edit-or-delete choice; an approved edit request the same for its place; a
     * pending one is edited again as a request.
     */
    fun onEditPlaceButtonClick() {
        if (!isLoginOrAsk()) return
        when (val place = destinationPlaceDetail) {
            is Map4DBasePlace.PlaceDetail -> {
                EditPlaceFragment.newInstance(place).show(childFragmentManager, EditPlaceFragment.editPlaceFragmentTag)
            }
            is Map4DBasePlace.PlaceEditModel -> {
                // The status is compared after lowercasing, so "Approved" and "APPROVED" both
                // count.
                if (place.status?.lowercase() == "approved") {
                    EditPlaceFragment.newInstance(place.toPlaceDetail()).show(childFragmentManager, EditPlaceFragment.editPlaceFragmentTag)
                } else {
                    val context = context ?: return
                    val intent = SuggestAddNewPlaceActivity.newIntent(context)
                    intent.putExtra("placeDetailKey", place.toPlaceDetail())
                    // The cast picks putExtra's Parcelable overload for the request type.
                    intent.putExtra(SuggestAddNewPlaceActivity.requestTypeKey, RequestTypeForPlace.UPDATE_REQUEST as Parcelable)
                    intent.putExtra(SuggestAddNewPlaceActivity.requestEditRequestIdKey, place.id)
                    startActivity(intent)
                }
            }
            else -> {}
        }
    }

    fun openContentContributionScreen() {
        if (!isLoginOrAsk()) return
        val context = context ?: return
        // Returns through onActivityResult, which fetches and shows the submitted edit request.
        startActivityForResult(
            ContentContributionActivity.newIntent(context),
            ContentContributionActivity.contentContributionActivityCode
        )
    }
    //endregion

    //region Dropped pin
    /**
     * A tap on the map drops a pin there; its address comes from the geocoder unless the location
     * already has one.
     */
    private fun showDroppedPin(
        coordinate: MFLocationCoordinate,
        locationInfoDetail: Map4DBasePlace.LocationInfoDetail =
            Map4DBasePlace.LocationInfoDetail(null, null, coordinate.toLocation(), null, null, null)
    ) {
        val view = view ?: return
        // The pin becomes the shown item, so every circle button now acts on this location.
        destinationPlaceDetail = locationInfoDetail
        hidePlaceDetailBottomSheet()
        setPlaceTypesBottomSheetState(BottomSheetBehavior.STATE_HIDDEN)
        view.findViewById<HorizontalScrollView>(R.id.collapseLayout)?.hide()
        showBottomNavigationView(false)

        droppedPinMarker?.remove()
        // The (0.5, 1.0) anchor puts the bottom middle of the pin icon on the tapped point.
        droppedPinMarker = addMarker(R.drawable.ic_marker_red_44dp, coordinate, 0.5f, 1.0f)

        updateDroppedPinView(locationInfoDetail)
        // The saved state is set before any address lookup, from the detail as passed in.
        updateSavedState()
        droppedPinBottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED

        if (locationInfoDetail.address.isNullOrEmpty()) {
            view.findViewById<View>(R.id.droppedPinProgressBar)?.show()
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    val geoCode = placeService.getGeoCode(coordinate)
                    // A newer pin replaces this one before the address arrives: nothing to update.
                    if (destinationPlaceDetail !== locationInfoDetail) return@launch
                    if (geoCode != null) {
                        // The new detail keeps a given name over the geocoder's name and takes the
                        // geocoder's address and address components.
                        val detail = Map4DBasePlace.LocationInfoDetail(
                            locationInfoDetail.id,
                            locationInfoDetail.name ?: geoCode.name,
                            locationInfoDetail.location,
                            geoCode.address,
                            locationInfoDetail.description,
                            geoCode.addressComponents,
                            locationInfoDetail.isDroppedPin,
                            locationInfoDetail.isSaved
                        )
                        destinationPlaceDetail = detail
                        updateDroppedPinView(detail)
                    }
                } catch (ex: Exception) {
                    if (destinationPlaceDetail === locationInfoDetail) {
                        this@DiscoveryFragment.view?.findViewById<TextView>(R.id.droppedPinAddress)
                            ?.setText(R.string.getAddressInfoError)
                    }
                } finally {
                    // The spinner is hidden whether or not this pin is still the shown item.
                    this@DiscoveryFragment.view?.findViewById<View>(R.id.droppedPinProgressBar)?.hide()
                }
            }
        } else {
            view.findViewById<View>(R.id.droppedPinProgressBar)?.hide()
        }
    }

    private fun updateDroppedPinView(locationInfoDetail: Map4DBasePlace.LocationInfoDetail) {
        val view = view ?: return
        val location = locationInfoDetail.location
        // Six decimals with a US locale so the decimal mark is a point: 21.0285, 105.8542 shows as
        // "21.028500, 105.854200".
        val coordinateText = location?.let { String.format(Locale.US, "%.6f, %.6f", it.lat, it.lng) } ?: ""
        view.findViewById<TextView>(R.id.droppedPinName)?.text =
            locationInfoDetail.name ?: getString(R.string.discoveryDroppedPin)
        view.findViewById<TextView>(R.id.droppedPinAddress)?.text =
            locationInfoDetail.address ?: ""
        view.findViewById<TextView>(R.id.droppedPinCoordinate)?.text = coordinateText
    }

    private fun updateDroppedPinSaveButton(isSaved: Boolean) {
        view?.findViewById<ImageView>(R.id.droppedPinSaveIcon)?.setImageResource(
            if (isSaved) R.drawable.ic_save_white_16dp else R.drawable.ic_save_yellow_16dp
        )
        view?.findViewById<View>(R.id.droppedPinSaveButton)?.setBackgroundResource(
            if (isSaved) R.drawable.circle_blue_background else R.drawable.white_circle_background_with_stroke
        )
    }

    private fun isDroppedPinShown(): Boolean {
        return this::droppedPinBottomSheetBehavior.isInitialized &&
                droppedPinBottomSheetBehavior.state != BottomSheetBehavior.STATE_HIDDEN
    }

    /**
     * Also removes the marker, so every path that hides the sheet clears the pin from the map.
     */
    fun hideDroppedPinBottomSheet() {
        if (this::droppedPinBottomSheetBehavior.isInitialized) {
            droppedPinBottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        }
        droppedPinMarker?.remove()
        droppedPinMarker = null
    }

    /**
     * Built with isDroppedPin false and isSaved true, since it comes from a saved group; a
     * location without coordinates does nothing.
     */
    private fun showSavedLocation(locationInfos: LocationInfos) {
        val location = locationInfos.location ?: return
        animateToLatLngZoom(location.toLocationCoordinate())
        showDroppedPin(
            location.toLocationCoordinate(),
            Map4DBasePlace.LocationInfoDetail(
                locationInfos.id, locationInfos.name, location, locationInfos.address,
                locationInfos.description, null, false, true
            )
        )
    }
    //endregion

    //region Saved groups on the map
    fun showListOnMap(locationGroup: LocationGroup) {
        // The group is remembered before the token check; without a token nothing is drawn.
        locationGroupOnMap = locationGroup
        val token = context?.applicationContext?.let {
            LoginClient.getInstance(it).tokenInfo?.access_token
        } ?: return
        // Runs in the fragment's lifecycleScope rather than the view's, so it is tied to the
        // fragment's lifetime.
        lifecycleScope.launch {
            showListOnMap("Bearer $token", locationGroup)
        }
    }

    @Throws(Exception::class)
    private suspend fun showListOnMap(authorization: String, locationGroup: LocationGroup?) {
        val groupDetail: LocationGroup?
        try {
            // A null group still triggers the request, with an empty id.
            val id = locationGroup?.id ?: ""
            groupDetail = placeService.getPlaceGroupDetail(authorization, id)
        } catch (e: Exception) {
            // If the fetch fails, the map is left as it was and nothing is cleared.
            return
        }
        try {
            groupDetail ?: return
            // Old markers are cleared before the new group is drawn, so the group replaces them.
            clearPlacesOnMapPOI()
            withContext(Dispatchers.Main) {
                // A null list skips that layer only.
                groupDetail.placeInfos?.let(::showPlaceOnMap)
                groupDetail.locationInfos?.let(::showDroppedPinListOnMap)
            }
        } catch (e: Exception) {
            // ignored
        }
    }

    fun hideListOnMap() {
        locationGroupOnMap = null
        clearPlacesOnMapPOI()
    }

    /**
     * Draws the shown group again, after its places changed.
     */
    fun updateShowPOIOfGroupOnMap() {
        locationGroupOnMap?.let { showListOnMap(it) }
    }

    /**
     * Adds pins on top of the group already drawn; duplicates are not checked.
     */
    fun addPlaceToPOIOfGroupOnMap(placeAddedList: MutableList<Place>) {
        if (locationGroupOnMap == null) return
        showPlaceOnMap(placeAddedList.toTypedArray())
    }

    /**
     * Places get yellow icons and locations red ones; both go into placesOnMapPOIList, so one
     * clear removes all of them.
     */
    fun showPlaceOnMap(places: Array<Place>) {
        val map = map4D ?: return
        for (place in places) {
            val location = place.location ?: continue
            val poi = map.addPOI(
                MFPOIOptions()
                    .position(location.toLocationCoordinate())
                    .title(place.name ?: "")
                    .icon(MFBitmapDescriptorFactory.fromResource(R.drawable.ic_place_yellow_24dp))
                    .userData(place)
            )
            placesOnMapPOIList.add(poi)
        }
    }

    fun showDroppedPinListOnMap(locationInfos: Array<LocationInfos>) {
        val map = map4D ?: return
        for (locationInfo in locationInfos) {
            val location = locationInfo.location ?: continue
            val poi = map.addPOI(
                MFPOIOptions()
                    .position(location.toLocationCoordinate())
                    .title(locationInfo.name ?: locationInfo.address ?: "")
                    .icon(MFBitmapDescriptorFactory.fromResource(R.drawable.ic_marker_red_44dp))
                    .userData(locationInfo)
            )
            placesOnMapPOIList.add(poi)
        }
    }

    fun clearPlacesOnMapPOI() {
        placesOnMapPOIList.forEach { it.remove() }
        placesOnMapPOIList.clear()
    }

    /**
     * A saved place flies to its detail; a saved location to its pin; null does nothing.
     */
    fun flyToPlaceSaved(place: BasePlace?) {
        when (place) {
            is Place -> flyToPlaceOfType(place)
            is LocationInfos -> showSavedLocation(place)
            else -> {}
        }
    }

    /**
     * A place listed in a building; it flies to the building when it has no location of its own.
     */
    fun flyToPlaceSaved(place: Place, buildingDetail: Map4DBasePlace.BuildingDetail) {
        (place.location ?: buildingDetail.location)?.let { animateToLatLngZoom(it.toLocationCoordinate()) }
        showPlaceDetail(place)
    }
    //endregion

    //region Smart code and links
    /**
     * /place/…/<code> links open that smart code's place; /direction links are HomeActivity's.
     */
    fun handleDeepLink(intent: Intent) {
        // Links for any other host are ignored. For a matching link the last path segment is the
        // code: /place/abc/XYZ gives XYZ.
        val data = intent.data ?: return
        if (data.host != "links.example") return
        val pathSegments = data.pathSegments
        if (pathSegments.size >= 2 && pathSegments.contains("place")) {
            showSmartCodePlace(pathSegments[pathSegments.size - 1])
        }
    }

    fun showSmartCodePlace(smartCode: String) {
        val activity = activity ?: return
        if (smartCode.isEmpty()) {
            AlertUtils.showOkDialogAlert(activity, R.string.alert_notice, R.string.errorSmartCodeNotMatch)
            return
        }
        // The callback may arrive after the fragment detaches, so the activity is read again
        // inside it and nothing shows without one.
        smartCodeService.searchSmartCode(smartCode, object : ApiCallback<SmartCodeInfo> {
            override fun onSuccess(data: SmartCodeInfo?, message: String?) {
                val location = data?.location
                if (data == null || location == null) {
                    this@DiscoveryFragment.activity?.let {
                        AlertUtils.showOkDialogAlert(it, R.string.alert_notice, R.string.errorSmartCodeNotMatch)
                    }
                    return
                }
                // A matching code opens as a dropped pin built from the smart code's data.
                animateToLatLngZoom(location.toLocationCoordinate())
                showDroppedPin(location.toLocationCoordinate(), data.toLocationInfoDetail())
            }

            override fun onError(code: String, message: String?) {
                val activity = this@DiscoveryFragment.activity ?: return
                if (!NetworkUtils.getInstance(activity.applicationContext).isConnected()) {
                    AlertUtils.showOkDialogAlert(activity, R.string.alert_notice, R.string.networkAlert)
                } else {
                    AlertUtils.showOkDialogAlert(activity, R.string.alert_notice, R.string.errorSmartCodeNotMatch)
                }
            }
        })
    }
    //endregion

    //region Sign-in
    private fun onAccountButtonClick() {
        // Signed in opens the drawer; otherwise the login screen opens.
        val homeActivity = MapUtils.getHomeActivity(activity) ?: return
        if (LoginClient.getInstance(homeActivity.applicationContext).isLogin()) {
            homeActivity.openDrawerLayout()
        } else {
            startActivity(LoginActivity.newIntent(homeActivity))
        }
    }

    /**
     * Loads the signed-in user's profile for the drawer and the saved groups into AppData.
     */
    fun login(tokenInfo: TokenInfo?) {
        val accessToken = tokenInfo?.access_token ?: return
        val appContext = context?.applicationContext ?: activity?.applicationContext ?: return
        // Two requests run side by side: the profile in a coroutine, the saved groups through the
        // presenter's callback.
        lifecycleScope.launch {
            try {
                val userInfo = placeService.getUserInfo("Bearer $accessToken") ?: return@launch
                LoginClient.getInstance(appContext).updateUserInfo(userInfo)
                MapUtils.getHomeActivity(activity)?.updateUserInfoView(userInfo)
            } catch (ex: Exception) {
                Toast.makeText(appContext, R.string.discoveryUserInfoError, Toast.LENGTH_SHORT).show()
            }
        }
        placeGroupServicePresenter.getMyListLocation(tokenInfo, object : ApiCallback<Array<LocationGroup>> {
            override fun onSuccess(data: Array<LocationGroup>?, message: String?) {
                // A null array leaves AppData as it was; then the saved state of the shown item is
                // refreshed.
                data ?: return
                lifecycleScope.launch {
                    updateAppData(data)
                    updateSavedState()
                }
            }

            override fun onError(code: String, message: String?) {}
        })
    }

    @Throws(Exception::class)
    private suspend fun updateAppData(locationGroups: Array<LocationGroup>) {
        // The array is passed to AppData unchanged, including when it is empty.
        AppData.updateMyListLocationData(locationGroups)
    }

    /**
     * Signing out forgets the saved groups, their pins and the stored refresh token.
     */
    fun logout() {
        val appContext = context?.applicationContext ?: return
        LoginClient.getInstance(appContext).logout(object : LoginClient.OnLogoutResult {
            override fun onSuccess() {
                // Order: the saved data goes first, then the group pins, then the refresh token,
                // so updateSavedState then finds nothing saved.
                AppData.clearMyLocationData()
                hideListOnMap()
                appContext.getSharedPreferences(HomeActivity.refreshTokenPrefs, Context.MODE_PRIVATE)
                    .edit()
                    .remove(HomeActivity.refreshTokenKey)
                    .apply()
                updateSavedState()
            }

            override fun onFailed(code: String, message: String?) {
                if (!NetworkUtils.getInstance(appContext).isConnected()) {
                    activity?.let { AlertUtils.showOkDialogAlert(it, R.string.alert_notice, R.string.networkAlert) }
                } else {
                    Toast.makeText(appContext, R.string.discoveryLogoutError, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }
    //endregion

    fun showBottomNavigationView(isShow: Boolean) {
        // The activity is looked up now; the call is posted to the main handler and runs later,
        // unless onDestroyView removed it first.
        val activity = MapUtils.getHomeActivity(activity)
        displayProgressLoadingHandler.post {
            // If the activity is null, nothing happens.
            if (activity != null) {
                activity.showBottomNavigationView(isShow)
            }
        }
    }

    /**
     * Back closes, in order: the drawer, the loading view, the place detail, the dropped pin, the
     * search results; on the bare map it leaves the app.
     */
    fun onBackPressed(): Boolean {
        val homeActivity = MapUtils.getHomeActivity(activity)
        if (homeActivity?.isDrawerLayoutOpen() == true) {
            homeActivity.closeDrawerLayout()
            return true
        }
        val placeDetailLoading = view?.findViewById<ConstraintLayout>(R.id.placeDetailLoading)
        // A visible loading view means a request is still running; back only closes the view.
        if (placeDetailLoading?.visibility == View.VISIBLE) {
            // The request still runs; with canCloseLoading false its result is only stored.
            canCloseLoading = false
            placeDetailLoading.hide()
            if (!isPlaceDetailShown() && !isDroppedPinShown()) restoreSearchResultsOrMap()
            return true
        }
        if (isPlaceDetailShown()) {
            hidePlaceDetailBottomSheet()
            clearUserPOI()
            restoreSearchResultsOrMap()
            return true
        }
        if (isDroppedPinShown()) {
            hideDroppedPinBottomSheet()
            restoreSearchResultsOrMap()
            return true
        }
        if (isPlaceTypesBottomSheetShown()) {
            closeSearchResults()
            return true
        }
        // On the bare map the activity finishes and false is returned.
        activity?.finish()
        return false
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // Results from this fragment's own screens and from LocationUtils's settings screens all
        // arrive here.
        when (requestCode) {
            SearchActivity.searchActivityCode -> {
                if (resultCode == Activity.RESULT_OK) onSearchResult(data)
            }
            CategoryListActivity.categoryListActivityCode -> {
                if (resultCode == Activity.RESULT_OK) {
                    val placeType = data?.getParcelableExtra<PlaceTypeOnline>(CategoryListActivity.placeTypeKey)
                    val type = placeType?.id ?: return
                    // The category name is the shown text, or its id when unnamed; isSearchType
                    // true makes the id filter the search.
                    searchPlaceByType(placeType.name ?: type, type, true)
                }
            }
            SaveToGroupActivity.saveToGroupActivityCode -> {
                if (resultCode == Activity.RESULT_OK) {
                    // -1 when the extra or the data is missing, which redraws no row.
                    val position = data?.getIntExtra(SaveToGroupActivity.positionKey, -1) ?: -1
                    val locationId = data?.getStringExtra(SaveToGroupActivity.locationIdKey)
                    // A newly saved location gets its id from the save.
                    (destinationPlaceDetail as? Map4DBasePlace.LocationInfoDetail)?.let {
                        if (!locationId.isNullOrEmpty()) it.id = locationId
                    }
                    if (position >= 0) placeOfTypeAdapter.notifyItemChanged(position)
                    updateSavedState()
                    // A saved change may touch the group shown on the map, so it is drawn again.
                    updateShowPOIOfGroupOnMap()
                }
            }
            ContentContributionActivity.contentContributionActivityCode -> {
                if (resultCode == Activity.RESULT_OK) {
                    val placeEditModel = data?.getParcelableExtra<Map4DBasePlace.PlaceEditModel>(
                        ContentContributionActivity.placeEditModelKey
                    )
                    // A contribution returns its edit request, which is fetched by id and shown.
                    placeEditModel?.id?.let { getPlaceEdit(it) }
                }
            }
            // The location settings result: binds when location is now on, else drops both pending
            // actions.
            locationSettingsCode -> {
                val activity = activity ?: return
                if (LocationUtils.isLocationServiceEnabled(activity)) {
                    bindLocationService()
                } else {
                    needMoveToMyLocation = false
                    needStartFromMyLocationToDestination = false
                }
            }
            // Returning from app settings binds only when both the permission and the location
            // service are on.
            appSettingsCode -> {
                val activity = activity ?: return
                if (LocationUtils.isLocationPermissionEnable(activity) && LocationUtils.isLocationServiceEnabled(activity)) {
                    bindLocationService()
                }
            }
        }
    }

    /**
     * A picked suggestion opens its detail (a smart code's place as a pin); a typed or spoken text
     * comes back as a paged search.
     */
    private fun onSearchResult(data: Intent?) {
        data ?: return
        val place = data.getParcelableExtra<Place>(SearchActivity.placeKey)
        val smartCode = data.getStringExtra(SearchActivity.smartCodeKey) ?: ""
        // Typed text first, else the spoken text.
        val textSearch = data.getStringExtra(SearchActivity.textSearchKey) ?: data.getStringExtra("speechTextKey")
        if (place != null) {
            // Earlier results close before the picked place is shown.
            closeSearchResults()
            val location = place.location
            // A smart-code match opens as a dropped pin, with the code as the search text.
            if (smartCode.isNotEmpty() && location != null) {
                updateSearchText(smartCode)
                animateToLatLngZoom(location.toLocationCoordinate())
                showDroppedPin(
                    location.toLocationCoordinate(),
                    Map4DBasePlace.LocationInfoDetail(null, place.name, location, place.address, null, null)
                )
                return
            }
            updateSearchText(place.name ?: "")
            clearUserPOI()
            location?.let {
                // The picked place gets its own red pin, since the map may not draw it; it is
                // removed by clearUserPOI.
                userPOI = map4D?.addPOI(
                    MFPOIOptions()
                        .position(it.toLocationCoordinate())
                        .title(place.name ?: "")
                        .icon(MFBitmapDescriptorFactory.fromResource(R.drawable.ic_marker_red_44dp))
                        .userData(place)
                )
            }
            flyToPlaceOfType(place)
        } else if (!textSearch.isNullOrEmpty()) {
            // Typed or spoken text runs a text search with no type.
            searchPlaceByType(textSearch, "")
        }
    }

    override fun onStart() {
        super.onStart()
        val activity = activity ?: return
        // Binding starts only when both permission and location are on; otherwise it waits for the
        // my location button or a settings result.
        if (LocationUtils.isLocationPermissionEnable(activity) && LocationUtils.isLocationServiceEnabled(activity)) {
            bindLocationService()
        }
    }

    override fun onStop() {
        // Unbound on every stop and bound again in onStart, so location updates run only while the
        // fragment is started.
        if (bound) {
            context?.let { LocationUtils.unbindLocationService(it, serviceConnection) }
            bound = false
        }
        animatorSet.cancel()
        super.onStop()
    }

    override fun onDestroyView() {
        searchJob?.cancel()
        displayProgressLoadingHandler.removeCallbacksAndMessages(null)
        animatorSet.cancel()
        if (isReceiverRegistered) {
            context?.unregisterReceiver(broadCastReceiver)
            isReceiverRegistered = false
        }
        // The map view is destroyed first, then map4D and the location marker are dropped, since
        // they belong to that map.
        view?.findViewById<MFMapView>(R.id.discoveryMapView)?.onDestroy()
        tabLayoutMediator?.detach()
        tabLayoutMediator = null
        map4D = null
        myLocationMarker = null
        super.onDestroyView()
    }

    companion object {
        /**
         * Request codes of LocationUtils: the permission request, the location settings screen and
         * the app settings screen. Their results reach this fragment through HomeActivity.
         */
        private const val locationPermissionCode = 19
        private const val locationSettingsCode = 2
        private const val appSettingsCode = 20

        /**
         * 3D objects are drawn from this zoom on.
         */
        private const val zoomLevel3D = 18.0
    }
}
