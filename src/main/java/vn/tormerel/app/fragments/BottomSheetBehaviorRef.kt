package vn.tormerel.app.fragments

import com.google.android.material.bottomsheet.BottomSheetBehavior

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

/**
 * Bound mutable reference to one DiscoveryFragment's bottomSheetBehavior; get and set act directly
 * on that fragment's property.
 */
internal class BottomSheetBehaviorRef(fragment: DiscoveryFragment) : MutablePropertyReference0(fragment) {
    override fun get(): Any? {
        return (receiver as DiscoveryFragment).bottomSheetBehavior
    }

    /**
     * Accepts only a BottomSheetBehavior; null or any other type makes the cast throw.
     */
    override fun set(value: Any?) {
        (receiver as DiscoveryFragment).bottomSheetBehavior = value as BottomSheetBehavior<*>
    }

    override fun getName(): String {
        return "bottomSheetBehavior"
    }

    override fun getOwner(): KDeclarationContainer {
        return DiscoveryFragment::class
    }

    override fun getSignature(): String {
        return "getBottomSheetBehavior()Lcom/google/android/material/bottomsheet/BottomSheetBehavior;"
    }
}
