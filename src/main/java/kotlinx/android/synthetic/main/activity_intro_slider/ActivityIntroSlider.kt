/*
 * Stands in for the view properties the Kotlin Android Extensions plugin generated for
 * activity_intro_slider.xml: each one looks its view up by id in the activity's content.
 */
package kotlinx.android.synthetic.main.activity_intro_slider

import android.app.Activity
import android.view.View
import android.widget.LinearLayout

import androidx.viewpager2.widget.ViewPager2

import vn.tormerel.app.R

val Activity.viewPager: ViewPager2 get() = findViewById(R.id.viewPager)
val Activity.progressIndicator: LinearLayout get() = findViewById(R.id.progressIndicator)
val Activity.skip: View get() = findViewById(R.id.skip)
val Activity.gotoHomeScreen: View get() = findViewById(R.id.gotoHomeScreen)
