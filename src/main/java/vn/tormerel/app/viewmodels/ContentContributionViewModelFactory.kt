/*
 * Builds ContentContributionViewModel with its repository for ViewModelProvider, and any other
 * requested class throws IllegalArgumentException.
 */
package vn.tormerel.app.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import vn.tormerel.app.data.ContentContributionRepository

class ContentContributionViewModelFactory(
    private val contentContributionRepository: ContentContributionRepository
): ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        when {
            // isAssignableFrom also accepts a supertype such as ViewModel itself, which is why the
            // cast to T is unchecked.
            modelClass.isAssignableFrom(ContentContributionViewModel::class.java) -> {
                return ContentContributionViewModel(contentContributionRepository) as T
            }
            else -> throw IllegalArgumentException("unknow viewmodel class")
        }
    }
}
