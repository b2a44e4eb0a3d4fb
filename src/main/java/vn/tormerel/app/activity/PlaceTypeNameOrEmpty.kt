/*
 * Turns a place type into its name as text, giving empty text when the name is null.
 */
package vn.tormerel.app.activity

import vn.tormerel.app.models.PlaceTypeOnline

internal object PlaceTypeNameOrEmpty : (PlaceTypeOnline) -> CharSequence {
    override fun invoke(type: PlaceTypeOnline): CharSequence {
        return type.name ?: ""
    }
}
