/*
 * Shows one saved location group. It reads the group and the user's position from the launching
 * intent, builds a GroupDetailPresenter for the list adapter to read from, then fetches the
 * group's detail over the network and replaces the list and place count. The GroupDetailScreenView
 * overrides below open note screens, remove rows and refresh the count. The presenter receives the
 * activity only as a weak reference. Note edits come back through onActivityResult and patch one
 * row, and deletions wait for a confirmation dialog. Closing returns either a chosen place
 * (RESULT_OK) or whether anything was deleted (RESULT_CANCELED).
 */
package vn.tormerel.app.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout

import java.lang.ref.WeakReference

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import vn.tormerel.app.AppData
import vn.tormerel.app.R
import vn.tormerel.app.adapter.GroupDetailAdapter
import vn.tormerel.app.fragments.DeletePlaceNoticeDialogFragment
import vn.tormerel.app.fragments.OnWarningActionListener
import vn.tormerel.app.listeners.AppBarStateChangeListener
import vn.tormerel.app.models.BasePlace
import vn.tormerel.app.models.LocationGroup
import vn.tormerel.app.models.LocationInfos
import vn.tormerel.app.models.Place
import vn.tormerel.app.models.TokenInfo
import vn.tormerel.app.presenters.GroupDetailPresenter
import vn.tormerel.app.presenters.PlaceGroupServicePresenter
import vn.tormerel.app.services.PlaceService
import vn.tormerel.app.services.login.LoginClient
import vn.tormerel.app.ui.GroupDetailScreenView
import vn.tormerel.app.utils.AlertUtils
import vn.tormerel.app.utils.DividerItemDecoration
import vn.tormerel.types.MFLocationCoordinate

class GroupDetailActivity : BaseActivity(), GroupDetailScreenView,
    OnWarningActionListener {

    /**
     * Filled from the intent extras in onCreate. When it is null, nothing after the title lines
     * runs, so there is no presenter, no adapter, no network request and no back-button handler.
     */
    var locationGroup: LocationGroup? = null

    /**
     * Optional; passed to the presenter as given, null included.
     */
    private var myLocation: MFLocationCoordinate? = null

    val placeService = PlaceService()
    val placeGroupServicePresenter = PlaceGroupServicePresenter(placeService)

    /**
     * Assigned only when a group was supplied. onDestroy guards with isInitialized, but
     * updateNumberOfPlace() and onActivityResult use it directly.
     */
    private lateinit var groupDetailPresenter: GroupDetailPresenter

    /**
     * Row waiting for confirmation while the delete dialog is open. It is cleared after OK, and a
     * later delete click overwrites it.
     */
    private var positionDelete: Int? = null

    /**
     * Set by deleteLocation and never reset. It is sent back in onBackPressed so the caller can
     * tell the group changed.
     */
    private var deletedPlace = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_group_detail)

        // Both keys come from the companion object, and a missing extra leaves its field null.
        this.intent.extras?.let { bundle ->
            this.locationGroup = bundle.getParcelable(locationGroupKey)
            this.myLocation = bundle.getParcelable(myLocationKey)
        }

        findViewById<TextView>(R.id.toolbarTitle)?.text = this.locationGroup?.name
        findViewById<TextView>(R.id.groupDetailGroupName)?.text = this.locationGroup?.name


        this.locationGroup?.let { group ->
            val activityRef = WeakReference<GroupDetailScreenView>(this)
            // The presenter starts with the group's own places. Because the adapter reads from the
            // presenter, these rows show until the network result replaces them.
            this.groupDetailPresenter = GroupDetailPresenter(
                group,
                group.places,
                this.myLocation,
                this.placeGroupServicePresenter,
                activityRef
            )
            findViewById<RecyclerView>(R.id.groupDetailList)?.apply {
                layoutManager = LinearLayoutManager(context)
                adapter = GroupDetailAdapter(groupDetailPresenter)
            }
            // Looks up the same RecyclerView again, only to add the divider.
            findViewById<RecyclerView>(R.id.groupDetailList)?.addItemDecoration(
                DividerItemDecoration(
                    applicationContext,
                    R.drawable.divider_drawable
                )
            )

            // lifecycleScope cancels this coroutine when the activity is destroyed.
            lifecycleScope.launch(Dispatchers.Main) {
                // Cache the place type categories once, off the main thread
                withContext(Dispatchers.IO) {
                    // Place types are fetched only once per cache. A null result caches nothing,
                    // and any failure is swallowed so the detail request below still runs.
                    if (!AppData.isTypeCached()) {
                        try {
                            val placeTypes = placeService.getPlaceTypeCategory()
                            placeTypes?.toMutableList()?.let {
                                AppData.cachePlaceTypes(it)
                            }
                        } catch (exception: Exception) {
                        }
                    }
                }

                try {
                    val tokenInfo =
                        LoginClient.getInstance(applicationContext).tokenInfo
                    // A missing group id is sent as an empty string. A null result ends the
                    // coroutine silently and keeps the initial rows.
                    val resultWithStatus =
                        this@GroupDetailActivity.placeGroupServicePresenter.getPlaceGroupDetail(
                            tokenInfo,
                            this@GroupDetailActivity.locationGroup?.id
                                ?: ""
                        ) ?: return@launch
                    val resultPlaces: Array<Place> = resultWithStatus.placeInfos ?: emptyArray()
                    val resultLocations =
                        resultWithStatus.locationInfos ?: emptyArray()
                    // Places come first, then locations. For example, 3 places and 2 locations
                    // give 5 rows, with rows 0–2 being Place items, and the count shows 5.
                    val allPlace = mutableListOf<BasePlace>().apply {
                        addAll(resultPlaces)
                        addAll(resultLocations)
                    }
                    withContext(Dispatchers.Main) {
                        updatePlaces(allPlace)
                        updateNumberOfPlace(allPlace)
                    }
                } catch (exception: Exception) {
                    // Leaving the screen mid-request throws CancellationException, and that case
                    // shows no alert.
                    if (exception !is CancellationException)
                        AlertUtils.showOkDialogAlert(this@GroupDetailActivity, R.string.alert_notice, R.string.getSavedGroupListError)
                }
            }

            val toolBar = findViewById<Toolbar>(R.id.toolBar)
            setSupportActionBar(toolBar)
            findViewById<AppBarLayout>(R.id.appBar).addOnOffsetChangedListener(object :
                AppBarStateChangeListener() {
                override fun onStateChanged(
                    appBarLayout: AppBarLayout,
                    state: State
                ) {
                    // Expanded or idle shows the circled white back arrow and hides the toolbar
                    // title. Collapsed switches to a flat background and dark arrow and shows the
                    // title in the yellow colour.
                    when (state) {
                        State.EXPANDED, State.IDLE -> {
                            findViewById<ConstraintLayout>(R.id.groupDetailBackButton)?.setBackgroundResource(
                                R.drawable.ic_place_detail_x_circle_background
                            )
                            findViewById<ImageView>(R.id.groupDetailBackIcon)?.setImageResource(R.drawable.ic_left_arrow_white_24dp)
                            findViewById<TextView>(R.id.toolbarTitle)?.visibility = View.GONE
                        }
                        State.COLLAPSED -> {
                            findViewById<ConstraintLayout>(R.id.groupDetailBackButton)?.setBackgroundResource(
                                R.drawable.white_background_button_no_stroke
                            )
                            findViewById<ImageView>(R.id.groupDetailBackIcon)?.setImageResource(R.drawable.ic_left_arrow_24dp)
                            // Unlike the neighbouring lookups, this one has no safe call, so the
                            // layout must contain toolbarTitle.
                            findViewById<TextView>(R.id.toolbarTitle).setTextColor(
                                ContextCompat.getColor(
                                    this@GroupDetailActivity,
                                    R.color.buttonStrokeYellowColor
                                )
                            )
                            findViewById<TextView>(R.id.toolbarTitle)?.visibility = View.VISIBLE

                        }
                        else -> {

                        }
                    }
                }

            })
            findViewById<ConstraintLayout>(R.id.groupDetailBackButton)?.setOnClickListener {
                onBackPressed()
            }
            // Clears the default activity title so only toolbarTitle shows text.
            title = ""
        }
    }

    /**
     * The count is passed twice: once to pick the plural form and once as the format argument. For
     * example, 1 selects the singular "one" form.
     */
    fun updateNumberOfPlace(places: List<BasePlace>) {
        val number = places.count()
        val numberString = resources.getQuantityString(R.plurals.numberOfPlaces, number, number)
        findViewById<TextView>(R.id.groupDetailNumberOfPlace)?.text = numberString
    }

    /**
     * The result is always RESULT_CANCELED, so the caller has to read deletedPlaceKey to learn
     * about deletions.
     */
    override fun onBackPressed() {
        val intent = Intent().apply {
            putExtra(deletedPlaceKey, deletedPlace)
        }
        this.setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    override fun onRemovePlaceError() {
        AlertUtils.showOkDialogAlert(this, R.string.alert_notice, R.string.removePlaceError)
    }

    /**
     * Does nothing unless the list's adapter is a GroupDetailAdapter.
     */
    private fun updateGroupDetailListAtPosition(modifiedPosition: Int) {
        findViewById<RecyclerView>(R.id.groupDetailList)?.let { recyclerView ->
            val adapter = recyclerView.adapter
            if (adapter is GroupDetailAdapter) {
                adapter.updateDataAtPosition(modifiedPosition)
            }
        }
    }

    /**
     * Only Place and LocationInfos are recognised; any other type sends an empty name and no item.
     * The position goes out with the intent so the result can name the row to update.
     */
    override fun openAddNoteScreen(position: Int, place: BasePlace?) {
        val openAddNoteScreenIntent =
            AddPlaceNoteActivity.newIntent(this)
        val placeName = when (place) {
            is Place -> {
                place.name
            }
            is LocationInfos -> {
                place.name
            }
            else -> {
                ""
            }

        }
        openAddNoteScreenIntent.putExtra("placeNameKey", placeName ?: "")
        // The two kinds travel under different keys: a Place under AddPlaceNoteActivity.placeKey,
        // a LocationInfos under "locationKey".
        if (place is Place) {
            openAddNoteScreenIntent.putExtra(
                AddPlaceNoteActivity.placeKey,
                place
            )
        } else if (place is LocationInfos) {
            openAddNoteScreenIntent.putExtra(
                "locationKey",
                place
            )
        }
        openAddNoteScreenIntent.putExtra("positionKey", position)
        openAddNoteScreenIntent.putExtra("locationGroupKey", this.locationGroup)
        startActivityForResult(openAddNoteScreenIntent, AddPlaceNoteActivity.addPlaceNoteActivityCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a confirmed note result is handled. A missing position becomes -1 and is ignored,
        // and a missing note is stored as an empty string.
        if (requestCode == AddPlaceNoteActivity.addPlaceNoteActivityCode && resultCode == Activity.RESULT_OK) {
            val modifiedPosition =
                data?.getIntExtra("positionKey", -1) ?: -1
            val modifiedNote =
                data?.getStringExtra("placeNoteKey") ?: ""
            if (modifiedPosition == -1) {
                return
            }
            // The presenter's data is updated before the adapter is told, so the redrawn row reads
            // the new note.
            groupDetailPresenter.updateNoteAtPosition(modifiedPosition, modifiedNote)
            updateGroupDetailListAtPosition(modifiedPosition)
            return
        }
    }

    /**
     * Builds the same intent as openAddNoteScreen, plus the current note so the editor starts from
     * it.
     */
    override fun openEditNoteScreen(position: Int, place: BasePlace?, note: String?) {
        val openAddNoteScreenIntent =
            AddPlaceNoteActivity.newIntent(this)
        val placeName = when (place) {
            is Place -> {
                place.name
            }
            is LocationInfos -> {
                place.name
            }
            else -> {
                ""
            }

        }
        openAddNoteScreenIntent.putExtra("placeNameKey", placeName ?: "")
        if (place is Place) {
            openAddNoteScreenIntent.putExtra(
                AddPlaceNoteActivity.placeKey,
                place
            )
        } else if (place is LocationInfos) {
            openAddNoteScreenIntent.putExtra(
                "locationKey",
                place
            )
        }
        openAddNoteScreenIntent.putExtra("placeNoteKey", note)
        openAddNoteScreenIntent.putExtra("positionKey", position)
        openAddNoteScreenIntent.putExtra("locationGroupKey", this.locationGroup)
        startActivityForResult(openAddNoteScreenIntent, AddPlaceNoteActivity.addPlaceNoteActivityCode)
    }

    /**
     * Read fresh from LoginClient on every access rather than cached.
     */
    override val tokenInfo: TokenInfo? get() {
        return LoginClient.getInstance(applicationContext).tokenInfo
    }

    /**
     * Removes the row through the adapter set in onCreate and flags the deletion for the back
     * result. The cast expects that adapter to be present.
     */
    override fun deleteLocation(position: Int) {
        val adapter = findViewById<RecyclerView>(R.id.groupDetailList)?.adapter as GroupDetailAdapter
        adapter.removeDataSet(position)
        this.deletedPlace = true
    }

    /**
     * Remembers the row and opens the dialog. The user's answer arrives through onOkButtonClick or
     * onCancelButtonClick.
     */
    override fun onDeleteLocationClickAtPosition(position: Int) {
        this.positionDelete = position
        DeletePlaceNoticeDialogFragment.newInstance()
            .show(supportFragmentManager, "DeletePlaceNoticeFragmentTag")
    }

    /**
     * Hands the adapter an array copy of the merged list.
     */
    fun updatePlaces(data: List<BasePlace>) {
        val adapter = findViewById<RecyclerView>(R.id.groupDetailList)?.adapter as GroupDetailAdapter
        adapter.updatePlaces(data.toTypedArray())
    }

    /**
     * Counts the presenter's own list, so the count matches after the presenter deletes a row.
     */
    override fun updateNumberOfPlace() {
        updateNumberOfPlace(groupDetailPresenter.places)
    }

    /**
     * Returns the tapped place to the caller under placeSavedKey and closes the screen.
     */
    override fun onMyLocationItemClick(place: BasePlace) {
        val intent = Intent().apply {
            this.putExtra(placeSavedKey, place)
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onDestroy() {
        // The presenter, if the extras carried a group, is released before the base class tears
        // down the activity.
        if (::groupDetailPresenter.isInitialized) groupDetailPresenter.onDestroy()
        super.onDestroy()
    }

    override fun onOkButtonClick() {
        // Acts only when a position is pending. Clearing it makes a repeated OK do nothing.
        positionDelete?.let {
            this.groupDetailPresenter.deleteLocationAtPosition(it)
            positionDelete = null
        }
    }

    /**
     * Leaves positionDelete as it is; the next delete click replaces it.
     */
    override fun onCancelButtonClick() {

    }

    companion object {
        /**
         * Extras read in onCreate; placeSavedKey and deletedPlaceKey are written into the results.
         */
        const val locationGroupKey = "locationGroupKey"
        const val myLocationKey = "myLocationKey"
        const val placeSavedKey = "placeSavedKey"


        const val deletedPlaceKey = "deletedPlaceKey"

        /**
         * Callers must add the group and location extras themselves. CLEAR_TOP with SINGLE_TOP
         * removes activities above an existing instance in the task and delivers the intent to it
         * instead of creating a new one.
         */
        fun newIntent(context: Context)
                : Intent {
            val intent = Intent(context, GroupDetailActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            return intent
        }
    }
}
