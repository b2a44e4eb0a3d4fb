/*
 * Loads every place type from PlaceService, caches it in AppData and hands it to the adapter. Text
 * typed in the search field goes to the presenter's filter, and a filtered array given to
 * updateCategoryListFiltered goes on to the adapter. A type reported through onPlaceTypeClicked
 * ends the screen with RESULT_OK and that type as an extra. The on-screen back button and system
 * back both end it with RESULT_CANCELED.
 */
package vn.tormerel.app.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.lang.ref.WeakReference

import kotlinx.coroutines.launch

import vn.tormerel.app.AppData
import vn.tormerel.app.R
import vn.tormerel.app.adapter.CategoryListAdapter
import vn.tormerel.app.models.PlaceTypeOnline
import vn.tormerel.app.presenters.CategoryListPresenter
import vn.tormerel.app.services.PlaceService
import vn.tormerel.app.ui.CategoryListView
import vn.tormerel.app.utils.AlertUtils
import vn.tormerel.app.utils.DividerItemDecoration
import vn.tormerel.app.utils.NetworkUtils

/**
 * The "more categories" screen: every place type, filtered as the user types (accents and case
 * ignored). A picked type is returned under placeTypeKey.
 */
class CategoryListActivity : BaseActivity(), CategoryListView {
    private val placeService = PlaceService()
    /**
     * The presenter holds the activity only weakly, so it does not keep a finished screen alive.
     * It must be declared above the adapter, because property initializers run in order and the
     * adapter is built with it.
     */
    private val categoryListPresenter = CategoryListPresenter(WeakReference(this))
    private val categoryListAdapter = CategoryListAdapter(categoryListPresenter)

    companion object {
        const val placeTypeKey = "placeTypeKey"
        const val categoryListActivityCode = 73

        fun newIntent(context: Context): Intent {
            return Intent(context, CategoryListActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category_list)

        // The views are looked up with ?., so a layout without one of these ids quietly skips that
        // setup.
        findViewById<RecyclerView>(R.id.categoryList)?.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = categoryListAdapter
            addItemDecoration(DividerItemDecoration(context))
        }

        findViewById<ConstraintLayout>(R.id.categoryListBackButton)?.setOnClickListener {
            onBackPressed()
        }

        findViewById<EditText>(R.id.categorySearchEditText)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Every change re-runs the filter, including clearing the field, which filters by
                // the empty string.
                categoryListPresenter.filter.filter(s?.toString() ?: "")
            }
        })

        loadCategories()
    }

    private fun loadCategories() {
        val progressBar = findViewById<ProgressBar>(R.id.categoryListProgressBar)
        progressBar?.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                // A null answer from the service shows an empty list and no alert.
                val types = placeService.getPlaceTypeCategory() ?: emptyList()
                AppData.cachePlaceTypes(types)
                categoryListAdapter.updatePlaceTypeCategory(types)
            } catch (ex: Exception) {
                // Offline gets the network dialog; any other failure a short toast.
                if (!NetworkUtils.getInstance(applicationContext).isConnected()) {
                    AlertUtils.showOkDialogAlert(this@CategoryListActivity, R.string.alert_notice, R.string.networkAlert)
                } else {
                    Toast.makeText(this@CategoryListActivity, R.string.categoryListLoadError, Toast.LENGTH_SHORT).show()
                }
            } finally {
                // This runs after both success and failure, so the spinner is hidden once the call
                // ends either way.
                progressBar?.visibility = View.GONE
            }
        }
    }

    override fun updateCategoryListFiltered(categoryListFiltered: Array<PlaceTypeOnline>) {
        categoryListAdapter.updateCategoryListFiltered(categoryListFiltered)
    }

    override fun onPlaceTypeClicked(placeTypeOnline: PlaceTypeOnline) {
        val intent = Intent().apply {
            putExtra(placeTypeKey, placeTypeOnline)
        }
        // The result is set before finish so that it reaches the activity that started this one.
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // RESULT_CANCELED with no data tells the caller nothing was picked. The on-screen back
        // button also lands here.
        setResult(Activity.RESULT_CANCELED)
        finish()
    }
}
