/*
 * Lets the user check several place types for a new place, with the presenter holding the checked
 * set, the full list and the filtered one. onCreate first restores the checked set, then wires the
 * list, the search field and the buttons, and only then starts loading. Loaded types are cached in
 * AppData, given to the presenter and shown. A filtered array given to updateCategoryListFiltered
 * is both stored in the presenter and shown. onCheckedChange refreshes the line of checked names,
 * and onSaveInstanceState keeps the checked set when the activity is recreated.
 */
package vn.tormerel.app.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.widget.addTextChangedListener
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.lang.ref.WeakReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import vn.tormerel.app.AppData
import vn.tormerel.app.R
import vn.tormerel.app.adapter.ChooseCategoryAdapter
import vn.tormerel.app.models.PlaceTypeOnline
import vn.tormerel.app.presenters.ChooseCategoryPresenter
import vn.tormerel.app.services.PlaceService
import vn.tormerel.app.ui.CategoryListView
import vn.tormerel.app.utils.AlertUtils
import vn.tormerel.app.utils.DividerItemDecoration
import vn.tormerel.app.utils.hide

/**
 * The new-place form's category picker: the place types, filtered by the search field, each with
 * a checkbox. The types already chosen come in under typesKey and start checked; Done returns the
 * checked ones under the same key, back returns nothing.
 */
class ChooseCategoryActivity : BaseActivity(), CategoryListView {

    private val presenter = ChooseCategoryPresenter(WeakReference(this))
    private val adapter = ChooseCategoryAdapter(presenter)
    private val placeService = PlaceService()

    companion object {
        const val typesKey = "typesKey"

        fun newIntent(context: Context) = Intent(context, ChooseCategoryActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_category)

        // A saved selection (after a rotation) wins over the one the form passed in.
        val selected = savedInstanceState?.getParcelableArray(typesKey) ?: intent.getParcelableArrayExtra(typesKey)
        // Any element that is not a PlaceTypeOnline is dropped before it reaches the presenter.
        selected?.let { presenter.updateCategoryListSelected(it.filterIsInstance<PlaceTypeOnline>()) }
        // This is called after the selection is restored, so the summary line shows the restored
        // names from the start.
        updateSelectedText()

        findViewById<RecyclerView>(R.id.chooseCategoryList)?.let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
            it.addItemDecoration(DividerItemDecoration(this, R.drawable.divider_drawable))
        }
        findViewById<EditText>(R.id.chooseCategorySearch)?.addTextChangedListener { text ->
            presenter.filter.filter(text?.toString() ?: "")
        }
        findViewById<View>(R.id.chooseCategoryBackButton)?.setOnClickListener {
            // No result is set here, so the caller gets the activity's default RESULT_CANCELED.
            finish()
        }
        findViewById<TextView>(R.id.chooseCategoryDone)?.setOnClickListener {
            returnTypes(presenter.categoryListSelected)
        }
        loadCategories()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // onCreate reads this back in preference to the intent's extra.
        outState.putParcelableArray(typesKey, presenter.categoryListSelected.toTypedArray())
    }

    private fun loadCategories() {
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                val types = placeService.getPlaceTypeCategory()
                findViewById<ProgressBar>(R.id.chooseCategoryProgressBar)?.hide()
                // Null types get the same alert as a thrown error, and the list stays empty.
                if (types == null) {
                    AlertUtils.showOkDialogAlert(this@ChooseCategoryActivity, R.string.alert_notice, R.string.chooseCategoryLoadError)
                    return@launch
                }
                AppData.cachePlaceTypes(types)
                // The presenter and the adapter both get the full list. submitList in
                // updateCategoryListFiltered later replaces what the adapter shows.
                presenter.updateCategoryList(types)
                adapter.submitList(types)
            } catch (e: Exception) {
                findViewById<ProgressBar>(R.id.chooseCategoryProgressBar)?.hide()
                AlertUtils.showOkDialogAlert(this@ChooseCategoryActivity, R.string.alert_notice, R.string.chooseCategoryLoadError)
            }
        }
    }

    private fun updateSelectedText() {
        // The names are joined with ", ", so two checked types A and B read "A, B". An empty
        // selection clears the text.
        findViewById<TextView>(R.id.chooseCategorySelected)?.text =
            presenter.categoryListSelected.joinToString(", ") { PlaceTypeNameText(it) }
    }

    private fun returnTypes(types: List<PlaceTypeOnline>) {
        val intent = Intent()
        // An empty list still returns RESULT_OK, carrying an empty array.
        intent.putExtra(typesKey, types.toTypedArray())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onCheckedChange() {
        updateSelectedText()
    }

    override fun updateCategoryListFiltered(categoryListFiltered: Array<PlaceTypeOnline>) {
        presenter.updateCategoryListFiltered(categoryListFiltered)
        adapter.submitList(categoryListFiltered.toList())
    }

    override fun onPlaceTypeClicked(placeTypeOnline: PlaceTypeOnline) {
        // Tapping a row returns that one type alone and ignores whatever was checked.
        returnTypes(listOf(placeTypeOnline))
    }
}
