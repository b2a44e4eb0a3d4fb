/*
 * Lets the user type a query, searches for objects near an optional location passed in the
 * launching intent, lists the matches and returns the chosen one to the caller as an activity
 * result. onCreate builds the presenter and adapter, reads the location, wires the click and text
 * listeners, then starts a coroutine that turns edits into debounced searches on PlaceService.
 * Every list shown, including the empty one after a failure or a cleared query, goes through
 * updateObjectListResult so the presenter and adapter hold the same list. selectObject finishes
 * with RESULT_OK and the chosen object, while back finishes with RESULT_CANCELED.
 */
package vn.tormerel.app.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import vn.tormerel.app.R
import vn.tormerel.app.adapter.SearchObjectsAdapter
import vn.tormerel.app.models.ObjectModel
import vn.tormerel.app.presenters.SearchObjectsPresenter
import vn.tormerel.app.services.PlaceService
import vn.tormerel.app.services.login.LoginClient
import vn.tormerel.app.utils.addTextChangeListener
import vn.tormerel.app.utils.getTextWatcherStateFlow
import vn.tormerel.app.utils.hide
import vn.tormerel.app.utils.show
import vn.tormerel.types.MFLocationCoordinate

class SearchObjectsActivity : BaseActivity(), SearchObjectView {
    private var searchObjectsAdapter: SearchObjectsAdapter? = null

    companion object {
        const val activityCode = 345
        /**
         * Extra key for the MFLocationCoordinate that onCreate reads from the launching intent.
         */
        const val locationKey = "locationKey"
        /**
         * Extra key under which selectObject returns the chosen ObjectModel to the caller.
         */
        const val objectKey = "objectKey"

        fun newIntent(context: Context): Intent {
            val intent = Intent(context, SearchObjectsActivity::class.java)
            // With CLEAR_TOP and SINGLE_TOP, an instance already on top of the task is reused
            // instead of stacking a second search screen, and any activities above an existing
            // instance are cleared.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            return intent
        }
    }

    private lateinit var presenter: SearchObjectsPresenter
    var location: MFLocationCoordinate? = null
    val placeService = PlaceService()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_objects)

        // The presenter gets the activity only through a WeakReference, so holding the presenter
        // does not by itself keep the activity reachable.
        presenter = SearchObjectsPresenter(WeakReference(this))
        // The adapter must exist before initObjectResultListView attaches it to the RecyclerView,
        // which is why it is built here first.
        searchObjectsAdapter = SearchObjectsAdapter(presenter)
        intent?.apply {
            // Location stays null when the extra is absent, and the search then sends null lat and
            // lng.
            location = this.getParcelableExtra(locationKey)
        }

        setOnClickListener()
        initObjectResultListView()
        observerTextChangeListener()
    }

    private fun initObjectResultListView() {
        findViewById<RecyclerView>(R.id.searchObjectsResultList)?.run {
            layoutManager = LinearLayoutManager(context)
            adapter = searchObjectsAdapter
        }
    }

    /**
     * Updates the presenter first and then the adapter, so both work from the same list.
     */
    fun updateObjectListResult(objectList: List<ObjectModel>) {
        presenter.updateObjectListResult(objectList)
        searchObjectsAdapter?.submitList(objectList)
    }

    @OptIn(ExperimentalCoroutinesApi::class, FlowPreview::class)
    private fun observerTextChangeListener() {
        lifecycleScope.launch {
            findViewById<TextInputLayout>(R.id.searchObjectsSearchTextInput)?.let { textInputLayout ->
                textInputLayout.editText?.apply {
                    // Only text left unchanged for 300 ms passes on, so typing "caf" then "cafe"
                    // within that time sends one search, for "cafe".
                    getTextWatcherStateFlow()
                        .debounce(300)
                        // An empty query clears the result list instead of searching
                        .filter {
                            // Only exactly empty text skips the search, so a query of spaces is
                            // still sent. Returning false here drops the value before any network
                            // call.
                            if (it.isEmpty()) {
                                this@SearchObjectsActivity.findViewById<RecyclerView>(R.id.searchObjectsResultList).hide()
                                updateObjectListResult(emptyList())
                                false
                            } else {
                                true
                            }
                        }.transformLatest { query ->
                            val accessToken = LoginClient.getInstance(context.applicationContext).tokenInfo?.access_token ?: ""
                            // transformLatest cancels a search still running when a newer query
                            // arrives, so results for an older query are never shown after newer
                            // ones.
                            emitAll(
                                placeService.searchObjects(
                                    accessToken = "Bearer $accessToken",
                                    query = query,
                                    lat = location?.latitude,
                                    lng = location?.longitude
                                ).catch {
                                    // On failure the user is told, the list is hidden and cleared,
                                    // and the flow for this query ends without emitting, so
                                    // collect is not reached for it.
                                    Toast.makeText(this@SearchObjectsActivity, R.string.getObjectError, Toast.LENGTH_SHORT).show()
                                    this@SearchObjectsActivity.findViewById<RecyclerView>(R.id.searchObjectsResultList).hide()
                                    updateObjectListResult(emptyList())
                                }
                            )
                        }.flowOn(Dispatchers.Main)
                        .collect { result ->

                            if (result.code?.lowercase() != "ok") {
                                // A code other than "ok" in any letter case, or a null code, only
                                // shows a toast. Any result list the response carries is still
                                // displayed below.
                                Toast.makeText(
                                    this@SearchObjectsActivity,
                                    R.string.getObjectError,
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                            }

                            // A null result list is treated the same as no matches.
                            val arrayResult = result.result ?: emptyList()

                            // The list is shown only when there is at least one match.
                            if (arrayResult.isEmpty()) {
                                this@SearchObjectsActivity.findViewById<RecyclerView>(R.id.searchObjectsResultList).hide()
                            } else {
                                this@SearchObjectsActivity.findViewById<RecyclerView>(R.id.searchObjectsResultList).show()
                            }

                            updateObjectListResult(arrayResult)
                        }
                }
            }
        }
    }

    /**
     * On every text change both the hint and the trailing icon are refreshed from the current
     * text.
     */
    private fun setOnTextChangeListener() {
        findViewById<TextInputLayout>(R.id.searchObjectsSearchTextInput)?.apply {
            addTextChangeListener(
                this@SearchObjectsActivity,
                R.color.outline_stroke_color_text_input_empty, R.color.outline_stroke_color_text_input_layout, null
            ) {
                updateHintText()
                updateTrailIcon()
            }
        }
    }

    /**
     * Blank text (spaces only count as blank because of trim) restores the search icon and hides
     * the clear control, while any other text shows the clear control.
     */
    private fun updateTrailIcon() {
        val query = findViewById<TextInputLayout>(R.id.searchObjectsSearchTextInput)?.editText?.text?.toString() ?: ""
        if (query.trim().isNotEmpty()) {
            findViewById<ConstraintLayout>(R.id.searchObjectClearText)?.show()
        } else {
            findViewById<TextInputLayout>(R.id.searchObjectsSearchTextInput)?.endIconDrawable =
                getDrawable(R.drawable.ic_search_objects_search_24dp)
            findViewById<ConstraintLayout>(R.id.searchObjectClearText)?.hide()
        }
    }

    /**
     * The hint shows the screen title while text is present and the input prompt while it is
     * blank.
     */
    private fun updateHintText() {
        val query = findViewById<TextInputLayout>(R.id.searchObjectsSearchTextInput)?.editText?.text?.toString() ?: ""
        if (query.trim().isNotEmpty()) {
            findViewById<TextInputLayout>(R.id.searchObjectsSearchTextInput)?.hint = getString(R.string.searchObjectsTitle)
        } else {
            findViewById<TextInputLayout>(R.id.searchObjectsSearchTextInput)?.hint = getString(R.string.searchObjectsSearchTextInputHint)
        }
    }

    /**
     * setResult runs before finish so the caller receives this code and intent.
     */
    private fun shutdown(resultCode: Int, intent: Intent) {
        setResult(resultCode, intent)
        finish()
    }

    /**
     * Back always cancels, handing back an empty intent with no object.
     */
    override fun onBackPressed() {
        shutdown(RESULT_CANCELED, Intent())
    }


    private fun setOnClickListener() {
        setOnTextChangeListener()
        findViewById<ConstraintLayout>(R.id.searchObjectsBackButton)?.setOnClickListener {
            onBackPressed()
        }

        findViewById<TextInputLayout>(R.id.searchObjectsSearchTextInput)?.apply {
            // Tapping the end icon clears the text only when it is not blank, otherwise it does
            // nothing.
            setEndIconOnClickListener {
                val query = this@SearchObjectsActivity.findViewById<TextInputLayout>(R.id.searchObjectsSearchTextInput)?.editText?.text?.toString() ?: ""
                if (query.trim().isNotEmpty()) {
                    this@SearchObjectsActivity.findViewById<TextInputLayout>(R.id.searchObjectsSearchTextInput)
                        ?.editText?.text = Editable.Factory.getInstance().newEditable("")
                }
            }
        }
    }

    /**
     * The chosen object travels back under objectKey, and the activity closes with RESULT_OK.
     */
    override fun selectObject(objectModel: ObjectModel) {
        val intent = Intent()
        intent.putExtra(SearchObjectsActivity.objectKey, objectModel)
        shutdown(RESULT_OK, intent)
    }
}
