/*
 * Shows the signed-in user's saved location groups in a RecyclerView and serves as the
 * SavedListView for a SavedPresenter built around a PlaceGroupServicePresenter. update() fetches
 * the groups with the login token. On success, updateLocationGroupList hands the array to AppData,
 * on the main thread through the fragment's own coroutine scope, and to the SavedListAdapter.
 * Presenter callbacks open the detail or edit screen with startActivityForResult, and
 * onActivityResult refreshes the list and tells the home activity's map what changed. initViews
 * must run before update() or any presenter call because savedPresenter is lateinit, and onDestroy
 * cancels the scope and releases the presenter.
 */
package vn.tormerel.app.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import vn.tormerel.app.AppData
import vn.tormerel.app.R
import vn.tormerel.app.activity.EditGroupActivity
import vn.tormerel.app.activity.GroupDetailActivity
import vn.tormerel.app.adapter.SavedListAdapter
import vn.tormerel.app.models.BasePlace
import vn.tormerel.app.models.LocationGroup
import vn.tormerel.app.models.Place
import vn.tormerel.app.models.TokenInfo
import vn.tormerel.app.networks.ApiCallback
import vn.tormerel.app.presenters.PlaceGroupServicePresenter
import vn.tormerel.app.presenters.SavedPresenter
import vn.tormerel.app.services.PlaceService
import vn.tormerel.app.services.login.LoginClient
import vn.tormerel.app.ui.SavedListView
import vn.tormerel.app.utils.AlertUtils
import vn.tormerel.app.utils.DividerItemDecoration
import vn.tormerel.app.utils.MapUtils
import vn.tormerel.types.MFLocationCoordinate

class SavedListFragment : BaseFragment(), SavedListView {
    /**
     * onActivityResult compares against this value to tell group-detail results from edit-group
     * results, so it has to differ from EditGroupActivity.editGroupActivityCode.
     */
    private val groupDetailActivityCode = 57
    private val placeGroupService = PlaceService()
    private lateinit var savedPresenter: SavedPresenter
    private val myListLocationPresenter = PlaceGroupServicePresenter(placeGroupService)
    private var myLocation: MFLocationCoordinate? = null
    /**
     * This one parent lets onDestroy cancel every coroutine started by updateAppData with a single
     * cancel call.
     */
    private val parentJob = Job()
    private val coroutineScope = CoroutineScope(Dispatchers.Default + parentJob)

    override fun getLayoutId(): Int {
        return R.layout.fragment_saved_list
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        super.initViews(view, savedInstanceState)

        // The presenter reaches the fragment only through a WeakReference, so holding the
        // presenter does not keep the fragment strongly reachable.
        savedPresenter = SavedPresenter(myListLocationPresenter, WeakReference(this))
        requireView().findViewById<RecyclerView>(R.id.savedList)?.run {
            layoutManager = LinearLayoutManager(context)
            adapter = SavedListAdapter(context, savedPresenter)
        }
        // The list is looked up a second time here; if the id is missing, only the divider is
        // skipped.
        requireView().findViewById<RecyclerView>(R.id.savedList)
            ?.addItemDecoration(DividerItemDecoration(requireContext(), R.drawable.divider_drawable))
    }

    /**
     * Nothing is requested without a context or a stored token. A success with null data leaves
     * the list unchanged, and an error shows a notice only while an activity is attached.
     */
    fun update() {
        context?.applicationContext?.let { applicationContext ->
            LoginClient.getInstance(applicationContext).tokenInfo?.let { tokenInfo ->
                myListLocationPresenter.getMyListLocation(
                        tokenInfo,
                        object : ApiCallback<Array<LocationGroup>> {
                            override fun onSuccess(data: Array<LocationGroup>?, message: String?) {
                                data ?: return
                                updateLocationGroupList(data)
                            }

                            override fun onError(code: String, message: String?) {
                                activity?.let {
                                    AlertUtils.showOkDialogAlert(
                                            it,
                                            R.string.alert_notice,
                                            R.string.getSavedGroupListError
                                    )
                                }
                            }
                        })
            }
        }
    }

    fun addGroupName(name: String) {
        savedPresenter.addGroupName(name)
    }

    override fun onDestroy() {
        coroutineScope.cancel()
        savedPresenter.onDestroy()
        super.onDestroy()
    }

    override fun updateLocationGroupList(locationGroupList: Array<LocationGroup>) {
        // Once the view is gone (a response arriving after it was destroyed), or without an
        // adapter (before initViews), neither AppData nor the list is touched.
        view?.findViewById<RecyclerView>(R.id.savedList)?.adapter ?: return
        // AppData is updated before the adapter, and both receive the same array.
        updateAppData(locationGroupList)
        (requireView().findViewById<RecyclerView>(R.id.savedList)?.adapter as SavedListAdapter)
                .updateLocationGroupList(locationGroupList)
    }

    /**
     * The last known location goes along as an extra and may be null until updateMyLocation
     * supplies one. The result comes back in onActivityResult under groupDetailActivityCode.
     */
    override fun openGroupDetail(locationGroup: LocationGroup) {
        context?.let { context ->
            startActivityForResult(
                    GroupDetailActivity.newIntent(context).apply {
                        putExtra("locationGroupKey", locationGroup)
                        putExtra("myLocationKey", myLocation)
                    },
                    groupDetailActivityCode
            )
        }
    }

    /**
     * The code "name_exist" gets its own message. Any other code shows the generic error followed
     * by the server message, and a null message is interpolated as the text "null".
     */
    override fun onAddGroupNameError(code: String, message: String?) {
        var errorMessage = when (code) {
            "name_exist" -> getString(R.string.nameIsExist)
            else -> "${getString(R.string.addNewGroupError)} $message"
        }
        activity?.let {
            AlertUtils.showOkDialogAlert(it, R.string.alert_notice, errorMessage)
        }
    }

    /**
     * The presenter is asked to delete only after the user confirms. With no attached activity, no
     * dialog appears and nothing is deleted.
     */
    override fun deleteLocationGroupAtPosition(position: Int) {
        activity?.let {
            AlertUtils.showYesNoDialogAlert(
                    it,
                    R.string.alert_notice,
                    R.string.deleteGroupConfirm,
                    {
                        savedPresenter.deleteLocationGroupAtPosition(position)
                    }
            )
        }
    }

    override fun onDeleteLocationGroupError(code: String, message: String?) {
        activity?.let {
            AlertUtils.showOkDialogAlert(
                    it,
                    R.string.alert_notice,
                    R.string.deleteGroupError
            )
        }
    }

    override fun openEditLocationGroup(position: Int, locationGroup: LocationGroup) {
        context?.let {context ->
            startActivityForResult(
                EditGroupActivity.newIntent(context).apply {
                    putExtra("locationGroupKey", locationGroup)
                    putExtra("myLocationKey", myLocation)
                },
                // request code of the edit group screen
                EditGroupActivity.editGroupActivityCode
            )
        }
    }

    /**
     * The token is read from LoginClient on every access, so it follows the current login state,
     * and it is null while the fragment is detached.
     */
    override val tokenInfo: TokenInfo? get() {
        return context?.applicationContext?.let { applicationContext ->
            LoginClient.getInstance(applicationContext).tokenInfo
        }
    }

    override fun showListOnMap(locationGroup: LocationGroup) {
        MapUtils.getHomeActivity(activity)?.showListOnMap(locationGroup)
    }

    override fun hideListOnMap() {
        MapUtils.getHomeActivity(activity)?.hideListOnMap()
    }

    /**
     * Returns early without a context. Otherwise the write runs on the main dispatcher inside the
     * fragment's scope, so a write still pending when onDestroy runs is dropped.
     */
    override fun updateAppData(myListLocation: Array<LocationGroup>) {
        context ?: return
        coroutineScope.launch(Dispatchers.Main) {
            AppData.updateMyListLocationData(myListLocation)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == groupDetailActivityCode) {
            // The list is refreshed after every return from group detail, whatever the result
            // code.
            update()
            if (resultCode == Activity.RESULT_OK) {
                var poiSaved: BasePlace? = null
                data?.let {
                    // If the intent carries no extra, poiSaved stays null and flyToPlaceSaved
                    // receives null.
                    poiSaved = it.getParcelableExtra("placeSavedKey")
                }
                MapUtils.getHomeActivity(activity)?.flyToPlaceSaved(poiSaved)
            } else {
                // A cancelled result flagged with deletedPlaceKey means places were removed, so
                // the map's group markers are redrawn.
                if (resultCode == Activity.RESULT_CANCELED && data?.getBooleanExtra("deletedPlaceKey", false) == true) {
                    MapUtils.getHomeActivity(activity)?.updateShowPOIOfGroupOnMap()
                }
            }
        } else if (requestCode == EditGroupActivity.editGroupActivityCode) {
            // Edit results other than RESULT_OK are ignored.
            when (resultCode) {
                Activity.RESULT_OK -> {
                    update()
                    MapUtils.getHomeActivity(activity)?.updateShowPOIOfGroupOnMap()
                    // filterIsInstance drops any parcelable that is not a Place, and a null or
                    // empty list adds nothing to the map.
                    val placeAddList = data?.getParcelableArrayExtra("placeAddedListKey")?.filterIsInstance<Place>()
                    if (!placeAddList.isNullOrEmpty()) {
                        MapUtils.getHomeActivity(activity)?.addPlaceToPOIOfGroupOnMap(placeAddList.toMutableList())
                    }
                }
            }
        }
    }

    fun updateMyLocation(location: MFLocationCoordinate?) {
        // The value is only stored here; it is sent as an extra the next time the detail or edit
        // screen opens.
        myLocation = location
    }

    companion object {
        @JvmStatic
        fun newInstance(): SavedListFragment {
            return SavedListFragment()
        }
    }
}
