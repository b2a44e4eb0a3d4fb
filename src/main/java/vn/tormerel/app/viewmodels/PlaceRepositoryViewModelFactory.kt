/*
 * Supplies ViewModelProvider with a PlaceRepositoryViewModel built from the given repository and
 * throws IllegalArgumentException for any other class. The cast to T is unchecked.
 */
package vn.tormerel.app.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import vn.tormerel.app.data.PlaceRepository

class PlaceRepositoryViewModelFactory(
    private val placeRepository: PlaceRepository
): ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        when {
            modelClass.isAssignableFrom(PlaceRepositoryViewModel::class.java) -> {
                return PlaceRepositoryViewModel(placeRepository) as T
            }
            else -> throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
