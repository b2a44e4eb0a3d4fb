/*
 * Lists a place's 360 views and opens the chosen one. It uses a Custom Tab when a Custom Tabs
 * browser is found, and the in-app WebView screen otherwise. The MetaData array comes from the
 * placeVR360Key extra and fills a VR360Adapter. The adapter reports choices through a
 * VR360Presenter that holds this activity weakly and ends in openVR360View. After filling the
 * list, onCreate looks up a Custom Tabs package and, if one exists, binds to that browser's
 * service to warm it up. packName is set only there, and it decides which path openVR360View
 * takes.
 */
package vn.tormerel.app.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference
import vn.tormerel.app.R
import vn.tormerel.app.adapter.VR360Adapter
import vn.tormerel.app.models.MetaData
import vn.tormerel.app.presenters.VR360Presenter
import vn.tormerel.app.ui.VR360View
import vn.tormerel.app.utils.CustomTabHelper
import vn.tormerel.app.utils.DividerItemDecoration
import vn.tormerel.app.utils.MapUtils

class VR360Activity : BaseActivity(), VR360View {
    private var placeVR360s: Array<MetaData>? = null
    private var presenter: VR360Presenter? = null

    private var customTabClient: CustomTabsClient? = null
    private var connection: CustomTabsServiceConnection? = null
    private val customTabHelper = CustomTabHelper()
    private var packName: String? = null
    private val defaultUrl = "https://maps.example"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vr360)
        // Entries that are not MetaData are dropped. If the extra is absent, placeVR360s is null,
        // so the list stays empty and no browser package is looked up.
        placeVR360s = intent.extras?.getParcelableArray(placeVR360Key)?.mapNotNull { it as? MetaData }?.toTypedArray()
        presenter = VR360Presenter(WeakReference(this))

        findViewById<RecyclerView>(R.id.placeVR360ListView)?.let {
            it.layoutManager = LinearLayoutManager(it.context)
            // presenter is assigned just above, so the !! cannot fail here.
            it.adapter = VR360Adapter(presenter!!)
            it.addItemDecoration(DividerItemDecoration(it.context))
        }

        findViewById<ConstraintLayout>(R.id.backButton)?.let {
            it.setOnClickListener {
                finish()
            }
        }

        placeVR360s?.let {
            updatePlaceVR360s(it)
            packName = customTabHelper.getPackageNameToUse(this, defaultUrl)
            // A null package means every later open goes to VR360ViewerActivity instead of a
            // Custom Tab.
            if (packName != null) {
                bindCustomTabService()
            }
        }
    }

    private fun bindCustomTabService(){
        connection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                customTabClient = client
                // warmup starts the browser process early. mayLaunchUrl then hints that defaultUrl
                // will be opened, not the actual 360 URL chosen later.
                customTabClient?.warmup(0)
                val session = customTabClient?.newSession(CustomTabsCallback())
                session?.mayLaunchUrl(Uri.parse(defaultUrl), null, null)
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                // Drops the client reference once the browser service goes away.
                customTabClient = null
            }
        }
        connection?.let {
            CustomTabsClient.bindCustomTabsService(this, packName, it)
        }
    }

    private fun updatePlaceVR360s(placeVR360s: Array<MetaData>){
        findViewById<RecyclerView>(R.id.placeVR360ListView)?.let {
            // The cast relies on the VR360Adapter set in onCreate; any other adapter type would
            // throw ClassCastException.
            it.adapter?.let { adapter -> (adapter as VR360Adapter).updatePlaceVR360s(placeVR360s) }
        }
    }

    override fun openVR360View(url: String) {
        var correctedUrl = url

        // URLs without a scheme get an https prefix
        if(!MapUtils.isURL(url)){
            correctedUrl = "https:"+url
        }

        // The choice depends only on a package having been found, not on whether its service ever
        // connected.
        if (packName != null)
            openByCustomTab(packName!!, correctedUrl)
        else {
            startActivity(VR360ViewerActivity.newIntent(this).apply { putExtra(VR360ViewerActivity.urlKey, correctedUrl) })
        }
    }

    private fun openByCustomTab(packageName: String, url: String) {
        val builder = CustomTabsIntent.Builder()

        //set color
        builder.setToolbarColor(ContextCompat.getColor(this, R.color.white))
        //set animations
        builder.setStartAnimations(this, android.R.anim.fade_in, android.R.anim.fade_out)
        builder.setExitAnimations(this, android.R.anim.fade_in, android.R.anim.fade_out)
        //build custom tabs intent
        val customTabsIntent = builder.build()
        // Pinning the package sends the intent straight to the browser found in onCreate instead
        // of letting the system pick one.
        customTabsIntent.intent.setPackage(packageName)
        try {
            customTabsIntent.launchUrl(this, Uri.parse(url))
        } catch (ex: Exception) {
            Toast.makeText(this, getString(R.string.suggestAddNewPlaceWebsiteError), Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        const val placeVR360Key = "placeVR360Key"

        fun newIntent(context: Context): Intent {
            val intent = Intent(context, VR360Activity::class.java)
            // Callers must put the MetaData array under placeVR360Key themselves, or the list
            // stays empty.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            return intent
        }
    }
}
