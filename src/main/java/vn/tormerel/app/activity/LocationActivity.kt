/*
 * Shows a map centred on a coordinate passed in the starting intent and lets the user confirm the
 * map's current camera target. The intent's choose-location type decides what OK does. CREATE
 * opens the add-new-place screen with the target as an extra, while any other type returns the
 * target to the caller as an OK result. Back, through the toolbar button or system back, finishes
 * with RESULT_CANCELED and an empty intent.
 */
package vn.tormerel.app.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import kotlinx.android.synthetic.main.activity_location.*
import vn.tormerel.app.R
import vn.tormerel.map.camera.MFCameraUpdateFactory
import vn.tormerel.map.core.Map4D
import vn.tormerel.map.core.OnMapReadyCallback
import vn.tormerel.types.MFLocationCoordinate

class LocationActivity : BaseActivity() {

    companion object {
        const val currentLocationKey = "currentLocationKey"
        const val chooseLocationTypeKey = "chooseLocationTypeKey"
        const val locationActivityCode = 105

        fun newIntent(context: Context): Intent {
            val intent = Intent(context, LocationActivity::class.java)
            intent.apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            return intent
        }
    }

    private var location: MFLocationCoordinate? = null
    private var map4D: Map4D? = null
    /**
     * Defaults to UPDATE when the intent carries no type.
     */
    private var chooseLocationType = ChooseLocationType.UPDATE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location)

        location = intent.getParcelableExtra(currentLocationKey)
        chooseLocationType = intent.getParcelableExtra(chooseLocationTypeKey) ?: ChooseLocationType.UPDATE

        locationMapView?.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(map: Map4D) {
                map4D = map
                // With no passed location the camera stays where the map first places it;
                // otherwise it moves to that point at zoom 18.
                location?.let {
                    map4D?.moveCamera(MFCameraUpdateFactory.newCoordinateZoom(it, 18.0))
                }
            }
        })

        locationBackButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        locationOkButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (chooseLocationType == ChooseLocationType.CREATE){
                    openAddNewPlaceScreen()
                } else {
                    returnLocationToSuggestAddNewPlace()
                }

            }
        })
    }

    override fun onDestroy() {
        // The map view is destroyed before the activity's own teardown runs.
        locationMapView?.onDestroy()
        super.onDestroy()
    }

    private fun returnLocationToSuggestAddNewPlace(){
        val intent = Intent().apply {
            // The camera target at the moment OK is pressed is sent back. If onMapReady has not
            // run yet, map4D is null and the extra is null.
            putExtra(currentLocationKey, map4D?.cameraPosition?.target as? Parcelable)
        }
        shutdown(RESULT_OK, intent)
    }

    private fun openAddNewPlaceScreen(){
        startActivity(SuggestAddNewPlaceActivity.newIntent(this).apply {
            putExtra("mapCenterPositionKey", map4D?.cameraPosition?.target as? Parcelable)
        })
    }

    override fun onBackPressed() {
        shutdown(RESULT_CANCELED, Intent())
    }

    private fun shutdown(resultCode: Int, intent: Intent){
        setResult(resultCode, intent)
        finish()
    }

}
