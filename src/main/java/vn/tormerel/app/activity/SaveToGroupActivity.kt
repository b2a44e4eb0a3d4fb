/*
 * Lets the user choose which saved groups a place or a dropped-pin location belongs to, then sends
 * that choice to the server and finishes with a result. onCreate reads the intent extras, builds a
 * presenter that holds the activity through a weak reference, and seeds the selection from
 * AppData. It then fetches the user's groups into the list adapter. Done takes the place path when
 * placeId is set and the location path otherwise, and both paths end in setActivityResult.
 * locationId can be replaced by a save response or by the note screen, and id plus the item-view
 * reference carry a pending removal until the confirm dialog answers.
 */
package vn.tormerel.app.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.lang.ref.WeakReference

import kotlinx.coroutines.launch

import vn.tormerel.app.AppData
import vn.tormerel.app.R
import vn.tormerel.app.adapter.SaveToGroupAdapter
import vn.tormerel.app.fragments.OnWarningActionListener
import vn.tormerel.app.fragments.UncheckSaveToGroupDialogFragment
import vn.tormerel.app.models.GroupInfo
import vn.tormerel.app.models.LocationGroup
import vn.tormerel.app.models.LocationInfos
import vn.tormerel.app.models.NewGroup
import vn.tormerel.app.models.SaveLocation
import vn.tormerel.app.models.SavePlace
import vn.tormerel.app.networks.ApiCallback
import vn.tormerel.app.presenters.PlaceGroupServicePresenter
import vn.tormerel.app.presenters.SaveToGroupPresenter
import vn.tormerel.app.services.PlaceService
import vn.tormerel.app.services.login.LoginClient
import vn.tormerel.app.ui.LocationGroupItemView
import vn.tormerel.app.ui.SaveToGroupView
import vn.tormerel.app.utils.AlertUtils
import vn.tormerel.app.utils.DividerItemDecoration

/**
 * Acts as the presenter's view, as the click handler for the header buttons and as the listener
 * for the uncheck-confirmation dialog.
 */
class SaveToGroupActivity : BaseActivity(), View.OnClickListener, SaveToGroupView,
    OnWarningActionListener {
    /**
     * When non-null, Done saves as a place, even if locationInfo is also set.
     */
    private var placeId: String? = null
    private var placeName: String? = null
    private var locationInfo: LocationInfos? = null
    /**
     * Passed back unchanged in the result so the caller can tell which of its rows was edited.
     */
    private var position: Int? = null
    private lateinit var saveToGroupPresenter: SaveToGroupPresenter
    /**
     * Group id waiting for removal confirmation, set by showNotifyRemovePlaceFromGroup and cleared
     * only after OK.
     */
    private var id: String? = null
    private var listGroupId: Array<String>? = null
    /**
     * Replaced by the server-assigned id after a location save, or by the id returned from the
     * note screen.
     */
    private var locationId: String? = null
    private val placeGroupService = PlaceService()
    internal val placeGroupServicePresenter =
        PlaceGroupServicePresenter(placeGroupService)

    /**
     * Weak so a pending dialog does not keep a recycled row view alive; it is cleared after either
     * dialog button acts.
     */
    private var locationGroupItemViewWeakReference: WeakReference<LocationGroupItemView>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_save_to_group)
        intent.also {
            placeId = it.getStringExtra(placeIdKey)
            placeName = it.getStringExtra(placeNameKey)
            locationInfo = it.getParcelableExtra(saveLocationKey)
            // A missing extra becomes an empty string, which the isNullOrEmpty check below treats
            // as having no location id.
            locationId = it.getStringExtra(locationIdKey) ?: ""
            saveToGroupPresenter = SaveToGroupPresenter(
                placeId ?: "",
                locationId ?: "",
                WeakReference(this)
            )
            // The adapter shares the presenter, so checks made in the list and the selection read
            // on Done see the same state.
            findViewById<RecyclerView>(R.id.savedToGroup)?.run {
                layoutManager = LinearLayoutManager(context)
                adapter = SaveToGroupAdapter(context, saveToGroupPresenter)
            }
            findViewById<RecyclerView>(R.id.savedToGroup)?.run {
                addItemDecoration(DividerItemDecoration(this@SaveToGroupActivity,
                    R.drawable.divider_drawable))
            }
            findViewById<ConstraintLayout>(R.id.backButton)?.run {
                setOnClickListener(this@SaveToGroupActivity)
            }
            findViewById<ConstraintLayout>(R.id.done)?.run {
                setOnClickListener(this@SaveToGroupActivity)
            }
            // Defaults to -1 when the caller sent no position.
            position = it.getIntExtra(positionKey, -1)
            listGroupId = it.getStringArrayExtra(groupIdsKey)
            // initListGroupId is called again below with ids from AppData, so that call always
            // runs after this one.
            listGroupId?.let {
                saveToGroupPresenter.initListGroupId(it)
                updateMenuTitleColor(R.color.buttonStrokeYellowColor)
            }
        }

        findViewById<ConstraintLayout>(R.id.addGroup).setOnClickListener(this)

        // Saved locations are keyed by location id, places by place id
        val groupIds: List<String> = if (locationInfo != null && !locationId.isNullOrEmpty()) {
            AppData.getGroupIdsFromLocationId(locationId ?: "")
        } else {
            AppData.getGroupIds(placeId ?: "")
        }
        saveToGroupPresenter.initListGroupId(groupIds.toTypedArray())

        // The fetched groups go straight to the adapter, and a null payload leaves the list as it
        // was.
        placeGroupServicePresenter.getMyListLocation(LoginClient.getInstance(applicationContext).tokenInfo,
            object :
                ApiCallback<Array<LocationGroup>> {
                override fun onSuccess(data: Array<LocationGroup>?, message: String?) {
                    data ?: return
                    updateLocationGroupList(data)
                }

                override fun onError(code: String, message: String?) {
                    AlertUtils.showOkDialogAlert(
                        this@SaveToGroupActivity,
                        R.string.alert_notice,
                        R.string.getSavedGroupListError
                    )
                }
            })
    }

    /**
     * Returns RESULT_CANCELED with no data, so the caller receives no ids or position.
     */
    override fun onBackPressed() {
        shutdown(Activity.RESULT_CANCELED, null)
    }

    /**
     * setResult must come before finish, or the caller would not receive the result.
     */
    private fun shutdown(resultCode: Int, intent: Intent?) {
        setResult(resultCode, intent)
        finish()
    }

    /**
     * Forwards to the SaveToGroupAdapter installed in onCreate.
     */
    override fun updateLocationGroupList(locationGroupList: Array<LocationGroup>) {
        (findViewById<RecyclerView>(R.id.savedToGroup)?.adapter as SaveToGroupAdapter).updateLocationGroupList(
            locationGroupList
        )
    }

    /**
     * The caller learns the outcome in onActivityResult under addPlaceNoteActivityCode. The name
     * falls back from name to address to empty, so a location with no name and address "X" sends
     * "X". The current selection from the presenter is sent along, and groupInfoPreKey pairs the
     * tapped group's id with its existing note.
     */
    override fun openAddPlaceNoteScreen(locationGroup: LocationGroup?, note: String?) {
        val intent = AddPlaceNoteActivity.newIntent(this).apply {
            putExtra(
                "locationGroupKey",
                locationGroup
            )
            if (locationInfo != null) {
                putExtra("placeNameKey", locationInfo?.name ?: locationInfo?.address ?: "")
            } else {
                putExtra("placeNameKey", placeName ?: "")
            }
            putExtra("locationIdKey", locationId)
            putExtra("locationKey", locationInfo)
            putExtra("placeIdKey", placeId)
            putExtra("groupInfoListKey", saveToGroupPresenter.getListGroupInfo().toTypedArray())
            putExtra("groupInfoPreKey", GroupInfo(locationGroup?.id, note))
        }
        startActivityForResult(intent, AddPlaceNoteActivity.addPlaceNoteActivityCode)
    }

    /**
     * The dialog's buttons come back through onCancelButtonClick and onOkButtonClick.
     */
    private fun showUncheckSaveToGroupScreen() {
        val dialog = UncheckSaveToGroupDialogFragment.newInstance()
        dialog.show(supportFragmentManager, "hihi")
    }

    /**
     * A second call before the dialog is answered overwrites the stored id and view.
     */
    override fun showNotifyRemovePlaceFromGroup(
        id: String?,
        locationGroupItemView: LocationGroupItemView?
    ) {
        this.id = id
        locationGroupItemViewWeakReference = WeakReference(locationGroupItemView)
        showUncheckSaveToGroupScreen()
    }

    override fun updateMenuTitleColor(resID: Int) {}

    /**
     * Runs on lifecycleScope, so the request is cancelled if the activity is destroyed. It returns
     * without a request when placeId is null. The response code is lower-cased first, so "OK" and
     * "ok" both count as success. On success the AppData cache is updated and the screen finishes
     * with placeId and no location id.
     */
    private fun savePlace(authorization: String, groupInfos: Array<GroupInfo>) {
        lifecycleScope.launch {
            try {
                val savePlace = SavePlace(groupInfos, placeId ?: return@launch)
                val response =
                    placeGroupServicePresenter.savePlaceToGroup(authorization, savePlace)
                if (response.code?.toLowerCase() == "ok") {
                    AppData.addOrUpdatePlaceToMyLocations(
                        placeId ?: "",
                        response.result ?: arrayOf()
                    )
                    placeId?.let {
                        setActivityResult(it, null)
                    }
                }
            } catch (error: Exception) {
                AlertUtils.showOkDialogAlert(
                    this@SaveToGroupActivity,
                    R.string.alert_notice,
                    R.string.saveToGroupError
                )
            }
        }
    }

    /**
     * It returns without a request when locationInfo has no coordinates. Unlike savePlace, it
     * compares the code with "ok" exactly and shows the server message when the code differs.
     */
    private fun saveLocation(authorization: String, groupInfos: List<GroupInfo>) {
        lifecycleScope.launch {
            try {
                val saveLocation = SaveLocation(
                    groupInfos.toTypedArray(),
                    locationInfo?.location ?: return@launch,
                    locationId,
                    locationInfo?.name,
                    locationInfo?.address
                )
                val response =
                    placeGroupServicePresenter.saveLocationToGroup(authorization, saveLocation)
                if (response.code == "ok") {
                    response.result?.run {
                        // Only the first result's locationId is taken, so a new pin picks up its
                        // server id before the cache is updated under that id.
                        firstOrNull()?.let { locationId = it.locationId }
                    }
                    locationId?.let {
                        AppData.addOrUpdateLocationToDroppedPinLocations(
                            it,
                            response.result ?: emptyArray()
                        )
                    }

                    // An empty placeId marks the result as a location save, not a place save.
                    setActivityResult("", locationId)
                } else {
                    val message =
                        getString(R.string.saveToGroupError) + " " + response.message.orEmpty()
                    AlertUtils.showOkDialogAlert(
                        this@SaveToGroupActivity,
                        R.string.alert_notice,
                        message
                    )
                }
            } catch (error: Exception) {
                AlertUtils.showOkDialogAlert(
                    this@SaveToGroupActivity,
                    R.string.alert_notice,
                    R.string.saveToGroupError
                )
            }
        }
    }

    /**
     * Back goes through onBackPressed, so both paths return the same cancelled result.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.backButton -> {
                onBackPressed()
            }
            R.id.addGroup -> {
                startActivityForResult(
                    NewGroupActivity.newIntent(this),
                    NewGroupActivity.newGroupActivityCode
                )
            }
            R.id.done -> {
                // Without an access token, Done does nothing.
                val token = LoginClient.getInstance(this).tokenInfo?.access_token ?: return
                val groupInfos = saveToGroupPresenter.getListGroupInfo()
                if (placeId != null) {
                    savePlace("Bearer $token", groupInfos.toTypedArray())
                } else {
                    saveLocation("Bearer $token", groupInfos)
                }
            }
        }
    }

    /**
     * New-group results need RESULT_OK, data and a group name. A created group with an empty name
     * is ignored. addLocationGroup returns the updated list, which replaces the adapter contents.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            NewGroupActivity.newGroupActivityCode -> {
                data ?: return
                if (resultCode != Activity.RESULT_OK) return

                val groupName = data.getStringExtra("newGroupKey") ?: return
                val token =
                    LoginClient.getInstance(applicationContext).tokenInfo?.access_token
                        ?: return
                lifecycleScope.launch {
                    try {
                        val response = placeGroupServicePresenter.addGroup(
                            token,
                            NewGroup(groupName, "")
                        )
                        if (response.code?.toLowerCase() == "ok") {
                            response.result ?: return@launch
                            if (response.result?.name.isNullOrEmpty()) return@launch
                            val updatedList =
                                saveToGroupPresenter.addLocationGroup(response.result ?: return@launch)
                            updateLocationGroupList(updatedList)
                        } else {
                            // The code "name_exist" gets its own message, and any other failure
                            // code gets the generic text followed by the server message.
                            val message = when (response.code) {
                                "name_exist" -> {
                                    getString(R.string.nameIsExist)
                                }
                                else -> {
                                    getString(R.string.addNewGroupError) + " " + response.message.orEmpty()
                                }
                            }
                            AlertUtils.showOkDialogAlert(
                                this@SaveToGroupActivity,
                                R.string.alert_notice,
                                message
                            )
                        }
                    } catch (error: Exception) {
                        AlertUtils.showOkDialogAlert(
                            this@SaveToGroupActivity,
                            R.string.alert_notice,
                            R.string.addNewGroupError
                        )
                    }
                }
            }
            // Accepting a note on that screen also ends this one. locationId becomes null if the
            // note screen did not return it.
            AddPlaceNoteActivity.addPlaceNoteActivityCode -> {
                if (resultCode == Activity.RESULT_OK) {
                    locationId = data?.getStringExtra("locationIdKey")
                    setActivityResult(placeId ?: "", locationId)
                }
                return
            }
        }
    }

    /**
     * Every successful path finishes through here, so the caller always gets placeId, position and
     * locationId together.
     */
    private fun setActivityResult(
        placeId: String,
        locationId: String?,
        resultCode: Int = Activity.RESULT_OK
    ) {
        val intent = Intent().apply {
            putExtra(placeIdKey, placeId)
            putExtra(positionKey, position)
            putExtra(locationIdKey, locationId)
        }
        shutdown(resultCode, intent)
    }

    /**
     * Cancel asks the presenter to show the row's note view again. id is left set until the next
     * removal request overwrites it.
     */
    override fun onCancelButtonClick() {
        locationGroupItemViewWeakReference?.let {
            it.get()?.apply {
                saveToGroupPresenter.showPlaceAddNoteView(this)
                locationGroupItemViewWeakReference = null
            }
        }
    }

    /**
     * Nothing happens if the row view has already been collected. The reference and id are cleared
     * only when an id was pending.
     */
    override fun onOkButtonClick() {
        locationGroupItemViewWeakReference?.let {
            it.get()?.apply {
                saveToGroupPresenter.hidePlaceAddNoteView(this)
                id?.run {
                    saveToGroupPresenter.removePlaceFromGroup(this)
                    locationGroupItemViewWeakReference = null
                    id = null
                }
            }
        }
    }

    /**
     * Callers use these keys to fill and read the intent extras, and saveToGroupActivityCode as
     * their request code.
     */
    companion object {
        const val placeNameKey = "placeNameKey"
        const val placeIdKey = "placeIdKey"
        const val locationIdKey = "locationIdKey"
        const val positionKey = "positionKey"
        const val groupIdsKey = "groupIdsKey"
        const val saveLocationKey = "saveLocationKey"
        const val saveToGroupActivityCode = 58

        fun newIntent(context: Context): Intent {
            return Intent(context, SaveToGroupActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP makes Android clear activities above an existing
                // instance and deliver the intent to that instance instead of creating a new one.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
        }
    }
}
