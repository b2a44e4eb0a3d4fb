@file:JvmName("PhotoTabFragmentKt")

package vn.tormerel.app.fragments

/**
 * Same text as the bundle key written in newInstance and read in initViews.
 */
private const val photoDetailKey = "photoDetailKey"
