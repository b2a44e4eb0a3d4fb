package vn.tormerel.app.adapter

import vn.tormerel.app.models.Place

/**
 *  Base class for place item models, one subclass per item type.
 */
sealed class UiModel {

    /**
     * Each subclass wraps a Place; only the subclass type tells the item kinds apart.
     */
    data class PlaceOfTypeNoPhotoItemModel(val place: Place) : UiModel()
    data class PlaceOfTypeOnePhotoItemModel(val place: Place) : UiModel()
    data class PlaceOfTypeManyPhotoItemModel(val place: Place) : UiModel()
    data class PlaceOfTypeATMItemModel(val place: Place) : UiModel()
}
