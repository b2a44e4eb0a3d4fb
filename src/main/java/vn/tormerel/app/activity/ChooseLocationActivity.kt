/*
 * Shows a map centered on an optional passed-in location, titles the screen by the search action,
 * and returns the camera's center as a Location when OK is tapped. getCenterLatLng runs before
 * getMapAsync is requested, so latLng is already set when onMapReady moves the camera. Without a
 * location, the camera only zooms to 17. The back button and the system back press both finish
 * with RESULT_CANCELED and an empty intent.
 */
package vn.tormerel.app.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import vn.tormerel.app.R
import vn.tormerel.app.models.Location
import vn.tormerel.map.camera.MFCameraUpdateFactory
import vn.tormerel.map.core.MFMapView
import vn.tormerel.map.core.Map4D
import vn.tormerel.map.core.OnMapReadyCallback
import vn.tormerel.types.MFLocationCoordinate

class ChooseLocationActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener {
  companion object {
    fun newIntent(context: Context): Intent {
      val intent = Intent(context, ChooseLocationActivity::class.java)
      intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
      return intent
    }
  }

  private var map4D: Map4D? = null
  private var latLng: MFLocationCoordinate? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.choose_location_activity)
    getCenterLatLng()
    val mapView = findViewById<MFMapView>(R.id.chooseLocationMap)
    mapView?.getMapAsync(this)
    setOnClickListener()
  }

  private fun getCenterLatLng() {
    val extras = intent.extras
    if (extras != null) {
      extras.getParcelable<Location>("location")?.let {
        latLng = MFLocationCoordinate(it.lat, it.lng)
      }
      // Any other action, or none at all, leaves the title unchanged.
      when (extras.getSerializable("searchAction")) {
        SearchAction.GetStartLocation, SearchAction.GetStartLocationWithYourLocation -> {
          val startHint = getString(R.string.startHint)
          findViewById<TextView>(R.id.titleTextView)?.let {
            it.text = startHint
          }
        }
        SearchAction.GetEndLocation, SearchAction.GetEndLocationWithYourLocation -> {
          val endHint = getString(R.string.endHint)
          findViewById<TextView>(R.id.titleTextView)?.let {
            it.text = endHint
          }
        }
      }
    }
  }

  private fun setOnClickListener() {
    findViewById<Button>(R.id.okButton)?.setOnClickListener(this)
    findViewById<ConstraintLayout>(R.id.backButton)?.setOnClickListener(this)
    // Giving the toolbar a listener with an empty branch makes it clickable, so taps on it are
    // consumed by the toolbar itself.
    findViewById<CardView>(R.id.chooseLocationToolBar)?.setOnClickListener(this)
  }

  override fun onMapReady(map4D: Map4D?) {
    this.map4D = map4D
    map4D?.enable3DMode(false)
    if (latLng != null) {
      // Both branches use zoom 17. Without a start location, only the zoom changes and the map
      // keeps its default center.
      this.map4D?.moveCamera(MFCameraUpdateFactory.newCoordinateZoom(latLng!!, 17.0))
    } else {
      this.map4D?.moveCamera(MFCameraUpdateFactory.zoomTo(17.0))
    }
  }

  override fun onDestroy() {
    // The map view receives its destroy call before the activity's own.
    findViewById<MFMapView>(R.id.chooseLocationMap).onDestroy()
    super.onDestroy()
  }

  override fun onBackPressed() {
    val intent = Intent()
    shutdown(Activity.RESULT_CANCELED, intent)
  }

  private fun shutdown(resultCode: Int, intent: Intent) {
    this.setResult(resultCode, intent)
    this.finish()
  }

  override fun onClick(v: View?) {
    when (v?.id) {
      R.id.backButton -> {
        onBackPressed()
      }
      R.id.chooseLocationToolBar -> {
        // Disable clicking event
      }
      R.id.okButton -> {
        // Before the map is ready, map4D is null, so the tap does nothing and the screen stays
        // open.
        val cameraPosition = this.map4D?.cameraPosition
        if (cameraPosition != null) {
          val location = Location(
            cameraPosition.target.latitude,
            cameraPosition.target.longitude
          )
          val intent = Intent()
          // The result uses the same "location" key that the incoming extra is read from.
          intent.putExtra("location", location)
          shutdown(Activity.RESULT_OK, intent)
        }
      }
    }
  }
}
