/*
 * Lets the user add or edit a note for a saved place or dropped-pin location within a group, sends
 * the note to the server and hands the outcome back to the calling screen. onCreate reads every
 * input from intent extras, fills in the header labels and pre-fills the note field. Tapping done
 * chooses a path from the position extra. With a valid position it updates an existing entry's
 * description. Otherwise it writes the note into the matching GroupInfo and saves a place or a
 * location. Each path needs a bearer token first; success finishes with RESULT_OK and extras,
 * while failure shows an alert and keeps the screen open.
 */
package vn.tormerel.app.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

import vn.tormerel.app.AppData
import vn.tormerel.app.R
import vn.tormerel.app.models.GroupInfo
import vn.tormerel.app.models.LocationGroup
import vn.tormerel.app.models.LocationInfos
import vn.tormerel.app.models.Place
import vn.tormerel.app.models.SaveLocation
import vn.tormerel.app.models.SavePlace
import vn.tormerel.app.models.UpdateLocationInfo
import vn.tormerel.app.models.UpdatePlaceDescription
import vn.tormerel.app.presenters.PlaceGroupServicePresenter
import vn.tormerel.app.services.PlaceService
import vn.tormerel.app.services.login.LoginClient
import vn.tormerel.app.utils.AlertUtils

/**
 * Listens for clicks itself, so the back and done views share the single onClick below.
 */
class AddPlaceNoteActivity : BaseActivity(), View.OnClickListener {

    /**
     * Place id passed in by the caller. When it is null or empty, done saves a location rather
     * than a place.
     */
    private var placeId: String? = null
    /**
     * Starts from the caller's extra. saveLocation can replace it with the id the server returns,
     * and that value is what goes back in the result.
     */
    private var locationId: String? = null
    private var placeName: String? = null

    /**
     * Its description pre-fills the note. Its groupId picks which entry of groupInfoList receives
     * the edited note.
     */
    private var groupInfoPre: GroupInfo? = null
    private var groupInfoList: List<GroupInfo>? = null

    /**
     * Supplies the group name, the item count and the group id used by the edit requests.
     */
    private var locationGroup: LocationGroup? = null

    /**
     * In edit mode, a non-null place is checked before locationInfo and chooses the
     * place-description endpoint.
     */
    private var place: Place? = null
    private var locationInfo: LocationInfos? = null

    /**
     * After onCreate this is never null, because getIntExtra falls back to -1; -1 marks add mode.
     */
    private var position: Int? = null

    private val placeGroupService = PlaceService()

    /**
     * Every network call in this screen goes through this presenter, which wraps the service
     * above.
     */
    private val placeGroupServicePresenter = PlaceGroupServicePresenter(placeGroupService)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_place_note)

        // These two keys are string literals, not companion constants; setActivityResult writes
        // "placeIdKey" back with the same literal.
        placeId = intent.getStringExtra("placeIdKey")
        placeName = intent.getStringExtra("placeNameKey")
        locationId = intent.getStringExtra(locationIdKey)

        locationGroup = intent.getParcelableExtra(locationGroupKey)
        groupInfoPre = intent.getParcelableExtra(groupInfoPreKey)
        // The array arrives as plain Parcelables, so filterIsInstance drops anything that is not a
        // GroupInfo and yields a List. The field stays null when the extra is absent.
        groupInfoList = intent.getParcelableArrayExtra(groupInfoListKey)?.filterIsInstance<GroupInfo>()

        place = intent.getParcelableExtra(placeKey)
        locationInfo = intent.getParcelableExtra(locationKey)

        position = intent.getIntExtra(positionKey, -1)

        findViewById<TextView>(R.id.addPlaceNotePlaceName)?.let {
            it.text = placeName
        }

        findViewById<TextView>(R.id.addPlaceNoteGroupName)?.let {
            it.text = locationGroup?.name.orEmpty()
        }

        updateNumberOfPlaces(
            locationGroup = locationGroup
        )

        // The elvis falls back only on null. If groupInfoPre holds an empty description, the
        // placeNoteKey extra is ignored and the hint branch runs.
        val placeNote = groupInfoPre?.description ?: intent.getStringExtra(placeNoteKey)

        // No note shows the place-name hint. An existing note is put in the field, and the title
        // switches to the edit wording.
        if (placeNote.isNullOrEmpty()) {
            updateAddPlaceNoteHint()
        } else {
            findViewById<EditText>(R.id.addPlaceNoteAddNote)?.let {
                it.text = Editable.Factory.getInstance().newEditable(placeNote)
            }

            findViewById<TextView>(R.id.addPlaceNoteTitle)?.let {
                it.text = getString(R.string.addPlaceNoteEditNoteTitle)
            }
        }

        setOnClickListener()
    }

    private fun setOnClickListener() {
        findViewById<ConstraintLayout>(R.id.backButton)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.done)?.setOnClickListener(this)

        findViewById<EditText>(R.id.addPlaceNoteAddNote)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // The hint is rebuilt whenever the field is cleared, so an emptied field always shows
            // the place-name prompt.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.isNullOrEmpty()) {
                    updateAddPlaceNoteHint()
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
    }

    /**
     * Replaces the default back handling, which would finish with no result set; the on-screen
     * back button routes here too.
     */
    override fun onBackPressed() {
        shutdown(RESULT_CANCELED, Intent())
    }

    /**
     * Single exit point, so every close sets a result before finish.
     */
    private fun shutdown(
        resultCode: Int,
        intent: Intent,
    ) {
        setResult(resultCode, intent)
        finish()
    }

    /**
     * Saves the place into the given groups. A null placeId ends the coroutine with no request and
     * no alert.
     */
    private fun savePlace(
        authorization: String,
        placeId: String?,
        groupInfos: Array<GroupInfo>,
    ) {
        lifecycleScope.launch {
            try {
                if (placeId == null) {
                    return@launch
                }

                val savePlace = SavePlace(groupInfos, placeId)

                val response = placeGroupServicePresenter.savePlaceToGroup(authorization, savePlace)

                // The code is lowercased first, so "OK" or "Ok" also count as success; a null code
                // falls to the error branch.
                when (response.code?.lowercase()) {
                    "ok" -> {
                        val result = response.result

                        // The server's returned groups are stored locally, and an empty array is
                        // used when the result is null.
                        AppData.addOrUpdatePlaceToMyLocations(placeId, result ?: emptyArray())

                        setActivityResult(placeId, null)
                    }
                    else -> {
                        AlertUtils.showOkDialogAlert(
                            activity = this@AddPlaceNoteActivity,
                            titleId = R.string.alert_notice,
                            message = R.string.saveToGroupError
                        )
                    }
                }
            } catch (e: Exception) {
                // A cancelled save (the screen has gone) is no failure to show.
                if (e is CancellationException) throw e
                AlertUtils.showOkDialogAlert(
                    activity = this@AddPlaceNoteActivity,
                    titleId = R.string.alert_notice,
                    message = R.string.saveToGroupError
                )
            }
        }
    }

    /**
     * A location is required; if locationInfo or its location is null, the coroutine ends
     * silently. locationId may be null when the pin has never been saved.
     */
    private fun saveLocation(
        authorization: String,
        groupInfos: List<GroupInfo>,
    ) {
        lifecycleScope.launch {
            try {
                val saveLocation = SaveLocation(
                    groupInfos.toTypedArray(),
                    locationInfo?.location ?: return@launch,
                    locationId,
                    locationInfo?.name,
                    locationInfo?.address,
                )

                val response = placeGroupServicePresenter.saveLocationToGroup(authorization, saveLocation)

                // This match is exact, unlike the lowercased check in savePlace.
                if (response.code == "ok") {
                    val result = response.result

                    // An empty or null result keeps the current locationId.
                    result?.firstOrNull()?.let { locationId = it.locationId }

                    // With no id from either the caller or the server, local storage is skipped,
                    // but the result is still returned.
                    if (locationId != null) {
                        AppData.addOrUpdateLocationToDroppedPinLocations(
                            locationId = locationId!!,
                            locationGroups = result ?: emptyArray(),
                        )
                    }

                    // The place id is returned as an empty string here, whereas savePlace returns
                    // a null location id.
                    setActivityResult("", locationId)
                } else {
                    // The server's message is appended to the generic error text. A null message
                    // adds nothing after the space.
                    val alertMessage = getString(R.string.saveToGroupError) + " " + response.message.orEmpty()

                    AlertUtils.showOkDialogAlert(
                        activity = this@AddPlaceNoteActivity,
                        titleId = R.string.alert_notice,
                        message = alertMessage,
                    )
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                AlertUtils.showOkDialogAlert(
                    activity = this@AddPlaceNoteActivity,
                    titleId = R.string.alert_notice,
                    message = R.string.saveToGroupError
                )
            }
        }
    }

    private fun setActivityResult(
        placeId: String?,
        locationId: String?,
        resultCode: Int = RESULT_OK,
    ) {
        val intent = Intent().apply {
            putExtra("placeIdKey", placeId)
            putExtra(locationIdKey, locationId)
        }

        shutdown(resultCode, intent)
    }

    /**
     * With nothing focused, the content root view supplies a window token so the keyboard can
     * still be hidden.
     */
    private fun hideSoftKeyboard() {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        var view = currentFocus

        if (view == null) {
            view = findViewById<View>(android.R.id.content)
            view = view.rootView
        }

        view?.windowToken?.let {
            inputMethodManager.hideSoftInputFromWindow(it, 0)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.backButton -> {
                onBackPressed()
            }
            R.id.done -> {
                // Trimmed note text; an empty string if the field is missing.
                val addPlaceNote = findViewById<EditText>(R.id.addPlaceNoteAddNote)?.text?.toString()?.trim().orEmpty()

                // A valid position means the note of an existing entry is being edited
                if (position != null && position != -1) {
                    // With neither place nor locationInfo set, no request is sent, and the return
                    // at the end of this branch leaves the screen open.
                    if (place != null) {
                        val tokenInfo = LoginClient.getInstance(applicationContext).getTokenInfo()

                        val accessToken = tokenInfo?.access_token

                        // A missing token returns silently, with no alert and the screen still
                        // open.
                        if (accessToken == null) {
                            return
                        }

                        val authorization = "Bearer $accessToken"

                        lifecycleScope.launch {
                            try {
                                // Missing ids are sent as empty strings rather than stopping the
                                // request.
                                val updatePlaceDescription = UpdatePlaceDescription(
                                    groupId = locationGroup?.id.orEmpty(),
                                    placeId = place?.id.orEmpty(),
                                    description = addPlaceNote,
                                )

                                val response = placeGroupServicePresenter.updatePlaceDescription(authorization, updatePlaceDescription)

                                // This is a case-sensitive match on "ok".
                                when (response.code) {
                                    "ok" -> {
                                        val intent = Intent().apply {
                                            // The position goes back so the caller can find which
                                            // list row to update with the new note.
                                            putExtra(positionKey, this@AddPlaceNoteActivity.position ?: -1)
                                            putExtra(placeNoteKey, addPlaceNote)
                                        }

                                        shutdown(RESULT_OK, intent)
                                    }
                                    else -> {
                                        AlertUtils.showOkDialogAlert(
                                            activity = this@AddPlaceNoteActivity,
                                            titleId = R.string.alert_notice,
                                            message = R.string.addNoteUpdateNoteError,
                                        )
                                    }
                                }
                            } catch (exception: Exception) {
                                if (exception is CancellationException) throw exception
                                AlertUtils.showOkDialogAlert(
                                    activity = this@AddPlaceNoteActivity,
                                    titleId = R.string.alert_notice,
                                    message = R.string.addNoteUpdateNoteError,
                                )
                            }
                        }
                    } else if (locationInfo != null) {
                        val tokenInfo = LoginClient.getInstance(applicationContext).getTokenInfo()

                        val accessToken = tokenInfo?.access_token

                        if (accessToken == null) {
                            return
                        }

                        val authorization = "Bearer $accessToken"

                        lifecycleScope.launch {
                            try {
                                val updateLocationInfo = UpdateLocationInfo(
                                    groupId = locationGroup?.id.orEmpty(),
                                    locationId = locationInfo?.id.orEmpty(),
                                    description = addPlaceNote,
                                    name = locationInfo?.name.orEmpty(),
                                    address = locationInfo?.address.orEmpty(),
                                )

                                val response = placeGroupServicePresenter.updateLocationInfo(authorization, updateLocationInfo)

                                when (response.code) {
                                    "ok" -> {
                                        val intent = Intent().apply {
                                            putExtra(positionKey, this@AddPlaceNoteActivity.position ?: -1)
                                            putExtra(placeNoteKey, addPlaceNote)
                                        }

                                        shutdown(RESULT_OK, intent)
                                    }
                                    else -> {
                                        AlertUtils.showOkDialogAlert(
                                            activity = this@AddPlaceNoteActivity,
                                            titleId = R.string.alert_notice,
                                            message = R.string.addNoteUpdateNoteError,
                                        )
                                    }
                                }
                            } catch (exception: Exception) {
                                if (exception is CancellationException) throw exception
                                AlertUtils.showOkDialogAlert(
                                    activity = this@AddPlaceNoteActivity,
                                    titleId = R.string.alert_notice,
                                    message = R.string.addNoteUpdateNoteError,
                                )
                            }
                        }
                    }

                    // Keeps edit mode from falling through to the save path below.
                    return
                }

                // Only the save path hides the keyboard.
                hideSoftKeyboard()

                val tokenInfo = LoginClient.getInstance(applicationContext).getTokenInfo()

                val accessToken = tokenInfo?.access_token

                if (accessToken == null) {
                    return
                }

                val authorization = "Bearer $accessToken"

                // Changes the matching GroupInfo in place, and only the first match. That list is
                // then sent, so the note travels with it. When groupInfoPre is null, an entry with
                // a null groupId would match.
                groupInfoList?.let { it.find { it.groupId == groupInfoPre?.groupId }?.apply { description = addPlaceNote } }

                // Both null and empty place ids lead to the location save.
                if (placeId.isNullOrEmpty()) {
                    saveLocation(authorization, groupInfoList ?: arrayListOf())
                } else {
                    // Both branches produce a non-null array, so the !! below cannot throw.
                    val groupInfos = if (groupInfoList != null) groupInfoList?.toTypedArray() else arrayOf()

                    savePlace(authorization, placeId, groupInfos!!)
                }
            }
        }
    }

    /**
     * Counts places plus location infos; for example 2 places and 3 locations pass 5 as both the
     * plural quantity and the format argument.
     */
    private fun updateNumberOfPlaces(locationGroup: LocationGroup?) {
        val places = locationGroup?.places ?: emptyArray()
        val locations = locationGroup?.locationInfos ?: emptyArray()

        val numberOfPlaces = places.size + locations.size

        val content = resources.getQuantityString(R.plurals.numberOfPlaces, numberOfPlaces, numberOfPlaces)

        findViewById<TextView>(R.id.addPlaceNoteNumberOfPlaces)?.let {
            it.text = content
        }
    }

    private fun updateAddPlaceNoteHint() {
        // The hint text is formatted with the place name read in onCreate.
        val hint = getString(R.string.addPlaceNoteHint, placeName)

        findViewById<EditText>(R.id.addPlaceNoteAddNote)?.let {
            it.hint = hint
        }
    }

    /**
     * Extra keys shared with callers that build the intent and read the result.
     */
    companion object {
        const val locationIdKey = "locationIdKey"

        const val groupInfoPreKey = "groupInfoPreKey"

        const val groupInfoListKey = "groupInfoListKey"

        const val locationGroupKey = "locationGroupKey"

        const val positionKey = "positionKey"

        const val placeKey = "placeKey"

        const val locationKey = "locationKey"

        const val placeNoteKey = "placeNoteKey"

        const val addPlaceNoteActivityCode = 88

        /**
         * Extras must be added by the caller. The flags clear any activities above an existing
         * instance in the task and deliver the intent to that instance, rather than creating a new
         * one when it is on top.
         */
        @JvmStatic
        fun newIntent(context: Context): Intent {
            return Intent(context, AddPlaceNoteActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
        }
    }
}
