package vn.tormerel.app.fragments

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

import vn.tormerel.app.ui.behaviors.CustomBottomSheetBehavior

/**
 * Bound mutable reference to one DiscoveryFragment's placeTypesBottomSheetBehavior; get and set
 * act directly on that fragment's property.
 */
internal class PlaceTypesBottomSheetBehaviorRef(fragment: DiscoveryFragment) : MutablePropertyReference0(fragment) {
    override fun get(): Any? {
        return (receiver as DiscoveryFragment).placeTypesBottomSheetBehavior
    }

    /**
     * Accepts only a CustomBottomSheetBehavior; null or any other type makes the cast throw.
     */
    override fun set(value: Any?) {
        (receiver as DiscoveryFragment).placeTypesBottomSheetBehavior = value as CustomBottomSheetBehavior<*>
    }

    override fun getName(): String {
        return "placeTypesBottomSheetBehavior"
    }

    override fun getOwner(): KDeclarationContainer {
        return DiscoveryFragment::class
    }

    override fun getSignature(): String {
        return "getPlaceTypesBottomSheetBehavior()Lvn/tormerel/app/ui/behaviors/CustomBottomSheetBehavior;"
    }
}
