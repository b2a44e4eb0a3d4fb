/*
 * Stands in for the turn-by-turn navigation engine and its UI, which are not rebuilt here. A
 * plain panel instead of the engine's map and voice: the current step's instruction, distance
 * and duration, what is left of the route, and an end button. It follows the device's location:
 * reaching the next step's start moves to that step, reaching the route's end finishes. Its lifecycle follows the host's calls
 * of onCreate, onStart, onResume and onDestroy.
 */
package vn.tormerel.navigation.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import vn.tormerel.app.R
import vn.tormerel.navigation.options.NavigationViewOptions
import vn.tormerel.services.direction.MFRoute
import vn.tormerel.types.MFLocationCoordinate

/**
 * Shows a route one step at a time while following the device. startNavigation flattens the
 * route's legs into one step list and takes the destination from the last leg's end, else the last
 * step's last point. It clamps any restored step index into range and starts location updates only
 * when fine location is granted. Each fix within 25 m of the destination finishes the route;
 * otherwise the view jumps to the furthest later step whose start is within 25 m. The end button
 * and onDestroy stop the updates. The step index is saved in onSaveInstanceState and read back in
 * onCreate, so onCreate must run before startNavigation for the restored step to count.
 */
class NavigationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), LifecycleOwner {

    private val lifecycleRegistry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry

    private val instructionTextView = TextView(context).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f) }
    private val stepTextView = TextView(context).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f) }
    private val remainingTextView = TextView(context).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f) }
    private val endButton = Button(context).apply { setText(R.string.navigationEnd) }

    private var locationManager: LocationManager? = null
    private val locationListener = LocationListener { location ->
        onLocation(MFLocationCoordinate(location.latitude, location.longitude))
    }

    private var listener: NavigationListener? = null
    private var steps: List<MFRoute.Step> = emptyList()
    private var destination: MFLocationCoordinate? = null
    private var stepIndex = 0
    private var isRunning = false

    init {
        val padding = (16 * resources.displayMetrics.density).toInt()
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(instructionTextView)
            addView(stepTextView)
            addView(remainingTextView)
            addView(endButton)
        })
        endButton.setOnClickListener {
            stopFollowing()
            listener?.onCancelNavigation()
        }
    }

    fun onCreate(savedInstanceState: Bundle?) {
        stepIndex = savedInstanceState?.getInt(stepIndexKey, 0) ?: 0
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    fun onStart() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    fun onResume() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(stepIndexKey, stepIndex)
    }

    fun onDestroy() {
        stopFollowing()
        if (lifecycleRegistry.currentState != Lifecycle.State.INITIALIZED) {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        }
    }

    /**
     * The stand-in is ready at once and never resumes an earlier navigation.
     */
    fun initialize(callback: OnNavigationReadyCallback) {
        callback.onNavigationReady(false)
    }

    fun startNavigation(options: NavigationViewOptions) {
        val route = options.directionsRoute ?: return
        listener = options.navigationListener
        steps = route.legs.flatMap { it.steps }
        destination = route.legs.lastOrNull()?.endCoordinate ?: steps.lastOrNull()?.coordinates?.lastOrNull()
        stepIndex = stepIndex.coerceIn(0, (steps.size - 1).coerceAtLeast(0))
        isRunning = true
        listener?.onNavigationStart()
        showStep()
        listener?.onNavigationRunning()
        followDeviceLocation()
    }

    @SuppressLint("MissingPermission")
    private fun followDeviceLocation() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        locationManager = manager
        for (provider in manager.getProviders(true)) {
            manager.requestLocationUpdates(provider, 1000L, 1f, locationListener, Looper.getMainLooper())
        }
    }

    /**
     * Within reachMeters of the end finishes; within reachMeters of a later step's start makes
     * that step the current one.
     */
    private fun onLocation(position: MFLocationCoordinate) {
        if (!isRunning) return
        val end = destination
        if (end != null && position.distance(end) <= reachMeters) {
            arrive()
            return
        }
        val reached = (steps.size - 1 downTo stepIndex + 1).firstOrNull { index ->
            steps[index].coordinates.firstOrNull()?.let { position.distance(it) <= reachMeters } == true
        }
        if (reached != null) {
            stepIndex = reached
            showStep()
        }
    }

    private fun showStep() {
        val step = steps.getOrNull(stepIndex)
        instructionTextView.text = step?.instruction ?: ""
        stepTextView.text = listOfNotNull(step?.distance?.text, step?.duration?.text).joinToString(" · ")
        val remaining = steps.drop(stepIndex).sumOf { it.distance?.value ?: 0.0 }
        remainingTextView.text = context.getString(R.string.navigationRemaining, formatDistance(remaining))
    }

    private fun arrive() {
        stopFollowing()
        instructionTextView.setText(R.string.navigationArrived)
        stepTextView.text = ""
        remainingTextView.text = ""
        listener?.onNavigationFinished()
    }

    private fun stopFollowing() {
        isRunning = false
        locationManager?.removeUpdates(locationListener)
        locationManager = null
    }

    private fun formatDistance(meters: Double): String {
        return if (meters >= 1000) String.format("%.1f km", meters / 1000) else "${meters.toInt()} m"
    }

    private companion object {
        const val stepIndexKey = "vn.tormerel.navigation.stepIndex"
        const val reachMeters = 25.0
    }
}
