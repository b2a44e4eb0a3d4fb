/*
 * Signs the user in by opening the login URL in one of two ways. When CustomTabHelper names a
 * browser package that can handle the URL, a Custom Tab is used; otherwise the layout's WebView is
 * used. In the WebView path, page loads are intercepted: any URL starting with
 * BuildConfig.redirectUri is handed to the system as an ACTION_VIEW intent, while other pages keep
 * loading in place. In the Custom Tab path, isLoadedUrl is set before launch, and onResume uses it
 * to close this screen when it is shown again.
 */
package vn.tormerel.app.activity

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.core.content.ContextCompat
import kotlinx.android.synthetic.main.activity_login.*
import vn.tormerel.app.BuildConfig
import vn.tormerel.app.R
import vn.tormerel.app.configs.ServerSetting
import vn.tormerel.app.utils.CustomTabHelper

class LoginActivity(): BaseActivity() {

    companion object {
        fun newIntent(context: Context): Intent {
            val intent = Intent(context, LoginActivity::class.java)
            intent.apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            return intent
        }
    }

    private var customTabClient: CustomTabsClient? = null
    private var connection: CustomTabsServiceConnection? = null

    private var isLoadedUrl = false
    private var packName: String? = null

    private val customTabHelper: CustomTabHelper = CustomTabHelper()

    /**
     * Computed once per instance from ServerSetting.url. It is used both to pick the browser
     * package and as the page to load.
     */
    private val urlLogin = ServerSetting.url("https://accounts.maps-provider.example/auth/realms/vimap/protocol/openid-connect/auth?response_type=code&client_id=YOUR_CLIENT_ID&redirect_uri=map4d://auth")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        backButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        packName = customTabHelper.getPackageNameToUse(this, urlLogin)

        // Fall back to an embedded WebView when no Custom Tabs browser is available
        if (packName == null){
            loginByWebView()
        } else {
            // packName was just checked for null, so the !! cannot throw here.
            loginByCustomTab(packName!!)
        }
    }

    private fun loginByWebView(){
        loginWebView.settings?.defaultFontSize = 16
        // JavaScript is turned on for the sign-in pages loaded in this WebView.
        loginWebView.settings?.javaScriptEnabled = true

        loginWebView?.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // The redirect to the app's redirect uri is handed to the app through ACTION_VIEW,
                // and any exception from that launch is ignored. Everything else, the sign-in
                // pages included, loads inside this WebView.
                if ((url ?: "").startsWith(BuildConfig.redirectUri)){
                    try {
                        val i = Intent(Intent.ACTION_VIEW)
                        i.data = Uri.parse(url)
                        startActivity(i)
                    } catch (e: Exception) {

                    }

                } else {
                    view?.loadUrl(url?: "")
                }
                return true
            }

            // Same routing as the String overload, for the request-based callback on newer
            // platform versions. Returning true in both overloads means the WebView never loads a
            // URL by itself, only through the explicit loadUrl calls.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url.toString()
                if (url.startsWith(BuildConfig.redirectUri)){
                    try {
                        val i = Intent(Intent.ACTION_VIEW)
                        i.data = Uri.parse(url)
                        startActivity(i)
                    } catch (e: Exception) {

                    }

                } else {
                    view?.loadUrl(url)
                }

                return true
            }
        }

        loginWebView?.loadUrl(urlLogin)
    }

    private fun loginByCustomTab(packageName: String){
        val builder = CustomTabsIntent.Builder()
        builder.apply {
            setToolbarColor(ContextCompat.getColor(this@LoginActivity, R.color.colorPrimary))
            setStartAnimations(this@LoginActivity, android.R.anim.fade_in, android.R.anim.fade_out)
            setExitAnimations(this@LoginActivity, android.R.anim.fade_in, android.R.anim.fade_out)
        }

        val customTabsIntent = builder.build()
        // Pinning the intent to the chosen package keeps the tab in the browser CustomTabHelper
        // picked, instead of letting the system choose one.
        customTabsIntent.intent.setPackage(packageName)

        // Set before launching so that the next onResume sees a tab was already opened.
        isLoadedUrl = true
        customTabsIntent.launchUrl(this@LoginActivity, Uri.parse(urlLogin))
    }

    /**
     * The tab logic runs only when a Custom Tab browser was found. On the WebView path packName
     * stays null and nothing happens here.
     */
    override fun onResume() {
        super.onResume()
        // Coming back from the Custom Tab closes this screen
        packName?.let { packName ->
            if (isLoadedUrl) onBackPressed() else loginByCustomTab(packName)
        }
    }

    override fun onStop() {
        super.onStop()
    }

}
