/*
 * Helpers that turn routing data, coordinate strings and address parts into app models, icons and
 * display text for the map screens. Route helpers flatten legs into flat lists of steps or
 * coordinates, and parsing helpers read "lat,lng" text into a coordinate or a Place. The QR helper
 * renders a Bitmap off the main thread. All members sit in a companion object, hold no state and
 * can be called in any order.
 */
package vn.tormerel.app.utils

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import java.text.DecimalFormat
import java.text.Normalizer
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vn.tormerel.app.R
import vn.tormerel.app.activity.HomeActivity
import vn.tormerel.app.models.AddressComponent
import vn.tormerel.app.models.Location
import vn.tormerel.app.models.Place
import vn.tormerel.map.core.MFMapView
import vn.tormerel.services.MFTravelMode
import vn.tormerel.services.direction.MFManeuver
import vn.tormerel.services.direction.MFRoute
import vn.tormerel.types.MFLocationCoordinate

class MapUtils {
    companion object {
        private const val TAG = "MapUtils"
        /**
         * Builds one polyline for the whole route from every step's coordinates, leg by leg in
         * order. A null route gives an empty list.
         */
        fun getListLocationCoordinate(route: MFRoute?): ArrayList<MFLocationCoordinate> {
            val listCoord = arrayListOf<MFLocationCoordinate>()
            route?.let { r ->
                r.legs.forEach { leg ->
                    leg.steps.forEach { step ->
                        listCoord.addAll(step.coordinates)
                    }
                }
                // The end coordinate of the last leg is appended so the line reaches the
                // destination; the !! throws if that leg has no end coordinate.
                if (r.legs.isNotEmpty()) {
                    listCoord.add(r.legs[r.legs.size - 1].endCoordinate!!)
                }
            }
            return listCoord
        }

        /**
         * Flattens the steps of all legs, keeping leg order; a null route gives an empty list.
         */
        fun getListStepFromRoute(route: MFRoute?): ArrayList<MFRoute.Step> {
            val listStep = arrayListOf<MFRoute.Step>()
            route?.let { r ->
                r.legs.forEach { leg ->
                    listStep.addAll(leg.steps)
                }
            }
            return listStep
        }


        /**
         * Gives no Place without a location; the Place fields not passed in are left null.
         */
        fun initPlaceFromLocation(
            id: String,
            name: String,
            address: String?,
            location: Location?
        ): Place? {
            return if (location == null) null
            else Place(id, null, name, address, location, null, null, null, null)
        }

        fun initLocationFromLatLng(latLng: MFLocationCoordinate?): Location? {
            return if (latLng != null) Location(latLng.latitude, latLng.longitude) else null
        }

        /**
         * Takes the last child view only when the map view has more than one child; with zero or
         * one child it returns null.
         */
        fun getLogo(mapView: MFMapView): View? {
            if (mapView.childCount > 1) {
                return mapView.getChildAt(mapView.childCount - 1)
            }
            return null
        }

        /**
         * Encodes the text as a square QR code and renders it on the IO dispatcher; text the
         * encoder rejects with IllegalArgumentException gives null instead of throwing.
         */
        suspend fun barcodeImageEncode(
            context: Context,
            string: String,
            qrCodeSize: Int
        ): Bitmap? {
            return withContext(Dispatchers.IO) {
                var bitMatrix: BitMatrix
                try {
                    bitMatrix = MultiFormatWriter().encode(
                        string,
                        BarcodeFormat.QR_CODE,
                        qrCodeSize,
                        qrCodeSize,
                        null
                    )
                } catch (illegalArgumentException: IllegalArgumentException) {
                    return@withContext null
                }
                // The enclosing rectangle is [left, top, width, height] of the set modules, so the
                // copy below crops the blank margin the encoder adds around the code.
                val bitMatrixWidth = bitMatrix.enclosingRectangle[2]
                val bitMatrixHeight = bitMatrix.enclosingRectangle[3]
                val newBitMatrix = BitMatrix(bitMatrixWidth, bitMatrixHeight)
                newBitMatrix.clear()
                // Copies each set module from the cropped area into the new matrix at coordinates
                // shifted back to origin (0,0).
                for (i in 0 until bitMatrixWidth) {
                    for (j in 0 until bitMatrixHeight) {
                        if (bitMatrix.get(
                                bitMatrix.enclosingRectangle[0] + i,
                                bitMatrix.enclosingRectangle[1] + j
                            )
                        ) {
                            newBitMatrix.set(i, j)
                        }
                    }
                }
                val w: Int = newBitMatrix.width
                val h: Int = newBitMatrix.height
                // Row-major pixel buffer: pixel (x, y) sits at y * w + x, which is the layout
                // setPixels expects with stride w.
                val pixels = IntArray(w * h)
                for (y in 0 until h) {
                    val offset = y * w
                    for (x in 0 until w) {
                        pixels[offset + x] = if (newBitMatrix.get(x, y)) ContextCompat.getColor(
                            context,
                            android.R.color.black
                        ) else ContextCompat.getColor(context, android.R.color.white)
                    }
                }
                // ARGB_4444 keeps memory low, and plain black and white lose nothing at that
                // depth.
                val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444)
                bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
                bitmap
            }
        }

        /**
         * Both null and any maneuver not listed fall back to the finish icon.
         */
        fun getIconNavigationFromManeuver(maneuver: MFManeuver?): Int {
            return when (maneuver) {
                MFManeuver.STRAIGHT -> R.drawable.icon_navigation_straight
                MFManeuver.TURN_LEFT -> R.drawable.icon_navigation_turn_left
                MFManeuver.TURN_RIGHT -> R.drawable.icon_navigation_turn_right
                MFManeuver.KEEP_LEFT -> R.drawable.icon_navigation_keep_left
                MFManeuver.KEEP_RIGHT -> R.drawable.icon_navigation_keep_right
                MFManeuver.TURN_SHARP_LEFT -> R.drawable.icon_navigation_turn_sharp_left
                MFManeuver.TURN_SHARP_RIGHT -> R.drawable.icon_navigation_turn_sharp_right
                MFManeuver.TURN_SLIGHT_LEFT -> R.drawable.icon_navigation_slight_left
                MFManeuver.TURN_SLIGHT_RIGHT -> R.drawable.icon_navigation_slight_right
                MFManeuver.ROUND_ABOUT_LEFT -> R.drawable.icon_navigation_round_about_left
                MFManeuver.ROUND_ABOUT_RIGHT -> R.drawable.icon_navigation_round_about_right
                else -> R.drawable.ic_navigation_finish
            }
        }

        fun isURL(filePath: String): Boolean {
            // Checks for a substring anywhere in the path, not only at the start.
            return filePath.contains("https") || filePath.contains("http")
        }

        fun isSmartCodeFormat(text: String): Boolean {
            return text.matches("".toRegex())
        }

        fun isValidWebsiteUrl(text: String): Boolean {
            return text.matches("".toRegex())
        }

        fun isValidPhoneNumber(text: String): Boolean {
            // Whole-string match: one or more ASCII digits only, so signs, spaces and an empty
            // string all fail.
            return text.matches("[0-9]+".toRegex())
        }

        /**
         * Maps "bike" and "foot" to their travel modes; any string not listed gives null.
         */
        fun getDirectionModeFromString(mode: String): MFTravelMode? {
            when (mode) {
                "" -> return MFTravelMode.CAR
                "bike" -> return MFTravelMode.BIKE
                "foot" -> return MFTravelMode.FOOT
            }
            return null
        }

        fun getWeightingDirection(weighting: Int): MFRoute.Weighting? {
            // 0 = shortest, 1 = fastest, 2 = balance
            when (weighting) {
                0 -> return MFRoute.Weighting.SHORTEST
                1 -> return MFRoute.Weighting.FASTEST
                2 -> return MFRoute.Weighting.BALANCE
            }
            // Any other number gives null, so callers must handle a missing weighting.
            return null
        }

        /**
         * Casts to HomeActivity, giving null for null or any other activity type.
         */
        fun getHomeActivity(activity: Activity?): HomeActivity? {
            if (activity is HomeActivity) {
                return activity
            }
            return null
        }

        fun checkBigUpdate(currentVersion: String, latestVersion: String): Boolean {
            var curVer = currentVersion.split(*charArrayOf())
            var lastVer = latestVersion.split(*charArrayOf())
            // Returns true when the first or second parsed component of the latest version is
            // greater. Any failure, such as a part that is not a number or too few parts, is
            // logged and gives false.
            try {
                return lastVer[0].toInt() > curVer[0].toInt() || lastVer[1].toInt() > curVer[1].toInt()
            } catch (ex: Exception) {
                Log.e(TAG, "Can not convert version to number to compare.")
            }
            return false
        }

        /**
         * Parses "lat,lng" text, e.g. "10.7,106.6" gives (10.7, 106.6). Null, fewer than two parts
         * or a part that is not a number give null, and parts after the second are ignored.
         */
        fun initLocationCoordinateFromString(string: String?): MFLocationCoordinate? {
            if (string == null) return null
            val arr = string.split(",")
            if (arr.size < 2) return null
            val lat = arr[0].toDoubleOrNull() ?: return null
            val lng = arr[1].toDoubleOrNull() ?: return null
            return MFLocationCoordinate(lat, lng)
        }

        /**
         * Same parsing as initLocationCoordinateFromString. The whole input string becomes both
         * the Place id and its name, and the address is the literal "address".
         */
        fun initPlaceFromStringUri(string: String?): Place? {
            if (string == null) return null
            val latLngStr = string.split(",")
            if (latLngStr.size < 2) return null
            val lat = latLngStr[0].toDoubleOrNull()
            val lng = latLngStr[1].toDoubleOrNull()
            if (lat == null || lng == null) return null
            val location = Location(lat, lng)
            return Place(string, null, string, "address", location, null, null, null, null)
        }

        fun initPlaceFromLocationCoordinate(location: Location?): Place? {
            return if (location == null) null else {
                // The "lat,lng" text serves as both id and name, so the same location always
                // yields the same id.
                val locationUrl = "${location.lat},${location.lng}"
                Place(locationUrl, null, locationUrl, "address", location, null, null, null, null)
            }
        }

        fun stripAccents(source: String): String {
            // NFD splits accented letters into a base letter plus combining marks, which the regex
            // removes. 'đ' and 'Đ' have no decomposition, so they are replaced by hand.
            return Normalizer.normalize(source, Normalizer.Form.NFD)
                .replace("\\p{InCombiningDiacriticalMarks}".toRegex(), "")
                .replace('đ','d')
                .replace('Đ','D')

        }

        /**
         * Joins the first component of each type, from most to least specific: house number,
         * street, hamlet, then admin levels 4, 3 and 2. Missing types are skipped.
         */
        fun getAddressFromAddressComponents(addressComponents: List<AddressComponent>): String {
            var address = ""

            val component_housenumber =
                addressComponents.firstOrNull { it.type == "housenumber" }
            if (component_housenumber != null) address += component_housenumber.name + ", "

            val component_street = addressComponents.firstOrNull { it.type == "street" }
            if (component_street != null) address += component_street.name + ", "

            val component_hamlet = addressComponents.firstOrNull { it.type == "hamlet" }
            if (component_hamlet != null) address += component_hamlet.name + ", "

            val component_admin_4 =
                addressComponents.firstOrNull { it.type == "admin_level_4" }
            if (component_admin_4 != null) address += component_admin_4.name + ", "

            val component_admin_3 =
                addressComponents.firstOrNull { it.type == "admin_level_3" }
            if (component_admin_3 != null) address += component_admin_3.name + ", "

            val component_admin_2 =
                addressComponents.firstOrNull { it.type == "admin_level_2" }
            if (component_admin_2 != null) address += component_admin_2.name + ",,,"

            // Only the ends are trimmed, e.g. street "A" plus admin_level_2 "B" gives "A, B,,,"
            // and then "A, B".
            return address.trim { it == ',' || it == ' ' }
        }

        fun formatDistance(legDistanceRemaining: Double): String {
            // Returning early for zero or negative distances also keeps log10 below on positive
            // input only.
            if (legDistanceRemaining <= 0) {
                return ""
            }
            val units = arrayOf("", "", "", "")
            // Number of whole thousands groups: floor(log10(d) / 3), e.g. 1500 gives 1 and 850
            // gives 0.
            val digitGroups: Int = (Math.log10(legDistanceRemaining) / Math.log10(
                1000.0
            )).toInt()

            var distance = ""
            // From 1000 up the value is scaled down and shown with one decimal, e.g. 1500 gives
            // "1.5" followed by a space and the unit entry. Below 1000 it is shown as a whole
            // number, e.g. 850 gives "850".
            if (digitGroups > 0) {
                distance = DecimalFormat("#,##0.#").format(
                    legDistanceRemaining / 1000.0.pow(digitGroups.toDouble())
                )
                distance += " " + units[digitGroups]
            } else {
                distance = DecimalFormat("#,###").format(
                    legDistanceRemaining / 1000.0.pow(digitGroups.toDouble())
                )
                distance += ""
            }

            return distance
        }

    }

}
