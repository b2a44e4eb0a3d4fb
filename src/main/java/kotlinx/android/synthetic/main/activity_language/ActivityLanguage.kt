/*
 * Stands in for the view properties the Kotlin Android Extensions plugin generated for
 * activity_language.xml: each one looks its view up by id in the activity's content.
 */
package kotlinx.android.synthetic.main.activity_language

import android.app.Activity
import android.view.View
import android.widget.TextView

import vn.tormerel.app.R

val Activity.backButton: View get() = findViewById(R.id.backButton)
val Activity.vietnameseLayout: View get() = findViewById(R.id.vietnameseLayout)
val Activity.vietnamese: TextView get() = findViewById(R.id.vietnamese)
val Activity.vietnameseChecked: View get() = findViewById(R.id.vietnameseChecked)
val Activity.englishLayout: View get() = findViewById(R.id.englishLayout)
val Activity.english: TextView get() = findViewById(R.id.english)
val Activity.engLishChecked: View get() = findViewById(R.id.engLishChecked)
val Activity.cancel: View get() = findViewById(R.id.cancel)
val Activity.save: View get() = findViewById(R.id.save)
