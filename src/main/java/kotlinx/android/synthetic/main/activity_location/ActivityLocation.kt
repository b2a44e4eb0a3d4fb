/*
 * Stands in for the view properties the Kotlin Android Extensions plugin generated for
 * activity_location.xml: each one looks its view up by id in the activity's content.
 */
package kotlinx.android.synthetic.main.activity_location

import android.app.Activity
import android.view.View

import vn.tormerel.app.R
import vn.tormerel.map.core.MFMapView

val Activity.locationMapView: MFMapView get() = findViewById(R.id.locationMapView)
val Activity.locationBackButton: View get() = findViewById(R.id.locationBackButton)
val Activity.locationOkButton: View get() = findViewById(R.id.locationOkButton)
