/*
 * Runs turn-by-turn navigation between two locations passed in the launching intent. onCreate
 * reads the start, destination and route index extras, then creates and initializes the
 * NavigationView with this activity as its ready callback. Each lifecycle event is forwarded to
 * that view. Once the view reports it is ready, a car route is requested; on success the chosen
 * route and the request options are handed to the view, and on failure an alert is shown. The
 * fields `task` and `routeIndex` link the request, its callbacks and teardown.
 */
package vn.tormerel.app.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle

import vn.tormerel.app.R
import vn.tormerel.app.models.Location
import vn.tormerel.app.utils.AlertUtils
import vn.tormerel.app.utils.NetworkUtils
import vn.tormerel.navigation.options.NavigationViewOptions
import vn.tormerel.navigation.ui.NavigationLauncher
import vn.tormerel.navigation.ui.NavigationListener
import vn.tormerel.navigation.ui.NavigationView
import vn.tormerel.navigation.ui.OnNavigationReadyCallback
import vn.tormerel.services.MFServiceCallback
import vn.tormerel.services.MFServiceTask
import vn.tormerel.services.MFServicesOptions
import vn.tormerel.services.MFTravelMode
import vn.tormerel.services.direction.MFDirectionOptions
import vn.tormerel.services.direction.MFDirectionService
import vn.tormerel.services.direction.MFRoute
import vn.tormerel.types.MFLocationCoordinate

class NavigationActivity : AppCompatActivity(), OnNavigationReadyCallback, NavigationListener {

    /**
     * Which of the returned routes to navigate, read from routeIndexKey with a default of 0.
     * onSuccess resets it to 0 when it is out of range: asking for index 3 when 2 routes come back
     * navigates route 0.
     */
    var routeIndex = 0
    private var startLocation: Location? = null
    private var destinationLocation: Location? = null
    private val language = "vi"
    /**
     * The pending direction request. It is aborted before a new one starts and again in onDestroy,
     * so at most one request started here is running.
     */
    private var task: MFServiceTask? = null

    companion object {
        /**
         * Keys of the intent extras holding the start location, the destination
         * and the index of the route to navigate.
         */
        const val startLocationKey = "startLocationKey"
        const val destinationKey = "destinationKey"
        const val routeIndexKey = "routeIndexKey"

        /**
         * Used to quickly start the launching of a [NavigationActivity]
         *
         * @param context the same context from where the launch is initiated
         * @return an intent that when used can start the navigation activity
         */
        fun newIntent(context: Context): Intent {
            val intent = Intent(context, NavigationActivity::class.java)
            // SINGLE_TOP reuses an instance already at the top of the stack. CLEAR_TOP removes any
            // activities above an existing instance.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            return intent
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Lets the view save its state so that it can be restored through its
        // onCreate(savedInstanceState) call in this activity's onCreate.
        findViewById<NavigationView>(R.id.map4DAppNavigationView)?.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    private fun getRouteFromMyLocationToPlace(
        startLocation: Location?,
        destinationLocation: Location?
    ) {
        // If either location is missing, no request is made, navigation never starts and the
        // loading overlay stays visible.
        if (startLocation == null || destinationLocation == null) return
        val servicesOptions = MFServicesOptions.Builder(this).build()
        val directionService =
            MFDirectionService(servicesOptions)
        val mode = MFTravelMode.CAR
        val options = MFDirectionOptions.Builder()
            .origin(MFLocationCoordinate(startLocation.lat, startLocation.lng))
            .destination(MFLocationCoordinate(destinationLocation.lat, destinationLocation.lng))
            .mode(mode)
            .language(language)
            .build()

        // Cancels any earlier request before replacing `task`.
        task?.abort()
        task = directionService.calculate(options, object : MFServiceCallback<Array<MFRoute>> {
            override fun onError(code: String, message: String) {
                // Without a network connection, only a notice is shown and the activity stays
                // open. Any other error shows an alert whose OK button closes the activity.
                applicationContext?.let { checkedApplicationContext ->
                    if (!NetworkUtils.getInstance(checkedApplicationContext).isConnected()) {
                        AlertUtils.showOkDialogAlert(
                            this@NavigationActivity,
                            R.string.alert_notice,
                            R.string.networkAlert
                        )
                    } else {
                        AlertUtils.showOkDialogAlertWithCallback(
                            this@NavigationActivity,
                            R.string.alert_notice,
                            R.string.navigationGetRouteFailed
                        ) {
                            this@NavigationActivity.finish()
                        }
                    }
                }
            }

            override fun onSuccess(response: Array<MFRoute>?) {
                // The overlay is hidden on every success. A null or empty result starts nothing
                // and leaves an empty navigation screen.
                findViewById<ConstraintLayout>(R.id.navigationLoading)?.visibility = View.GONE
                if (response != null && response.isNotEmpty()) {
                    if (routeIndex >= response.size) {
                        routeIndex = 0
                    }
                    // The original request options are passed on with the route.
                    startNavigation(response[routeIndex], options)
                }
            }

        })
    }

    override fun onDestroy() {
        findViewById<NavigationView>(R.id.map4DAppNavigationView)?.onDestroy()
        NavigationLauncher.cleanUpPreferences(this)
        // The request is aborted before super.onDestroy runs.
        task?.abort()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        findViewById<NavigationView>(R.id.map4DAppNavigationView)?.onStart()
    }

    override fun onResume() {
        super.onResume()
        findViewById<NavigationView>(R.id.map4DAppNavigationView)?.onResume()
    }

    fun startNavigation(route: MFRoute, directionOptions: MFDirectionOptions) {
        val options = NavigationViewOptions.builder()
            .shouldSimulateRoute(false)
            .directionsRoute(route)
            .navigationListener(this@NavigationActivity)
            .shouldSimulateRoute(false)
            .directionOptions(directionOptions)
            .build()

        val navigationView = findViewById<NavigationView>(R.id.map4DAppNavigationView)
        // Skips starting if the view's lifecycle is already destroyed, for example when a response
        // arrives late. If the view is absent, the safe calls make this a no-op.
        if (navigationView?.lifecycle?.currentState == Lifecycle.State.DESTROYED) {
            return
        }
        navigationView?.startNavigation(options)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_navigation)
        startLocation = intent.getParcelableExtra(startLocationKey)
        destinationLocation = intent.getParcelableExtra(destinationKey)
        routeIndex = intent.getIntExtra(routeIndexKey, 0)
        // The view must be created here before initialize() is called on it.
        findViewById<NavigationView>(R.id.map4DAppNavigationView)
            ?.onCreate(savedInstanceState)
        initialize()
    }

    private fun initialize() {
        // Passes this activity as the OnNavigationReadyCallback, so the route request waits for
        // onNavigationReady.
        findViewById<NavigationView>(R.id.map4DAppNavigationView)?.initialize(this)
    }

    override fun onNavigationReady(isRunning: Boolean) {
        // The route is fetched only once the view is ready. The isRunning flag is ignored.
        getRouteFromMyLocationToPlace(startLocation, destinationLocation)
    }

    override fun onCancelNavigation() {
        // Cancelling navigation closes the screen.
        finish()
    }

    override fun onNavigationStart() {

    }

    override fun onNavigationFinished() {

    }

    override fun onNavigationRunning() {
    }
}
