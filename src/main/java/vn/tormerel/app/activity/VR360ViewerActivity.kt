/*
 * Shows one 360 view in a WebView with JavaScript on. The address comes from the urlKey extra, and
 * a back button closes the screen.
 */
package vn.tormerel.app.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.constraintlayout.widget.ConstraintLayout
import vn.tormerel.app.R

class VR360ViewerActivity : BaseActivity() {
    private var url: String? = null
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vr360_viewer)

        val webSetting = findViewById<WebView>(R.id.vr360Viewer).settings
        findViewById<ConstraintLayout>(R.id.backButton)?.let {
            it.setOnClickListener {
                finish()
            }
        }
        webSetting?.let {
            it.defaultFontSize = 16
            // JavaScript is enabled before loadUrl below, so the page's scripts run from the first
            // load.
            it.javaScriptEnabled = true
        }
        intent.extras?.let {
            url = it.getString(urlKey)
            // Without extras or a urlKey string, nothing is loaded and the WebView stays blank.
            url?.let { pageUrl -> findViewById<WebView>(R.id.vr360Viewer)?.loadUrl(pageUrl) }
        }
    }

    companion object {
        const val urlKey = "urlKey"

        fun newIntent(context: Context): Intent {
            val intent = Intent(context, VR360ViewerActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            return intent
        }
    }
}
