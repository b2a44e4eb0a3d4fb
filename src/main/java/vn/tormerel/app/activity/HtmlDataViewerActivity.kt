/*
 * Shows caller-supplied HTML and a title in a WebView, with a back button that finishes the
 * activity. onCreate first reads the two extras into lateinit fields, then sets the title,
 * configures the WebView and loads the content. Missing extras become empty strings, giving a
 * blank page and title.
 */
package vn.tormerel.app.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import vn.tormerel.app.R

/**
 * Callers put these extras on the intent; newInstance adds none itself.
 */
const val htmlDataKey = "htmlDataKey"
const val titleDataKey = "titleDataKey"

class HtmlDataViewerActivity: AppCompatActivity() {
    private lateinit var data: String
    private lateinit var title: String

    companion object {
        /**
         * CLEAR_TOP with SINGLE_TOP reuses an existing instance on top of the stack. onCreate does
         * not run again in that case, so new extras are not read.
         */
        fun newInstance(context: Context) = Intent(context, HtmlDataViewerActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_html_data_viewer)
        initListener()
        // Must run before setTitleName and openHtmlDataByWebView; reading the lateinit fields
        // earlier throws.
        getDataFromIntent()
        setTitleName()
        initWebView()
        openHtmlDataByWebView()
    }

    private fun initListener() {
        findViewById<ConstraintLayout>(R.id.htmlViewerBackButton)?.setOnClickListener {
            finish()
        }
    }

    private fun setTitleName() {
        findViewById<TextView>(R.id.htmlViewerTitle)?.apply {
            this.text = title
        }
    }

    private fun openHtmlDataByWebView() {
        findViewById<WebView>(R.id.htmlViewer)?.apply {
            // With a null base URL, WebView uses about:blank as the page base, so relative links
            // in the HTML have nothing to resolve against.
            this.loadDataWithBaseURL(null, data,"text/html","utf-8",null)
        }
    }

    private fun getDataFromIntent() {
        val extras = intent.extras
        data = extras?.getString(htmlDataKey).orEmpty()
        title = extras?.getString(titleDataKey).orEmpty()
    }

    private fun initWebView() {
        findViewById<WebView>(R.id.htmlViewer)?.settings?.apply {
            setDefaultFontSize(16)
            javaScriptEnabled = true
        }
    }
}
