package vn.tormerel.app.models

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * A tile of the discovery screen: typeSearch is the place type searched for ("" opens the full
 * list), color is "#RRGGBB".
 */
data class PlaceType(
    val name: String,
    val typeSearch: String,
    @StringRes val nameResourceId: Int,
    val color: String,
    @DrawableRes val icon: Int
)
