/*
 * Lets the user search for a place and hands the choice back to the calling screen through
 * setResult and finish. Each edit of the search field cancels the pending Handler post and
 * schedules an auto-suggest request 300 ms later, and the results fill the suggestion list. An IME
 * search or a speech result either returns the raw text (Search mode) or starts a paged search,
 * whose PagingData goes to a second list driven by load-state listeners. A keyword in smart-code
 * format, a choice on the map, the current-location row and a tapped result each end the screen
 * with their own extras. The searchAction read from the intent, together with location and
 * zoomLevel, decides which of these paths run.
 */
package vn.tormerel.app.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.paging.LoadState
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.lang.ref.WeakReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.filter

import vn.tormerel.app.R
import vn.tormerel.app.adapter.PlaceSearchAdapter
import vn.tormerel.app.adapter.SearchPlaceAdapter
import vn.tormerel.app.configs.Constants
import vn.tormerel.app.models.AddressDetail
import vn.tormerel.app.models.ApiResponse
import vn.tormerel.app.models.Location
import vn.tormerel.app.models.Place
import vn.tormerel.app.models.SmartCodeInfo
import vn.tormerel.app.models.toPlace
import vn.tormerel.app.networks.ApiCallback
import vn.tormerel.app.presenters.PlaceSearchPagingPresenter
import vn.tormerel.app.services.PlaceService
import vn.tormerel.app.services.SmartCodeService
import vn.tormerel.app.ui.SearchView
import vn.tormerel.app.utils.AlertUtils
import vn.tormerel.app.utils.DividerItemDecoration
import vn.tormerel.app.utils.Injection
import vn.tormerel.app.utils.LocationUtils
import vn.tormerel.app.utils.MapUtils
import vn.tormerel.app.utils.NetworkUtils
import vn.tormerel.app.utils.PermissionUtils
import vn.tormerel.app.viewmodels.PlaceRepositoryViewModel

/**
 * Clicks on every wired view go through onClick. returnResult is the SearchView callback, and the
 * paging adapter's presenter receives this activity through a WeakReference.
 */
class SearchActivity : BaseActivity(), View.OnClickListener, SearchView {

    /**
     * The permission names and request codes below are matched in onRequestPermissionsResult and
     * onActivityResult. The activity-result codes 2, 3, 5 and 6 must stay distinct from each
     * other, or one result would be handled as another.
     */
    private val cameraPermission = Manifest.permission.CAMERA
    private val recordAudioPermission = Manifest.permission.RECORD_AUDIO
    private val recordAudioPermissionCode = 101
    private val recordAudioAppSettingsCode = 6
    private val cameraPermissionCode = 100
    private val cameraAppSettingsCode = 5
    /**
     * A single queue holds the debounced suggest runnable. cancelRequest clears everything posted
     * here, so anything else posted to this handler would be dropped as well.
     */
    val handler = Handler()
    private val speechRecognitionActivityCode = 3
    private val chooseOnMapActivityCode = 2
    /**
     * Starts as Search and is replaced from the intent extra. Most checks compare .value, while
     * returnSearchResult compares the values directly.
     */
    var searchAction: SearchAction = SearchAction.Search
    private var placeSearchService = PlaceService()
    private var smartCodeService = SmartCodeService()
    private var backButton: ConstraintLayout? = null
    private var clearButton: ConstraintLayout? = null
    /**
     * Each keystroke restarts this window. For example, typing "a" then "b" within 300 ms sends
     * only one request, for "ab".
     */
    val timeDelayRequestSearch: Long = 300
    /**
     * Comes from the "location" extra. When it is still null at search time, it is filled with
     * Constants.defaultTarget, and that default is then also what startChooseOnMap passes on.
     */
    private var location: Location? = null
    /**
     * Read with Bundle.getDouble, which yields 0.0 when the extra is absent. That value is never
     * above 11, so no location bias is sent.
     */
    private var zoomLevel: Double = 0.0
    private var loadingProgress: ProgressBar? = null
    /**
     * Reset to false before each paged search. After the first NotLoading refresh has been
     * handled, later NotLoading states only hide the no-result text.
     */
    private var isLoadedPagingView = false
    /**
     * Holds the collection of the current paged search so that a new search can cancel it first.
     */
    private var searchJob: Job? = null

    private lateinit var placeViewModel: PlaceRepositoryViewModel
    private lateinit var placeSearchAdapter: PlaceSearchAdapter

    companion object {
        const val textSearchKey = "textSearchKey"
        const val zoomKey = "zoom"
        const val searchActivityCode = 96
        const val searchActionKey = "searchAction"
        const val placeKey = "place"
        const val addressDetailKey = "addressDetail"
        const val chooseYourLocationKey = "chooseYourLocation"
        const val smartCodeKey = "smartCodeKey"

        /**
         * With SINGLE_TOP and CLEAR_TOP, an existing instance of this screen in the task is reused
         * and the activities above it are cleared. Callers add the searchAction, location and zoom
         * extras themselves.
         */
        fun newIntent(context: Context): Intent {
            val intent = Intent(context, SearchActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            return intent
        }

    }

    /**
     * The order matters. The progress bar is found before the load-state listener can use it.
     * getDataAndEditView runs before setOnClickListener because the latter wires locationLayout
     * only if it is still visible after updateChooseLocationLayout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_activity)
        loadingProgress = findViewById(R.id.progressBarView)

        val viewModelFactory = Injection.providePlaceRepositoryViewModelFactory()
        placeViewModel = ViewModelProvider(
            this, viewModelFactory
        )[PlaceRepositoryViewModel::class.java]
        this.setupPlaceSearchPagingView()
        getDataAndEditView()

        setOnClickListener()
        // Holds the auto-suggest list, which starts empty. Selecting a place returns it to the
        // caller, and the second lambda opens choose-on-map.
        findViewById<RecyclerView>(R.id.searchResultsView).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            adapter =
                SearchPlaceAdapter(context, { place -> returnSearchResult(place) }, { startChooseOnMap() }, arrayListOf())
        }
        findViewById<RecyclerView>(R.id.searchResultsView).addItemDecoration(
            DividerItemDecoration(this, R.drawable.divider_drawable)
        )
    }

    /**
     * The paged results and the suggestions use separate RecyclerViews that are shown and hidden
     * independently.
     */
    private fun showSearchPagingResultView(isShow: Boolean) {
        findViewById<RecyclerView>(R.id.searchResultsPagingView).visibility = if (isShow) View.VISIBLE else View.GONE
    }

    private fun showSearchSuggestView(isShow: Boolean) {
        findViewById<RecyclerView>(R.id.searchResultsView).visibility = if (isShow) View.VISIBLE else View.GONE
    }

    private fun setupPlaceSearchPagingView() {
        placeSearchAdapter = PlaceSearchAdapter(
            presenter = PlaceSearchPagingPresenter(WeakReference(this))
        )

        findViewById<RecyclerView>(R.id.searchResultsPagingView)?.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = placeSearchAdapter
        }

        // Reacts only to the source refresh state. Loading swaps the suggestion list for the paged
        // list. Error shows a network alert when offline, or otherwise a toast with the error
        // appended.
        placeSearchAdapter.addLoadStateListener { loadState ->
            val refreshState = loadState.source.refresh
            when {
                refreshState is LoadState.Loading -> {
                    loadingProgress?.visibility = View.VISIBLE
                    findViewById<TextView>(R.id.noResultTextView)?.visibility = View.GONE
                    showSearchSuggestView(false)
                    showSearchPagingResultView(true)
                }
                refreshState is LoadState.Error -> {
                    loadingProgress?.visibility = View.GONE
                    if (!NetworkUtils.getInstance(applicationContext).isConnected()) {
                        AlertUtils.showOkDialogAlert(this, R.string.alert_notice, R.string.networkAlert)

                        return@addLoadStateListener
                    }
                    val errMsg = resources.getString(R.string.searchAPIError)
                    Toast.makeText(this, "$errMsg${refreshState.error}", Toast.LENGTH_LONG).show()
                }
                refreshState is LoadState.NotLoading -> {
                    loadingProgress?.visibility = View.GONE
                    if (this.isLoadedPagingView) {
                        findViewById<TextView>(R.id.noResultTextView)?.visibility = View.GONE
                        return@addLoadStateListener
                    }
                    // The no-result text appears only when both this search returned nothing and
                    // paging reports the end. For example, zero items from the first page make
                    // getPlaces empty and endOfPaginationReached true, so the text is shown. A
                    // null getPlaces counts as empty.
                    if (placeViewModel.getPlaces().orEmpty().isEmpty() && loadState.append.endOfPaginationReached) {
                        findViewById<TextView>(R.id.noResultTextView)?.visibility = View.VISIBLE
                    } else {
                        findViewById<TextView>(R.id.noResultTextView)?.visibility = View.GONE
                    }
                    this.isLoadedPagingView = true
                }
            }
        }

        // Runs on the main thread because it touches views. distinctUntilChangedBy drops
        // consecutive states with an equal refresh value, so the list scrolls to the top once per
        // new refresh load and not on every emission.
        this.lifecycleScope.launch(Dispatchers.Main) {
            placeSearchAdapter.loadStateFlow
                .distinctUntilChangedBy { it.refresh }
                .filter { it.refresh is LoadState.Loading }
                .collect {
                    findViewById<RecyclerView>(R.id.searchResultsPagingView)?.scrollToPosition(0)
                }
        }
    }

    /**
     * Without extras, searchAction stays Search and updateChooseLocationLayout is never called, so
     * the layouts keep the visibility set in the XML. The "zoom" key here is the same string as
     * zoomKey.
     */
    private fun getDataAndEditView() {
        val bundle = intent.extras
        if (bundle != null) {
            // The value under searchActionKey must be a SearchAction; any other Serializable
            // stored under that key fails the cast.
            bundle.getSerializable(searchActionKey)?.let { serializableExtra ->
                searchAction = serializableExtra as SearchAction
            }
            updateChooseLocationLayout()
            this.location = bundle.getParcelable("location")
            this.zoomLevel = bundle.getDouble("zoom")
        }
    }

    /**
     * The two plain direction modes also hide locationLayout, so it is not wired for clicks. The
     * two "WithYourLocation" modes keep it visible. Every other mode hides chooseLocationLayout.
     */
    private fun updateChooseLocationLayout() {
        when (searchAction) {
            SearchAction.GetStartLocation -> {
                val hintText = getString(R.string.startHint)
                findViewById<EditText>(R.id.searchEditText)?.hint = hintText
                findViewById<LinearLayout>(R.id.locationLayout)?.visibility = View.GONE
                showChooseLocationLayout(true)
            }
            SearchAction.GetEndLocation -> {
                val hintText = getString(R.string.endHint)
                findViewById<EditText>(R.id.searchEditText)?.hint = hintText
                findViewById<LinearLayout>(R.id.locationLayout)?.visibility = View.GONE
                showChooseLocationLayout(true)
            }
            SearchAction.GetStartLocationWithYourLocation -> {
                val hintText = getString(R.string.startHint)
                findViewById<EditText>(R.id.searchEditText)?.hint = hintText
                showChooseLocationLayout(true)
            }
            SearchAction.GetEndLocationWithYourLocation -> {
                val hintText = getString(R.string.endHint)
                findViewById<EditText>(R.id.searchEditText)?.hint = hintText
                showChooseLocationLayout(true)
            }
            else -> {
                findViewById<LinearLayout>(R.id.chooseLocationLayout)?.visibility =
                    View.GONE
            }
        }
    }

    private fun setOnClickListener() {
        backButton = findViewById(R.id.backButtonFromSearch)
        backButton?.setOnClickListener(this)
        clearButton = findViewById(R.id.clearButton)
        clearButton?.setOnClickListener(this)
        // Depends on updateChooseLocationLayout having already run, because the visibility checked
        // here is what decides whether the row is clickable.
        if (findViewById<LinearLayout>(R.id.locationLayout)?.visibility == View.VISIBLE) {
            findViewById<LinearLayout>(R.id.locationLayout)?.setOnClickListener(this)
        }
        findViewById<LinearLayout>(R.id.chooseOnMap)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.micLayout)?.setOnClickListener(this)

        // Pending suggest posts are dropped first so that a late auto-suggest does not follow the
        // submit. Search mode finishes with the typed text. Other modes start a paged search
        // biased by getCenterMapLocationString.
        findViewById<EditText>(R.id.searchEditText)?.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (SearchAction.Search.value == searchAction.value) { // nếu từ màn hình tìm kiếm bt
                    cancelRequest()
                    returnTextSearchDiscovery(v.text.toString())
                } else {
                    cancelRequest()
                    val location = getCenterMapLocationString()
                    isLoadedPagingView = false
                    search(v.text.toString(), location, null)
                }
                true
            } else {
                false
            }
        }
        // Add text change listener
        findViewById<EditText>(R.id.searchEditText)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Together with afterTextChanged, this makes a debounce: every change clears the
            // pending post, and only the last one survives the 300 ms delay.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                cancelRequest()
            }

            // The runnable keeps the Editable itself, so s.toString() reads whatever the field
            // holds when the delay ends.
            override fun afterTextChanged(s: Editable) {
                val runnable = Runnable {
                    requestPlaceFromText(s.toString(), false) { places ->
                        handleResultFromTextSearch(places)
                    }
                }
                handler.postDelayed(runnable, timeDelayRequestSearch)
            }
        })
    }

    /**
     * Passing null removes every pending callback and message. A request that has already been
     * sent is not stopped, and its callback still arrives.
     */
    fun cancelRequest() {
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * The paged list is always hidden first. An empty keyword clears the suggestions and restores
     * the mic and the choose-location row instead of sending a request. The text watcher always
     * passes false for isSearchActionId.
     */
    fun requestPlaceFromText(
        keyword: String,
        isSearchActionId: Boolean,
        resultCallback: (List<Place>) -> Unit
    ) {
        showSearchPagingResultView(false)
        if (keyword.isNotEmpty()) {
            showClearButton(true)
            showMicButton(false)
            loadingProgress?.visibility = View.VISIBLE
            // ẩn khi người dùng đang chọn vị trí để chỉ đường
            showChooseLocationLayout(false)
            // A code-shaped keyword outside Edit mode goes to the smart-code lookup, which
            // finishes the screen and never calls resultCallback. In Edit mode the same keyword
            // goes to text search.
            val isSmartCode = MapUtils.isSmartCodeFormat(keyword)
            if (isSmartCode && SearchAction.Edit.value != searchAction.value) {
                searchPlaceBySmartCode(keyword)
            } else {
                searchPlaceByText(keyword, isSearchActionId, resultCallback)
            }
        } else {
            updateItemAdapter(arrayListOf())
            findViewById<RecyclerView>(R.id.searchResultsView)?.visibility = View.GONE
            findViewById<TextView>(R.id.noResultTextView)?.visibility = View.GONE
            showClearButton(false)
            showMicButton(true)
            showChooseLocationLayout(true)
        }
    }

    /**
     * A null response or a null result only hides the progress bar and leaves the current
     * suggestions as they are. An empty result shows the no-result text only when the paged places
     * are also empty.
     */
    private fun onRequestPlaceSuccess(
        searchResponse: ApiResponse<List<Place>>?,
        resultCallback: (List<Place>) -> Unit
    ) {
        val resultResponse = searchResponse?.result ?: run {
            loadingProgress?.visibility = View.GONE
            return
        }
        if (resultResponse.isNotEmpty()) {
            findViewById<TextView>(R.id.noResultTextView)?.visibility = View.GONE
        } else {
            if (placeViewModel.getPlaces().orEmpty().isEmpty()) {
                findViewById<TextView>(R.id.noResultTextView)?.visibility = View.VISIBLE
            }
        }
        loadingProgress?.visibility = View.GONE
        // The list is filled through the callback before it is made visible, so it never appears
        // holding stale rows from an earlier keyword.
        resultCallback(resultResponse)
        findViewById<RecyclerView>(R.id.searchResultsView)?.visibility = View.VISIBLE
    }

    /**
     * When the device is offline the network alert replaces the error toast. Otherwise the error
     * code is appended directly to the searchAPIError text.
     */
    private fun onRequestPlaceError(code: String, message: String?) {
        loadingProgress?.visibility = View.GONE
        if (!NetworkUtils.getInstance(applicationContext).isConnected()) {
            AlertUtils.showOkDialogAlert(
                this, R.string.alert_notice, R.string.networkAlert
            )
            return
        }
        val errMsg = resources.getString(R.string.searchAPIError)
        Toast.makeText(this, "$errMsg$code", Toast.LENGTH_LONG).show()
    }

    /**
     * Cancelling the previous job means only the latest query submits data. Inside the job,
     * collectLatest abandons submitData for an older PagingData as soon as a newer one is emitted.
     */
    private fun search(query: String, location: String?, types: Array<String>?) {
        searchJob?.cancel()
        searchJob = lifecycleScope.launch {
            placeViewModel.searchPlace(query, location, types).collectLatest { pagingData ->
                placeSearchAdapter.submitData(pagingData)
            }
        }
    }

    private fun searchPlaceByText(
        keyword: String,
        isSearchActionId: Boolean,
        resultCallback: (List<Place>) -> Unit
    ) {
        // This fills the field itself, not a local copy, so the default location sticks for later
        // calls such as startChooseOnMap.
        if (this.location == null) {
            this.location =
                Location(Constants.defaultTarget.latitude, Constants.defaultTarget.longitude)
        }
        var locationString: String? = null
        // The bias is sent only above zoom 11. For example, zoom 12 with lat 1.5 and lng 2.5 sends
        // "1.5, 2.5", while zoom 11 or the 0.0 default sends null.
        if (this.zoomLevel > 11) {
            locationString = "${this.location?.lat}, ${this.location?.lng}"
        }
        // An auto-suggest request is sent only when isSearchActionId is false. Its success and
        // error go to the shared handlers above.
        if (!isSearchActionId) {
            placeSearchService.searchByAutoSuggest(
                keyword,
                locationString,
                object : ApiCallback<ApiResponse<List<Place>>> {
                    override fun onSuccess(data: ApiResponse<List<Place>>?, message: String?) {
                        onRequestPlaceSuccess(data, resultCallback)
                    }

                    override fun onError(code: String, message: String?) {
                        onRequestPlaceError(code, message)
                    }
                })
        }
    }

    private fun showClearButton(isShow: Boolean) {
        if (isShow) {
            clearButton?.visibility = View.VISIBLE
        } else {
            clearButton?.visibility = View.GONE
        }
    }

    private fun showMicButton(isShow: Boolean) {
        // Nếu search text rỗng, hiển thị mic
        if (isShow) {
            findViewById<ConstraintLayout>(R.id.micLayout)?.visibility = View.VISIBLE
        } else {
            findViewById<ConstraintLayout>(R.id.micLayout)?.visibility = View.GONE
        }
    }

    /**
     * Returns the spoken text under "speechTextKey", the same key SpeechRecognitionActivity's
     * result is read with.
     */
    private fun handleResultFromSpeechSearchToMap(speechText: String){
        val intent = Intent()
        intent.putExtra("speechTextKey", speechText)
        shutdown(Activity.RESULT_OK, intent)
    }

    /**
     * Search mode finishes with the raw text under textSearchKey and no place.
     */
    private fun returnTextSearchDiscovery(textSearch: String) {
        val intent = Intent()
        intent.putExtra(textSearchKey, textSearch)
        shutdown(Activity.RESULT_OK, intent)
    }

    /**
     * Copies into a new ArrayList because updateItemAdapter takes one. A null list becomes empty
     * and clears the suggestions.
     */
    fun handleResultFromTextSearch(places: List<Place>?) {
        val placesResults = ArrayList<Place>()
        places?.let { placesResults.addAll(it) }
        updateItemAdapter(placesResults)
    }

    /**
     * Showing is suppressed in Search and Edit modes, so the row appears only in the direction
     * modes. Hiding always applies.
     */
    private fun showChooseLocationLayout(isShow: Boolean) {
        if (isShow) {
            if (!(searchAction.value == SearchAction.Search.value ||
                        searchAction.value == SearchAction.Edit.value)
            ) {
                findViewById<LinearLayout>(R.id.chooseLocationLayout)?.visibility =
                    View.VISIBLE
            }
        } else {
            findViewById<LinearLayout>(R.id.chooseLocationLayout)?.visibility =
                View.GONE
        }
    }

    /**
     * For both permissions, a permanent denial offers a dialog that opens the app settings with
     * the matching settings code, whose result returns to onActivityResult. A plain denial shows a
     * toast. A granted audio permission goes straight to speech input.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == cameraPermissionCode) {
            if (!PermissionUtils.isPermissionEnabled(this, cameraPermission)) {
                if (PermissionUtils.isPermissionPermanentlyDenied(this, cameraPermission)) {
                    AlertUtils.showYesNoDialogAlert(
                        this, R.string.alert_notice, R.string.openCameraPermissionAppSettings,
                    {
                        LocationUtils.openAppSetting(this, cameraAppSettingsCode)
                    })
                } else {
                    Toast.makeText(this, R.string.cameraPermissionNotify, Toast.LENGTH_LONG).show()
                }
            }
        } else if (requestCode == recordAudioPermissionCode) {
            if (PermissionUtils.isPermissionEnabled(this, recordAudioPermission)) {
                startVoiceSpeech()
            } else {
                if (PermissionUtils.isPermissionPermanentlyDenied(this, recordAudioPermission)) {
                    AlertUtils.showYesNoDialogAlert(
                        this, R.string.alert_notice, R.string.openRecordAudioPermissionAppSettings,
                    {
                        LocationUtils.openAppSetting(this, recordAudioAppSettingsCode)
                    })
                } else {
                    Toast.makeText(this, R.string.recordAudioPermissionNotify, Toast.LENGTH_LONG)
                        .show()
                }
            }
        }
    }

    /**
     * Does nothing unless the suggestion list's adapter is a SearchPlaceAdapter.
     */
    private fun updateItemAdapter(placeResultList: ArrayList<Place>) {
        val adapter = findViewById<RecyclerView>(R.id.searchResultsView).adapter
        if (adapter is SearchPlaceAdapter) {
            adapter.update(placeResultList)
            return
        }
    }

    /**
     * Back always cancels with an empty intent, so the caller receives none of the result keys.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        shutdown(Activity.RESULT_CANCELED, Intent())
    }

    private fun shutdown(resultCode: Int, data: Intent) {
        setResult(resultCode, data)
        finish()
    }

    /**
     * The keyboard is hidden before finishing. smartCode is empty unless the place came from a
     * smart-code lookup, and searchActionKey is present only outside Search mode.
     */
    private fun returnSearchResult(
        place: Place, smartCode: String = ""
    ) {
        hideSoftKeyboard()
        val data = Intent()
        data.putExtra(placeKey, place)
        data.putExtra(smartCodeKey, smartCode)
        if (searchAction != SearchAction.Search) {
            data.putExtra(searchActionKey, searchAction)
        }
        shutdown(Activity.RESULT_OK, data)
    }

    /**
     * Clearing the text fires the text watcher: after 300 ms the empty keyword clears the
     * suggestions and restores the mic and the choose-location row. The other branches here set
     * only the hint and layout visibility directly.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.backButtonFromSearch -> onBackPressed()
            R.id.clearButton -> {
                findViewById<EditText>(R.id.searchEditText)?.setText("")
                findViewById<EditText>(R.id.searchEditText)?.setHint(R.string.searchDefault)
                showChooseLocationLayout(true)
                showSearchPagingResultView(false)

            }
            // Finishes with chooseYourLocationKey set to true and the current action, leaving it
            // to the caller to resolve the current position.
            R.id.chooseYourLocation, R.id.locationLayout -> {
                val intent = Intent()
                intent.putExtra(searchActionKey, searchAction)
                intent.putExtra(chooseYourLocationKey, true)
                shutdown(Activity.RESULT_OK, intent)
            }
            R.id.chooseOnMap -> startChooseOnMap()
            R.id.micLayout -> {
                // Without the audio permission, the permission is requested instead and the flow
                // resumes in onRequestPermissionsResult.
                if (!PermissionUtils.isPermissionEnabled(this, recordAudioPermission)) {
                    PermissionUtils.requestPermissions(
                        this,
                        arrayOf(recordAudioPermission),
                        recordAudioPermissionCode
                    )
                    return
                }
                startVoiceSpeech()
            }
        }
    }

    private fun startVoiceSpeech() {
        startActivityForResult(
            SpeechRecognitionActivity.newIntent(this),
            speechRecognitionActivityCode
        )
    }

    /**
     * Passes the current action and location, which may be null or the default filled in by an
     * earlier search, and waits for the result under chooseOnMapActivityCode.
     */
    private fun startChooseOnMap() {
        val intent = ChooseLocationActivity.newIntent(this)
        intent.putExtra(searchActionKey, searchAction)
        intent.putExtra("location", this.location)
        startActivityForResult(intent, chooseOnMapActivityCode)
    }

    /**
     * Used for direction results. The caller reads the action, the address detail and the raw
     * location from the returned extras.
     */
    private fun resultIntentForDirection(
        location: Location?, addressDetail: AddressDetail, searchAction: SearchAction
    ) {
        val intent = Intent()
        intent.putExtra(searchActionKey, searchAction)
        intent.putExtra(addressDetailKey, addressDetail)
        intent.putExtra("location", location)
        shutdown(Activity.RESULT_OK, intent)
    }

    /**
     * A successful lookup builds a Place from the SmartCodeInfo, uses a 0.0, 0.0 location when
     * none comes back, and finishes with the code attached. An error hides the progress bar and
     * shows either the network alert or the not-match alert.
     */
    private fun searchPlaceBySmartCode(smartCode: String) {
        smartCodeService.searchSmartCode(smartCode,
            object : ApiCallback<SmartCodeInfo> {
                override fun onSuccess(data: SmartCodeInfo?, message: String?) {
                    if (data != null) {
                        val coordinate = data.location ?: Location(0.0,0.0)
                        val place = data.toPlace()
                        place.location = coordinate
                        returnSearchResult(place, smartCode)
                    }
                }

                override fun onError(code: String, message: String?) {
                    loadingProgress?.visibility = View.GONE
                    if (!NetworkUtils.getInstance(applicationContext).isConnected()) {
                        AlertUtils.showOkDialogAlert(
                            this@SearchActivity, R.string.alert_notice,
                            R.string.networkAlert
                        )
                        return
                    }
                    AlertUtils.showOkDialogAlert(
                        this@SearchActivity, R.string.alert_notice,
                        R.string.errorSmartCodeNotMatch
                    )
                }
            }
        )
    }

    /**
     * Uses the focused view or, failing that, the content root to obtain a window token. Without a
     * token nothing is hidden.
     */
    private fun hideSoftKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        var view = this.currentFocus
        if (view == null) {
            view = findViewById<View>(android.R.id.content).rootView
        }
        view?.let {
            it.windowToken?.let { token -> imm.hideSoftInputFromWindow(token, 0) }
        }
    }

    override fun onDestroy() {
        // The keyboard is hidden before super.onDestroy(), while the window token may still be
        // valid. A search still waiting to be sent is dropped with the screen.
        this.hideSoftKeyboard()
        cancelRequest()
        super.onDestroy()
    }

    /**
     * Uses the same bias rule as searchPlaceByText. It also fills the location field with the
     * default when it is null.
     */
    private fun getCenterMapLocationString(): String? {
        if (this.location == null) {
            this.location =
                Location(Constants.defaultTarget.latitude, Constants.defaultTarget.longitude)
        }
        var locationString: String? = null
        if (this.zoomLevel > 11) {
            locationString = "${this.location?.lat}, ${this.location?.lng}"
        }
        return locationString
    }

    //Hàm nhận kết quả từ Activity khác trả về
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A map pick is reverse-geocoded before finishing. A null result falls back to an
        // AddressDetail named from the coordinates; for example, lat 1.5 and lng 2.5 give "1.5,
        // 2.5". A missing location extra ends the handling with nothing returned.
        if (requestCode == chooseOnMapActivityCode) {
            // get result from choose on map and return its address detail for direction
            if (resultCode == Activity.RESULT_OK) {
                val location = data?.getParcelableExtra<Location>("location")
                location ?: return
                if (!NetworkUtils.getInstance(applicationContext).isConnected()) {
                    AlertUtils.showOkDialogAlert(
                        this, R.string.alert_notice, R.string.networkAlert
                    )
                }
                placeSearchService.getAddressDetailByLatLng(
                    location.lat, location.lng, object :
                        ApiCallback<ApiResponse<AddressDetail>> {
                        override fun onSuccess(
                            data: ApiResponse<AddressDetail>?, message: String?
                        ) {
                            val addressDetail = data?.result ?: AddressDetail(
                                "${location.lat}, ${location.lng}",
                                Location(location.lat, location.lng),
                                null,
                                null,
                                null,
                                null
                            )
                            resultIntentForDirection(location, addressDetail, searchAction)
                        }

                        override fun onError(code: String, message: String?) {
                            if (!NetworkUtils.getInstance(applicationContext).isConnected()) {
                                AlertUtils.showOkDialogAlert(
                                    this@SearchActivity,
                                    R.string.alert_notice,
                                    R.string.networkAlert
                                )
                                return
                            }
                            val errMsg =
                                resources.getString(R.string.addressDetailAPIError)
                            Toast.makeText(
                                this@SearchActivity,
                                "$errMsg$code",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    })
            }
        } else if (requestCode == speechRecognitionActivityCode) {
            if (resultCode == Activity.RESULT_OK) {
                // Setting the text also fires the text watcher and schedules a suggest run. In
                // Search mode the screen then finishes, and onDestroy's cancelRequest drops that
                // pending post.
                val speechText = data?.getStringExtra("speechTextKey") ?: ""
                findViewById<EditText>(R.id.searchEditText)?.text = Editable.Factory.getInstance()
                    .newEditable(speechText)
                if (SearchAction.Search.value == searchAction.value) { // nếu từ màn hình tìm kiếm bt
                    handleResultFromSpeechSearchToMap(speechText)
                } else {
                    val location = getCenterMapLocationString()
                    isLoadedPagingView = false
                    search(speechText, location, null)
                }
            }
        } else if (requestCode == cameraAppSettingsCode) {
            PermissionUtils.isPermissionEnabled(this, cameraPermission)
        } else if (requestCode == recordAudioAppSettingsCode) {
            // Back from the app settings screen, speech input starts only if the audio permission
            // is now granted.
            if (PermissionUtils.isPermissionEnabled(this, recordAudioPermission)) {
                startVoiceSpeech()
            }
        }
    }

    /**
     * Edit mode returns the place unchanged. Every other mode wraps its name, location and address
     * into an AddressDetail, with the remaining fields null, and returns it as a direction result.
     */
    override fun returnResult(place: Place) {
        if (searchAction.value == SearchAction.Edit.value) {
            returnSearchResult(place, "")
        } else {
            this.resultIntentForDirection(
                place.location,
                AddressDetail(place.name, place.location, place.address, null, null, null),
                searchAction
            )
        }
    }
}
