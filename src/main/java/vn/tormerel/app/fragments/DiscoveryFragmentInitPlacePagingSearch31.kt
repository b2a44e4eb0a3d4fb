package vn.tormerel.app.fragments

import androidx.paging.CombinedLoadStates
import androidx.paging.LoadState

/**
 * Reduces combined states to the refresh state; append and prepend are ignored.
 */
internal class DiscoveryFragmentInitPlacePagingSearch31 : (CombinedLoadStates) -> LoadState {
    override fun invoke(loadStates: CombinedLoadStates): LoadState {
        return loadStates.refresh
    }
}
