@file:JvmName("ViewVisibility")

package vn.tormerel.app.utils

import android.view.View

/**
 * A hidden view takes no room (GONE). On a constraintlayout Group this applies to every view it
 * references.
 */
fun View.hide() {
    visibility = View.GONE
}

fun View.show() {
    visibility = View.VISIBLE
}

/**
 * The same two calls written with the view as the argument; JVM names differ from the
 * extensions', which compile to the same signature.
 */
@JvmName("hideView")
fun hide(view: View) = view.hide()

@JvmName("showView")
fun show(view: View) = view.show()
