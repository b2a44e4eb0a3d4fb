/*
 * Stands in for the view properties the Kotlin Android Extensions plugin generated for
 * activity_login.xml: each one looks its view up by id in the activity's content.
 */
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import android.view.View
import android.webkit.WebView

import vn.tormerel.app.R

val Activity.backButton: View get() = findViewById(R.id.backButton)
val Activity.loginWebView: WebView get() = findViewById(R.id.loginWebView)
