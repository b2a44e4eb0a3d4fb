/*
 * Runs the main screen: a pager of three fragments (saved, discovery, options) that cannot be
 * swiped, switched by a bottom navigation bar and a floating button, plus a drawer on the end side
 * with a profile header and a menu. Most map calls from other screens pass straight through to
 * discoveryFragment, which also receives permission and activity results. At creation when no user
 * is logged in, and on every new intent, the intent's data goes to LoginClient to exchange a login
 * code for tokens, and deep links are routed. A coroutine on a main-thread scope, cancelled in
 * onDestroy, compares the published version with the installed one and may show an update dialog.
 */
package vn.tormerel.app.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView

import java.util.Calendar
import java.util.concurrent.ExecutionException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.select.Elements

import vn.tormerel.app.NoSwipePager
import vn.tormerel.app.BuildConfig
import vn.tormerel.app.R
import vn.tormerel.app.adapter.BottomBarAdapter
import vn.tormerel.app.configs.ServerSetting
import vn.tormerel.app.fragments.DiscoveryFragment
import vn.tormerel.app.fragments.OptionsFragment
import vn.tormerel.app.fragments.SavedFragment
import vn.tormerel.app.models.BasePlace
import vn.tormerel.app.models.LocationGroup
import vn.tormerel.app.models.Place
import vn.tormerel.app.models.TokenInfo
import vn.tormerel.app.models.UserInfo
import vn.tormerel.app.models.toLocationCoordinate
import vn.tormerel.app.services.login.LoginClient
import vn.tormerel.app.utils.AlertUtils
import vn.tormerel.app.utils.MapUtils
import vn.tormerel.app.utils.TimeUtils
import vn.tormerel.types.MFLocationCoordinate

class HomeActivity : BaseActivity() {

    /**
     * Bottom-bar item checked by the last page change; null until the first page change, when item
     * 0 is unchecked instead.
     */
    private var prevMenuItem: MenuItem? = null

    /**
     * Header views bound in initHeaderView; until then they are null and updateName/updateEmail do
     * nothing.
     */
    private var navProfileName: TextView? = null
    private var navProfileEmail: TextView? = null
    private var navProfileNameIcon: TextView? = null

    /**
     * Kept as fields so other methods and screens can call into them directly; their page indices
     * come from the order in setupBottomBarPager.
     */
    val discoveryFragment = DiscoveryFragment()
    val savedFragment = SavedFragment()
    private val optionsFragment = OptionsFragment()

    /**
     * Cancelling parentJob cancels every coroutine launched in coroutineScope; the scope runs on
     * Main, so dialogs shown after the version check run on the UI thread.
     */
    private val parentJob = Job()
    private val coroutineScope = CoroutineScope(Dispatchers.Main + parentJob)

    /**
     * Uses the focused view, or else the root of the content view; hiding needs a window token,
     * which is null before the view is attached, so in that case nothing happens.
     */
    private fun hideSoftKeyboard() {

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

        var view = currentFocus

        if(view == null) {
            val content = findViewById<View>(android.R.id.content)
            view = content.rootView
        }

        if(imm != null && view != null) {

            val windowToken = view.windowToken

            if(windowToken != null) {
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }
    }

    /**
     * Preference file names and keys shared by the save and read helpers below.
     */
    companion object {
        const val refreshTokenPrefs = "refreshTokenPrefs"
        const val refreshTokenKey = "refreshTokenKey"
        const val timeLaunchAppPrefs = "timeLaunchAppPrefs"
        const val timeLaunchAppKey = "timeLaunchAppKey"
        /**
         * CLEAR_TOP with SINGLE_TOP brings an existing instance forward and delivers the intent to
         * onNewIntent instead of creating a second screen.
         */
        fun newIntent(context: Context): Intent {
            val intent = Intent(context, HomeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it is in effect when the layout is inflated.
        setTheme(R.style.whiteTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        hideSoftKeyboard()

        setDrawerLayout()

        val bottomNavigationView = findViewById<BottomNavigationView?>(R.id.bottomNavigation)
        // Only the options item returns true and shows as selected here; for saved the checked
        // item is set by onPageSelected after the page changes. When no user is logged in, saved
        // shows a yes/no dialog offering the login screen and the page does not change.
        bottomNavigationView?.setOnNavigationItemSelectedListener {
            when(it.itemId) {
                R.id.options -> {
                    findViewById<NoSwipePager?>(R.id.viewPager)?.currentItem = FragmentsOrder.optionsFragment
                    return@setOnNavigationItemSelectedListener true
                }
                R.id.saved -> {
                    if (LoginClient.getInstance(applicationContext).userInfo == null) {
                        AlertUtils.showYesNoDialogAlert(this@HomeActivity,
                            R.string.alert_notice,
                            R.string.loginAlert,
                            {
                                startActivity(LoginActivity.newIntent(this@HomeActivity))
                            })
                    } else {
                        // Switches to the saved page, refreshes it and passes the discovery map's
                        // current location, which may be null.
                        findViewById<NoSwipePager>(R.id.viewPager).currentItem = FragmentsOrder.savedFragment
                        savedFragment.update()
                        savedFragment.updateMyLocation(discoveryFragment.myLocation?.toLocationCoordinate())
                    }
                }
            }
            return@setOnNavigationItemSelectedListener false
        }

        val homeFABButton = findViewById<FloatingActionButton?>(R.id.homeFABButton)
        // On the discovery page the button calls enable3DMode; on any other page it goes back to
        // discovery.
        homeFABButton?.setOnClickListener {
            if(findViewById<NoSwipePager?>(R.id.viewPager)?.currentItem == FragmentsOrder.discoveryFragment) {
                discoveryFragment.enable3DMode()
            } else {
                findViewById<NoSwipePager?>(R.id.viewPager)?.currentItem = FragmentsOrder.discoveryFragment
            }
        }

        // All remaining setup (page listener, version check, header, login code, deep link) runs
        // only when the pager is found.
        val viewPager: NoSwipePager? = findViewById(R.id.viewPager)
        viewPager?.let {
            setupBottomBarPager(it)

            findViewById<NoSwipePager>(R.id.viewPager).addOnPageChangeListener(object: ViewPager.OnPageChangeListener {

                override fun onPageScrollStateChanged(state: Int) {}

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                // Keeps the bottom menu's checked item in step with the page, using the page index
                // as the menu index, so menu order must match adapter order. Example: selecting
                // page 2 unchecks the previous item and checks menu item 2.
                override fun onPageSelected(position: Int) {

                    if (prevMenuItem != null) {
                        prevMenuItem?.isChecked = false
                    }
                    else {
                        findViewById<BottomNavigationView>(R.id.bottomNavigation)
                            .menu.getItem(0).isChecked = false
                    }

                    val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottomNavigation)

                    bottomNavigationView
                        .menu.getItem(position).isChecked = true

                    prevMenuItem = bottomNavigationView
                        .menu.getItem(position)
                }
            })

            // Look for a newer version at most once a day
            coroutineScope.launch {
                // -1 means no timestamp has been stored yet.
                val timeLastLaunch = getTimePrevLaunchApp()
                val currentTime = Calendar.getInstance().timeInMillis

                // The check is skipped only when a stored timestamp falls on today; checkUpdate
                // stores it only when a differing version is found, so otherwise the check repeats
                // on every launch.
                if (timeLastLaunch == -1L || !TimeUtils.isToday(timeLastLaunch, currentTime)) {
                    // checkVersion runs on the IO dispatcher; execution resumes on Main for
                    // checkUpdate.
                    val version = checkVersion(applicationContext.packageName)
                    checkUpdate(version)
                }
            }

            initHeaderView()

            if (LoginClient.getInstance(applicationContext).userInfo == null) {
                // Because let is inline, this return leaves onCreate, so a null intent also skips
                // handleDeepLink.
                extractCode(intent ?: return)
            }

            handleDeepLink(intent)
        }
    }

    /**
     * Acts only on the host checked here and only when a path segment equals "direction"; the last
     * segment is passed on as the extra. Example: path /direction/abc starts DirectionActivity
     * with "abc".
     */
    fun handleDeepLink(intent: Intent) {
        val data = intent.data ?: return
        val host = data.host ?: return
        if (host != "links.example") return

        val pathSegments = data.pathSegments
        if (pathSegments.size < 1) return

        if (pathSegments.contains("direction")) {
            val directionIntent = DirectionActivity.newIntent(this)
            directionIntent.putExtra("directionDataFromAppLinkKey", pathSegments[pathSegments.size - 1])
            startActivity(directionIntent)
        }
    }

    /**
     * The header is child 0 of the navigation view; all three views are null if the header or
     * navigation view is missing.
     */
    private fun initHeaderView() {
        val navigationView = findViewById<NavigationView?>(R.id.navigationView)
        val headerView = navigationView?.getHeaderView(0)
        navProfileEmail = headerView?.findViewById(R.id.navProfileEmail)
        navProfileNameIcon = headerView?.findViewById(R.id.navProfileNameIcon)
        navProfileName = headerView?.findViewById(R.id.navProfileName)
    }

    /**
     * Read each time from the discovery map, so it reflects the current camera center.
     */
    val mapCenter: MFLocationCoordinate
        get() = discoveryFragment.mapCenter

    /**
     * The drawer starts locked closed so it cannot be swiped open; once opened in code it is
     * unlocked so it can be swiped shut, and it is locked again when closed.
     */
    private fun setDrawerLayout() {
        findViewById<DrawerLayout>(R.id.drawerLayout)?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        findViewById<DrawerLayout>(R.id.drawerLayout)?.addDrawerListener(
            object: DrawerLayout.DrawerListener {
                override fun onDrawerStateChanged(newState: Int) {}
                override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}

                override fun onDrawerOpened(drawerView: View) {
                    findViewById<DrawerLayout>(R.id.drawerLayout)?.
                    setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                }

                override fun onDrawerClosed(drawerView: View) {
                    findViewById<DrawerLayout>(R.id.drawerLayout)?.
                    setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                }
            })

        // Returns true so the tapped item shows as selected; only logout and contributeContent do
        // anything.
        findViewById<NavigationView>(R.id.navigationView)?.setNavigationItemSelectedListener {

            setOnMenuItemClicked(it)

            return@setNavigationItemSelectedListener true
        }
    }

    /**
     * Shows the icon for the mode a tap would switch to: the 2D icon while in 3D, the 3D icon
     * otherwise.
     */
    fun updateHomeFABButtonImage(is3D: Boolean) {
        if(is3D) {
            findViewById<FloatingActionButton>(R.id.homeFABButton)?.
            setImageResource(R.drawable.ic_home_2d_button_58dp)
        } else {
            findViewById<FloatingActionButton>(R.id.homeFABButton)?.
            setImageResource(R.drawable.ic_home_3d_button_58dp)
        }
    }

    private fun setOnMenuItemClicked(menuItem: MenuItem) {
        when(menuItem.itemId) {
            R.id.logout -> {
                discoveryFragment.logout()
                closeDrawerLayout()
            }
            R.id.contributeContent -> {
                discoveryFragment.openContentContributionScreen()
                closeDrawerLayout()
            }
        }
    }

    fun closeDrawerLayout() {
        findViewById<DrawerLayout>(R.id.drawerLayout)?.closeDrawer(Gravity.END)
    }

    /**
     * A null name or email leaves the earlier text in place.
     */
    fun updateUserInfoView(userInfo: UserInfo) {
        val username = userInfo.name
        val email = userInfo.email

        updateIconProfile(userInfo.name)
        updateName(username)
        updateEmail(email)
    }

    private fun updateName(name: String?) {
        name?.let {
            navProfileName?.text = it
        }
    }

    private fun updateEmail(email: String?) {
        email?.let {
            navProfileEmail?.text = it
        }
    }

    /**
     * Forwarded so requests made on behalf of the discovery fragment reach it.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        discoveryFragment.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Same forwarding for activity results.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        discoveryFragment.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Uses the first three characters, or the whole name if shorter. Example: "Lanhoa" gives
     * "Lan", "Bo" stays "Bo".
     */
    private fun updateIconProfile(name: String?) {
        name?.let {
            val iconName = if (it.length >= 3)  it.substring(0, 3) else it
            findViewById<NavigationView?>(R.id.navigationView)
                ?.getHeaderView(0)
                ?.findViewById<TextView?>(R.id.navProfileNameIcon)
                ?.text = iconName
        }
    }

    fun openDrawerLayout() {
        findViewById<DrawerLayout>(R.id.drawerLayout)?.openDrawer(Gravity.END)
    }

    /**
     * False when the drawer layout is not found.
     */
    fun isDrawerLayoutOpen(): Boolean {
        return findViewById<DrawerLayout>(R.id.drawerLayout)?.isDrawerOpen(Gravity.END)?:false
    }

    fun hideListOnMap() {
        discoveryFragment.hideListOnMap()
    }

    fun showListOnMap(locationGroup: LocationGroup) {
        discoveryFragment.showListOnMap(locationGroup)
    }

    /**
     * Order: a direction link may start DirectionActivity, the pager moves to discovery, a login
     * code is tried whether or not a user is logged in, then the discovery fragment handles its
     * own links.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            handleDeepLink(it)
            goToDiscoveryFragment()
            extractCode(it)
            discoveryFragment.handleDeepLink(it)
        }
    }

    fun getTokenInfo(uri: Uri?, onGetTokenInfoSuccess: LoginClient.OnGetTokenResult) {
        LoginClient.getInstance(applicationContext).getTokenInfo(uri, onGetTokenInfoSuccess)
    }

    /**
     * Passes the intent data, possibly null, to LoginClient; the failure alert appears only when
     * there was data, so a plain launch fails silently.
     */
    private fun extractCode(intent: Intent) {
        val uri = intent.data

        getTokenInfo(uri, object: LoginClient.OnGetTokenResult {
            override fun onSuccess(tokenInfo: TokenInfo) {
                onGetTokenInfoResult(tokenInfo)
            }

            override fun onFailed(code: String, message: String?) {
                uri?.let {
                    AlertUtils.showOkDialogAlert(this@HomeActivity,
                        R.string.alert_notice,
                        R.string.tokenFailed)
                }
            }
        })
    }

    /**
     * The page switches first so the flight happens on the visible map.
     */
    fun flyToPlaceSaved(place: BasePlace?) {
        goToDiscoveryFragment()
        discoveryFragment.flyToPlaceSaved(place)
    }

    /**
     * Login is done through the discovery fragment; a null refresh token leaves any stored one
     * unchanged.
     */
    private fun onGetTokenInfoResult(tokenInfo: TokenInfo) {
        val refreshToken = tokenInfo.refresh_token
        discoveryFragment.login(tokenInfo)
        refreshToken?.let {
            saveRefreshToken(it)
        }
    }

    private fun getTimePrevLaunchApp(): Long {
        return getSharedPreferences(timeLaunchAppPrefs, Context.MODE_PRIVATE)
            .getLong(timeLaunchAppKey, -1L)
    }

    /**
     * apply() writes asynchronously, so the value may not yet be on disk when this returns.
     */
    private fun saveTimeLaunchApp(currentTimeInMillis: Long) {
        getSharedPreferences(timeLaunchAppPrefs, Context.MODE_PRIVATE)
            .edit()
            .putLong(timeLaunchAppKey, currentTimeInMillis)
            .apply()
    }

    /**
     * Same asynchronous write for the refresh token.
     */
    private fun saveRefreshToken(refreshToken: String) {
        getSharedPreferences(refreshTokenPrefs, Context.MODE_PRIVATE)
            .edit()
            .putString(refreshTokenKey, refreshToken)
            .apply()
    }

    /**
     * The order of addFragment sets the page indices used by FragmentsOrder and the bottom menu.
     * offscreenPageLimit is count - 1, here 2, so all three fragments stay alive.
     */
    private fun setupBottomBarPager(viewPager: NoSwipePager) {
        val bottomBarAdapter = BottomBarAdapter(supportFragmentManager)
        bottomBarAdapter.addFragment(savedFragment)
        bottomBarAdapter.addFragment(discoveryFragment)
        bottomBarAdapter.addFragment(optionsFragment)
        viewPager.offscreenPageLimit = bottomBarAdapter.count - 1
        viewPager.adapter = bottomBarAdapter

        // Posting defers the page choice until the current main-thread work, including the adapter
        // set-up, has run.
        Handler(mainLooper).post { viewPager.currentItem = FragmentsOrder.discoveryFragment }
    }

    // Reads the published version from the app's Play Store page; empty if not found
    private suspend fun checkVersion(packageName: String) = withContext(Dispatchers.IO) {
        // Stays empty when the page can't be fetched or no label is found.
        var newestVersion = ""

        try {
            val document: Document = Jsoup
                .connect(ServerSetting.url("https://play.google.com/store/apps/details?id=${packageName}&hl=en"))
                .timeout(30000)
                .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                .referrer("http://www.google.com")
                .get()

            // Finds elements whose own text contains the label and reads the text of their
            // siblings; when several siblings exist, the last one visited wins.
            val elements: Elements = document.getElementsContainingOwnText("Current Version")

            for (ele in elements) {
                if (ele.siblingElements() == null) continue
                for (sibling in ele.siblingElements()) {
                    newestVersion = sibling.text()
                }
            }

        } catch (e: Exception) { }

        // Any exception, such as a failed or 30-second timed-out request, leaves the empty result.
        return@withContext newestVersion
    }

    private fun goToDiscoveryFragment() {
        findViewById<NoSwipePager>(R.id.viewPager).currentItem = FragmentsOrder.discoveryFragment
    }

    /**
     * The place is shown before the pager switches to the discovery page.
     */
    fun showSmartCodePlace(smartcode: String) {
        discoveryFragment.showSmartCodePlace(smartcode)
        goToDiscoveryFragment()
    }

    override fun onDestroy() {
        // The version check launched here ends with the screen.
        parentJob.cancel()
        super.onDestroy()
    }

    /**
     * Back on the discovery page is handled by that fragment; on any other page it only returns to
     * discovery and super is not called.
     */
    override fun onBackPressed() {
        if (findViewById<NoSwipePager>(R.id.viewPager).currentItem == FragmentsOrder.discoveryFragment) {
            discoveryFragment.onBackPressed()
        } else {
            goToDiscoveryFragment()
        }
    }

    /**
     * Any non-empty published version that differs from the installed one counts, since the test
     * is inequality. Example: installed "2.3.0-DEBUG" becomes "2.3.0"; published "2.4.0" stores
     * today's time, then checkBigUpdate chooses between an OK dialog and a yes/no dialog, both
     * opening the store.
     */
    private fun checkUpdate(newestVersion: String?) {
        try {
            val currentVersion = BuildConfig.VERSION_NAME.replace("-DEBUG", "")
            if (newestVersion != null && newestVersion != "" && newestVersion != currentVersion) {
                val currentTime = Calendar.getInstance().timeInMillis
                saveTimeLaunchApp(currentTime)
                if (MapUtils.checkBigUpdate(currentVersion, newestVersion)) {
                    AlertUtils.showOkDialogAlertWithCallback(this@HomeActivity,
                        R.string.alert_notice,
                        R.string.updateDialogContent) { openPlayStore() }
                } else {
                    AlertUtils.showYesNoDialogAlert(this@HomeActivity,
                        R.string.alert_notice,
                        R.string.updateNotificationContent,
                        { openPlayStore() })
                }
            }
        } catch (e: InterruptedException) {
            e.printStackTrace()
        } catch (e: ExecutionException) {
            e.printStackTrace()
        }
    }

    /**
     * Tries the market scheme first and falls back to the web page when no app handles it.
     */
    private fun openPlayStore() {
        val pkgAppName = applicationContext.packageName
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkgAppName")))
        } catch (ignored: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkgAppName")))
        }
    }

    /**
     * The bar and the floating button are always shown or hidden together.
     */
    fun showBottomNavigationView(isShow: Boolean) {
        if(isShow) {
            findViewById<BottomNavigationView?>(R.id.bottomNavigation)?.visibility = View.VISIBLE
            findViewById<FloatingActionButton?>(R.id.homeFABButton)?.visibility = View.VISIBLE
        } else {
            findViewById<BottomNavigationView?>(R.id.bottomNavigation)?.visibility = View.GONE
            findViewById<FloatingActionButton?>(R.id.homeFABButton)?.visibility = View.GONE
        }
    }

    /**
     * Forwarded to the discovery map.
     */
    fun updateShowPOIOfGroupOnMap() {
        discoveryFragment.updateShowPOIOfGroupOnMap()
    }

    /**
     * The added places are handed to the discovery map as given.
     */
    fun addPlaceToPOIOfGroupOnMap(placeAddedList : MutableList<Place>) {
        discoveryFragment.addPlaceToPOIOfGroupOnMap(placeAddedList)
    }
}
