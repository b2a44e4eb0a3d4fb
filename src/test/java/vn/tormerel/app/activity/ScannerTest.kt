/*
 * Tests ScannerActivity's two ways in, the camera and an image picked from the gallery, and how a
 * scanned text becomes a smart code. imageFile() writes a bitmap as PNG into the cache, and scan()
 * grants storage access, taps the gallery button and returns that file as the picker's result. The
 * first test runs the whole loop: it gets a smart code from the stub services, encodes it into a
 * QR image, scans that image and hands the scanner's result back to home, which must then show the
 * place. The last test calls handleResult directly to pin down the twelve-character rule.
 */
package vn.tormerel.app.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import vn.tormerel.app.R
import vn.tormerel.app.services.SmartCodeService
import vn.tormerel.app.services.awaitMain
import vn.tormerel.app.utils.MapUtils
import vn.tormerel.stubs.AppServers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ScannerTest {

    /**
     * Each call overwrites the same cache file. The quality of 100 has no effect, since PNG is
     * lossless.
     */
    private fun imageFile(bitmap: Bitmap) = File(app.cacheDir, "picked.png").apply {
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The scanner, with the gallery's image [file] picked through the system picker. */
    private fun scan(scanner: Activity, file: File) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        scanner.findViewById<View>(R.id.availableQRCodeImage).performClick()
        // The gallery button must start a GET_CONTENT picker for a result, and the file's URI
        // comes back as the chosen item.
        val pick = shadowOf(scanner).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun aQrImageEndingInASmartCodeShowsThatPlaceOnHome() {
        AppServers.start()
        // Gets a code the stub servers know, so that home can later resolve it to a place.
        val code = runBlocking { SmartCodeService().searchLocation("21.0290,105.8520") }.result!!.smartCode!!
        appStart()
        // The code sits at the end of a detail URL, which the scanner cuts down to its last twelve
        // characters.
        val qr = runBlocking { MapUtils.barcodeImageEncode(app, "https://app.maps.example/place/detail/$code", 300) }!!
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.options).performClick()
        home.findViewById<View>(R.id.qrCodeScannerLayout).performClick()
        val request = shadowOf(home).nextStartedActivityForResult.intent
        // Camera access is granted before setup, so the scanner is not waiting on a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val scanner = Robolectric.buildActivity(ScannerActivity::class.java, request).setup().get()

        scan(scanner, imageFile(qr))
        awaitMain { scanner.isFinishing }
        // Robolectric does not pass results between activities by itself, so the scanner's code
        // and intent are handed to home by hand.
        shadowOf(home).receiveResult(request, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        awaitMain { home.findViewById<TextView>(R.id.droppedPinAddress).text.isNotEmpty() }
        assertTrue(home.findViewById<TextView>(R.id.droppedPinAddress).text.endsWith("Quận Hoàn Kiếm, Hà Nội"))
        // Coordinates are shown with six decimals, so 21.029 appears as 21.029000.
        assertEquals("21.029000, 105.852000", home.findViewById<TextView>(R.id.droppedPinCoordinate).text.toString())
    }

    @Test
    fun anImageWithoutQrCodeShowsErrorSmartCodeNotMatch() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val scanner = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
        // A plain white 200 by 200 image holds no QR code, so decoding fails, the error dialog
        // shows and the scanner stays open.
        scan(scanner, imageFile(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }))
        awaitMain { dialog() != null }
        assertEquals(scanner.getString(R.string.errorSmartCodeNotMatch), dialogText(R.id.content))
        assertTrue(!scanner.isFinishing)
    }

    @Test
    fun theCameraPathAsksForTheCameraAndAPermanentRefusalOffersTheAppSettings() {
        val scanner = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
        // Setup alone requests the camera, and exactly that one permission.
        val request = shadowOf(scanner).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // The shadow is set to denied before the result arrives, so its state matches the refusal
        // passed in.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        scanner.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(scanner.getString(R.string.openCameraPermissionAppSettings), dialogText(R.id.contentDialog))
    }

    @Test
    fun theSmartCodeIsTheLastTwelveCharactersOfTheScannedText() {
        fun scanned(text: String?): String? {
            val scanner = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
            // Null text means no Result at all, and the scanner still finishes with RESULT_OK.
            scanner.handleResult(text?.let { Result(it, null, null, BarcodeFormat.QR_CODE) })
            assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
            return shadowOf(scanner).resultIntent.getStringExtra(ScannerActivity.smartCodeKey)
        }
        // A 12-character code comes back as it is, whether inside a URL or bare. The 11-character
        // text and null both give an empty string, not null.
        assertEquals("SD2W9FKQM6SQ", scanned("https://app.maps.example/place/detail/SD2W9FKQM6SQ"))
        assertEquals("SD2W9FKQM6SQ", scanned("SD2W9FKQM6SQ"))
        assertEquals("", scanned("D2W9FKQM6SQ"))
        assertEquals("", scanned(null))
    }
}
