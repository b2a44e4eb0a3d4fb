/*
 * Turns a place type into its name as a String by calling toString on it.
 */
package vn.tormerel.app.activity

import vn.tormerel.app.models.PlaceTypeOnline

internal object PlaceTypeNameText : (PlaceTypeOnline) -> String {
    override fun invoke(type: PlaceTypeOnline): String {
        return type.name.toString()
    }
}
