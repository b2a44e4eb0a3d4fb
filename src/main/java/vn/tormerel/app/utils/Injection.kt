/*
 * Each call builds a new factory over its own new PlaceService and repository, so factories from
 * separate calls share no repository.
 */
package vn.tormerel.app.utils

import androidx.lifecycle.ViewModelProvider
import vn.tormerel.app.data.ContentContributionRepository
import vn.tormerel.app.data.PlaceRepository
import vn.tormerel.app.services.PlaceService
import vn.tormerel.app.viewmodels.ContentContributionViewModelFactory
import vn.tormerel.app.viewmodels.PlaceRepositoryViewModelFactory

/**
 * Builds the view-model factories with their repositories over the backend.
 */
object Injection {
    fun providePlaceRepositoryViewModelFactory(): ViewModelProvider.Factory {
        return PlaceRepositoryViewModelFactory(PlaceRepository(PlaceService()))
    }

    fun provideContentContributionViewModelFactory(): ViewModelProvider.Factory {
        // The contribution repository also sits on a PlaceService, not on a service of its own.
        return ContentContributionViewModelFactory(ContentContributionRepository(PlaceService()))
    }
}
