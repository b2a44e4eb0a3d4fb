/*
 * Keeps the latest search results, writes each result's name into its row and, on a tap, passes
 * the chosen object to the search view, which it reaches through a weak reference.
 */
package vn.tormerel.app.presenters

import java.lang.ref.WeakReference

import vn.tormerel.app.activity.SearchObjectView
import vn.tormerel.app.models.ObjectModel

class SearchObjectsPresenter(private val searchObjectViewWeakReference: WeakReference<SearchObjectView>) {
    private var objectList: List<ObjectModel> = emptyList()
    /**
     * Keeps the given list itself, not a copy.
     */
    fun updateObjectListResult(objectListResult: List<ObjectModel>) {
        this.objectList = objectListResult
    }

    fun onBindObjectAtPosition(position: Int, holder: SearchObjectsItemView) {
        // Positions outside the results bind nothing.
        if (position < 0 || position >= objectList.size) return
        val objectModel = objectList[position]
        updateName(objectModel, holder)
    }

    private fun updateName(objectModel: ObjectModel, holder: SearchObjectsItemView) {
        val name = objectModel.name
        holder.updateObjectName(name ?: "")
    }

    fun onObjectItemClickAtPosition(bindingAdapterPosition: Int) {
        // -1 is RecyclerView.NO_POSITION
        if (bindingAdapterPosition == -1) return
        val objectModel = objectList[bindingAdapterPosition]
        val view = searchObjectViewWeakReference.get()
        view?.selectObject(objectModel)
    }

}
