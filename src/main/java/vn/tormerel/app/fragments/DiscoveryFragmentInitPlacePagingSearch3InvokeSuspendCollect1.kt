package vn.tormerel.app.fragments

import androidx.paging.CombinedLoadStates
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.flow.FlowCollector

import vn.tormerel.app.R

internal class DiscoveryFragmentInitPlacePagingSearch3InvokeSuspendCollect1(private val searchLambda: DiscoveryFragmentInitPlacePagingSearch3) :
    FlowCollector<CombinedLoadStates> {
    /**
     * Every state that reaches this collector scrolls the place-type list back to its first item.
     */
    override suspend fun emit(loadStates: CombinedLoadStates) {
        searchLambda.fragment.requireView().findViewById<RecyclerView>(R.id.placeTypesList)?.scrollToPosition(0)
    }

}
