package vn.tormerel.app.fragments

import androidx.paging.CombinedLoadStates
import androidx.paging.LoadState
import kotlinx.coroutines.flow.FlowCollector

internal class DiscoveryFragmentInitPlacePagingSearch3InvokeSuspendFilter12(private val downstream: FlowCollector<CombinedLoadStates>, private val parentFlow: DiscoveryFragmentInitPlacePagingSearch3InvokeSuspendFilter1) :
    FlowCollector<CombinedLoadStates> {
    override suspend fun emit(value: CombinedLoadStates) {
        // Only states whose refresh is Loading go downstream; all other states are dropped.
        if(value.refresh is LoadState.Loading){
            downstream.emit(value)
        }
    }

}
