/*
 * Lets the user edit a place group's name, description and member places, then saves the whole
 * group in one update request. On creation it reads the group and an optional coordinate from the
 * intent and builds the list from the group's own places. It then fetches the group's detail on an
 * IO coroutine and replaces the list on the main thread. EditGroupPlacesPresenter holds the
 * working list and the added and removed places, and the activity resubmits that list to the
 * adapter after each add or delete. Any edit sets isChange, which decides whether Done saves or
 * cancels and whether Back asks before discarding.
 */
package vn.tormerel.app.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.MainThread
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vn.tormerel.app.AppData
import vn.tormerel.app.R
import vn.tormerel.app.adapter.EditGroupAdapter
import vn.tormerel.app.models.BasePlace
import vn.tormerel.app.models.Location
import vn.tormerel.app.models.LocationGroup
import vn.tormerel.app.models.Place
import vn.tormerel.app.models.UpdateEntiretyPlaceGroup
import vn.tormerel.app.networks.ApiCallback
import vn.tormerel.app.presenters.EditGroupPlacesPresenter
import vn.tormerel.app.presenters.PlaceGroupServicePresenter
import vn.tormerel.app.services.PlaceService
import vn.tormerel.app.services.login.LoginClient
import vn.tormerel.app.utils.AlertUtils
import vn.tormerel.types.MFLocationCoordinate

/**
 * Receives the EditGroupScreen calls deletePlaceAtPosition and setEditScreenChange; the presenter
 * is given only a weak reference to this screen.
 */
class EditGroupActivity : BaseActivity(),
    EditGroupScreen {

    /**
     * Group being edited, read from the intent under locationGroupKey; when it is absent, the
     * presenter is never created.
     */
    var locationGroup: LocationGroup? = null

    /**
     * Assigned only in initPlaceListView and only when locationGroup is non-null; as with any
     * lateinit property, reading it before then throws.
     */
    lateinit var presenter: EditGroupPlacesPresenter

    /**
     * Set by any text edit or by setEditScreenChange and never cleared; Done sends an update only
     * when it is set, and Back asks for confirmation only when it is set.
     */
    private var isChange = false

    private val placeService = PlaceService()
    val placeGroupServicePresenter = PlaceGroupServicePresenter(placeService)

    /**
     * Optional coordinate from the intent, passed on to the search screen as a Location when
     * present.
     */
    private var myLocation: MFLocationCoordinate? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_group)

        locationGroup = intent?.getParcelableExtra(locationGroupKey)

        myLocation = intent?.getParcelableExtra("myLocationKey")

        initPlaceListView()

        // getTokenInfo and getPlaceGroupDetail are called directly inside this coroutine, so they
        // run off the main thread; only the adapter update switches back to Main.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val tokenInfo = LoginClient.getInstance(applicationContext).getTokenInfo()
                val placeGroupDetail = placeGroupServicePresenter.getPlaceGroupDetail(tokenInfo, locationGroup?.id ?: "")
                // With no detail, the list built from the intent's places stays as it is.
                if (placeGroupDetail == null) {
                    return@launch
                }
                val placeInfos = placeGroupDetail.placeInfos ?: emptyArray()
                val locationInfos = placeGroupDetail.locationInfos ?: emptyArray()
                // Places come first, then locations; for example, 2 place infos and 3 location
                // infos give a 5-item list in that order.
                val appendPlaces = ArrayList<BasePlace>()
                appendPlaces.addAll(placeInfos)
                appendPlaces.addAll(locationInfos)
                withContext(Dispatchers.Main) {
                    updatePlaces(appendPlaces)
                }
            } catch (ex: Exception) {
                // Loading failures are ignored; the list keeps the places passed in the intent.
            }
        }

        // Name and description are filled before setOnClickListener attaches the text watchers, so
        // this initial fill neither sets isChange nor recolours the Done text.
        updateGroupName(locationGroup)
        updateDescription(locationGroup)

        setOnClickListener()
    }

    private fun setOnClickListener() {
        findViewById<FloatingActionButton>(R.id.editGroupAddPlaceFAB)?.setOnClickListener {
            openSearchPlaceToAddScreen()
        }

        findViewById<EditText>(R.id.editGroupName)?.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                isChange = true
                // The Done text is grey for an empty name and yellow otherwise; a name of only
                // spaces shows yellow here, yet Done still ignores it because Done trims the name.
                if (s == null || s.isEmpty()) {
                    findViewById<TextView>(
                        R.id.editGroupDoneText
                    )?.setTextColor(
                        ContextCompat.getColor(
                            this@EditGroupActivity,
                            R.color.textGrayColor
                        )
                    )
                } else {
                    findViewById<TextView>(
                        R.id.editGroupDoneText
                    )?.setTextColor(
                        ContextCompat.getColor(
                            this@EditGroupActivity,
                            R.color.buttonStrokeYellowColor
                        )
                    )
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        findViewById<EditText>(R.id.editGroupDescription)?.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                isChange = true
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // Done does nothing for a blank name, saves when something changed, and otherwise closes
        // with RESULT_CANCELED.
        findViewById<ConstraintLayout>(R.id.editGroupDone)?.setOnClickListener {
            val name = findViewById<EditText>(R.id.editGroupName).text.toString()
            if (name.trim().isEmpty()) {
                return@setOnClickListener
            }
            if (isChange) {
                completeUpdateList()
            } else {
                shutdown(Activity.RESULT_CANCELED, Intent())
            }
        }

        findViewById<ConstraintLayout>(R.id.editGroupBackButton)?.setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Every exit goes through here, so a result is always set before finish.
     */
    private fun shutdown(resultCode: Int, intent: Intent) {
        setResult(resultCode, intent)
        finish()
    }

    @MainThread
    fun returnResult() {
        // Returns the presenter's added places as an array under placeAddedListKey with RESULT_OK.
        val intent = Intent()
        intent.putExtra( placeAddedListKey, presenter.placeAddedList.toTypedArray() )
        shutdown(Activity.RESULT_OK, intent)
    }

    private fun completeUpdateList() {
        val tokenInfo = LoginClient.getInstance(applicationContext).getTokenInfo()
        // Without a group id, the save is silently skipped and the screen stays open.
        val groupId = locationGroup?.id ?: return
        val name = findViewById<EditText>(R.id.editGroupName).text.toString()
        val description = findViewById<EditText>(R.id.editGroupDescription).text.toString()
        val placeInfos = presenter.getPlaceInfos()
        val locationInfos = presenter.locationInfos.toTypedArray()
        // The request carries the whole group state rather than a diff: the current name, the
        // description, and the presenter's full place and location lists.
        val data = UpdateEntiretyPlaceGroup(groupId, name, description, placeInfos, locationInfos)
        placeGroupServicePresenter.updateEntiretyPlaceGroup(tokenInfo,
            data,
            object: ApiCallback<LocationGroup> {
                override fun onSuccess(locationGroup: LocationGroup?, message: String?) {
                    // A success with no group body leaves the screen open, and nothing is
                    // reported.
                    if (locationGroup == null) {
                        return
                    }

                    // Removed places are dropped from AppData on Main, where AppData is read.
                    // returnResult is @MainThread, so it runs only after that work.
                    lifecycleScope.launch(Dispatchers.Main) {
                        withContext(Dispatchers.Main.immediate) {
                            val removedPlaces = presenter.placeRemovedList
                            AppData.removePlaces(removedPlaces, this@EditGroupActivity.locationGroup?.id ?: "")
                        }
                        returnResult()
                    }
                }

                // Every failure shows the same generic alert; the code and message are not
                // displayed.
                override fun onError(code: String, message: String?) {
                    onEditGroupNameError(code, message)
                }
            })

    }

    private fun openSearchPlaceToAddScreen() {
        val searchIntent = SearchActivity.newIntent(this)
        // The search screen gets a starting location only when one came with the intent.
        myLocation?.let { searchIntent.putExtra("location", Location(it.latitude, it.longitude)) }
        searchIntent.putExtra("searchAction", SearchAction.Edit)
        this.startActivityForResult(searchIntent,
            SearchActivity.searchActivityCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for the search request code with RESULT_OK are handled, and a result
        // without a place is ignored.
        if (requestCode == SearchActivity.searchActivityCode && resultCode == Activity.RESULT_OK) {
            val place = data?.getParcelableExtra<Place>("place")
            if (place == null) {
                return
            }

            // Places already in the list are skipped, so picking the same place twice adds it
            // once.
            if (!presenter.isContainPlace(place.id ?: "")) {
                addPlace(place)
            }
        }
    }

    fun onEditGroupNameError(code: String, message: String?) {
        AlertUtils.showOkDialogAlert(this,
            R.string.alert_notice,
            R.string.editGroupError)
    }

    private fun addPlace(place: Place) {
        val recyclerView = findViewById<RecyclerView>(R.id.editGroupPlaceList)
        // Requires initPlaceListView to have installed an EditGroupAdapter on the list.
        val adapter = recyclerView?.adapter as EditGroupAdapter
        presenter.addPlace(place)
        adapter.submitList(presenter.places)
    }

    private fun initPlaceListView() {
        // Starts the list from the group's places in the intent; the IO fetch in onCreate may
        // later replace it.
        locationGroup?.let {
            val locationInfos = it.places?.toMutableList() ?: mutableListOf()
            // A weak reference does not by itself keep this activity reachable after it finishes.
            val activityRef = WeakReference<EditGroupScreen>(this)
            presenter = EditGroupPlacesPresenter(it, locationInfos, activityRef)
            findViewById<RecyclerView>(R.id.editGroupPlaceList)?.apply {
                layoutManager = LinearLayoutManager(context)
                adapter = EditGroupAdapter(
                    presenter
                )
            }
        }
    }

    @MainThread
    fun updatePlaces(data: ArrayList<BasePlace>) {
        val recyclerView = findViewById<RecyclerView>(R.id.editGroupPlaceList)
        val adapter = recyclerView?.adapter as EditGroupAdapter
        // Presenter state is replaced first; the adapter then gets a copy made by toList, so later
        // changes to data do not alter the submitted list.
        presenter.updatePlaces(data)
        adapter.submitList(data.toList())
    }

    private fun updateGroupName(locationGroup: LocationGroup?) {
        val name = locationGroup?.name ?: ""
        findViewById<EditText>(R.id.editGroupName)?.text = Editable.Factory.getInstance().newEditable(name)
    }

    private fun updateDescription(locationGroup: LocationGroup?) {
        val description = locationGroup?.description ?: ""
        findViewById<EditText>(R.id.editGroupDescription)?.text = Editable.Factory.getInstance().newEditable(description)
    }

    override fun deletePlaceAtPosition(position: Int) {
        val recyclerView = findViewById<RecyclerView>(R.id.editGroupPlaceList)
        // Because of the nullable cast, a missing adapter only skips the refresh; the presenter
        // still deletes the row.
        val adapter = recyclerView?.adapter as EditGroupAdapter?
        presenter.deletePlaceAtPosition(position)
        adapter?.submitList(presenter.places)
    }

    override fun setEditScreenChange(change: Boolean) {
        // Any call marks the screen as changed, so Done will save and Back will ask first.
        isChange = true
    }

    override fun onBackPressed() {
        // With unsaved changes, Back asks first: confirming closes with RESULT_CANCELED, and
        // declining keeps the screen open. super.onBackPressed is not called, so closing always
        // goes through shutdown.
        if (isChange) {
            AlertUtils.showYesNoDialogAlert(this,
                R.string.alert_notice,
                R.string.discardChangeNotice,
                okCallback = {
                    shutdown(Activity.RESULT_CANCELED, Intent())
                })
        } else {
            shutdown(Activity.RESULT_CANCELED, Intent())
        }
    }

    companion object {
        const val editGroupActivityCode = 201
        /**
         * Callers put the group under locationGroupKey and read the added places under
         * placeAddedListKey.
         */
        const val locationGroupKey = "locationGroupKey"
        const val placeAddedListKey = "placeAddedListKey"

        @JvmStatic
        fun newIntent(context: Context): Intent {
            val intent = Intent(context, EditGroupActivity::class.java)
            // SINGLE_TOP with CLEAR_TOP reuses an existing instance of this activity in the task
            // and clears the activities above it, instead of stacking a new copy.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            return intent
        }
    }
}
