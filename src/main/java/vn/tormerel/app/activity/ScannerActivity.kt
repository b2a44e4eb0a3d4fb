/*
 * Scans a code either live from the camera view or from one JPEG or PNG picked from the gallery,
 * and returns the last twelve characters of the decoded text to the caller as an activity result.
 * Live scans arrive through handleResult from the scanner view. That view is bound in onResume and
 * stopped in onPause and onDestroy. A gallery pick first passes a storage-permission check and the
 * picker. A coroutine then reads the bitmap on the IO dispatcher, decodes it on the Default
 * dispatcher and feeds the same handleResult path. Decode failures there reach
 * ScannerExceptionHandler through the shared coroutineScope, and a denied camera or storage
 * permission leads either to an app-settings dialog or to a toast.
 */
package vn.tormerel.app.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine

import kotlinx.android.synthetic.main.qrcode_scan_layout.*
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.dm7.barcodescanner.zxing.ZXingScannerView

import vn.tormerel.app.R
import vn.tormerel.app.utils.AlertUtils
import vn.tormerel.app.utils.LocationUtils
import vn.tormerel.app.utils.PermissionUtils

class ScannerActivity : BaseActivity(), ZXingScannerView.ResultHandler, View.OnClickListener {
    companion object {
        /**
         * Public so that other screens can share this request code and read the returned code from
         * the extra named by smartCodeKey.
         */
        const val scannerActivityCode = 71
        const val smartCodeKey = "smart_code"

        const val cameraPermission = Manifest.permission.CAMERA
        const val cameraPermissionCode = 200

        fun newIntent(context: Context): Intent {
            val intent = Intent(context, ScannerActivity::class.java).apply {
                // With these flags an existing instance in the task has the activities above it
                // cleared and is reused, instead of a second scanner being stacked.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            return intent
        }
    }

    /**
     * Request codes for the settings, permission and picker flows; each must differ so that
     * onActivityResult and onRequestPermissionsResult can tell the flows apart.
     */
    private val cameraAppSettingsCode = 12
    private val readWritePermissionCode = 10
    private val readStorageAppSettingsCode = 11
    private val readStoragePermission = android.Manifest.permission.READ_EXTERNAL_STORAGE
    private val writeStoragePermission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    private val imagePickCode = 13
    /**
     * Number of trailing characters of the decoded text that make up the returned code.
     */
    private val smartCodeLength = 12

    /**
     * A supervisor job keeps one failed decode from cancelling the scope, so later gallery picks
     * can still launch; onDestroy cancels it.
     */
    private val parentJob: CompletableJob = SupervisorJob()
    /**
     * The handler reads coroutineScope only when an exception occurs, so creating it before that
     * property is initialised is not a problem.
     */
    private val coroutineExceptionHandler: CoroutineExceptionHandler = ScannerExceptionHandler(this@ScannerActivity)
    /**
     * Main dispatcher so that handleResult, setResult and finish run on the UI thread after
     * background work.
     */
    val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main + parentJob + coroutineExceptionHandler)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qrcode_scan_layout)

        initViews()
        setOnClickListener()
    }

    private fun initViews() {
        // Without camera permission the request is made and the tutorial text is left hidden;
        // onRequestPermissionsResult shows it once the permission is granted.
        if (!isCameraPermissionEnabled(this@ScannerActivity)) {
            requestCameraPermission()
            return
        }

        if (PermissionUtils.isPermissionEnabled(this@ScannerActivity, Manifest.permission.CAMERA)) {
            updateTextVisibleQRFragment()
        }
    }

    private fun isCameraPermissionEnabled(context: Context): Boolean {
        return PermissionUtils.isPermissionEnabled(context, Manifest.permission.CAMERA)
    }

    private fun requestCameraPermission() {
        PermissionUtils.requestPermissions(
            this@ScannerActivity, arrayOf(Manifest.permission.CAMERA),
            cameraPermissionCode
        )
    }

    /**
     * Replaces the permission notice with scanning instructions once the camera is usable.
     */
    private fun updateTextVisibleQRFragment() {
        tvScanNotice.visibility = View.GONE
        tvScanTutorial.visibility = View.VISIBLE
    }

    private fun setOnClickListener() {
        availableQRCodeImage?.setOnClickListener(this@ScannerActivity)

        qrCodeBackButton?.setOnClickListener {
            shutdown(Activity.RESULT_CANCELED, Intent())
        }
    }

    override fun onResume() {
        super.onResume()

        // The handler is rebound before every startCamera because onPause stops the camera.
        scanView?.setResultHandler(this)
        scanView?.startCamera()
    }

    private fun returnSmartCode(smartCode: String) {
        val intent = Intent().apply {
            putExtra(smartCodeKey, smartCode)
        }

        shutdown(Activity.RESULT_OK, intent)
    }

    override fun onBackPressed() {
        shutdown(Activity.RESULT_CANCELED, Intent())
    }

    /**
     * setResult must come before finish so that the caller receives the code or the cancellation.
     */
    private fun shutdown(resultCode: Int, intent: Intent) {
        setResult(resultCode, intent)
        this@ScannerActivity.finish()
    }

    override fun onPause() {
        scanView?.stopCamera()
        super.onPause()
    }

    override fun onDestroy() {
        scanView?.stopCamera()
        // Cancelling the job stops a pending gallery decode from calling back into a destroyed
        // activity.
        parentJob.cancel()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    // The smart code is the trailing part of the scanned text
    private fun handleTextResult(resultString: String) {
        // For example, "ABC123456789012" has 15 characters, so substring(3) keeps "123456789012";
        // shorter text still finishes with RESULT_OK but with an empty code.
        if (resultString.length >= smartCodeLength) {
            val smartCode = resultString.substring(resultString.length - smartCodeLength)
            returnSmartCode(smartCode)
        } else {
            returnSmartCode("")
        }
    }

    /**
     * Called both by the scanner view for live frames and by the gallery coroutine; a null result
     * becomes an empty code.
     */
    override fun handleResult(rawResult: Result?) {
        handleTextResult(rawResult?.text ?: "")
    }

    private fun pickImageFromGallery() {
        // Allows a single JPEG or PNG, and the picked item comes back to onActivityResult under
        // imagePickCode.
        Matisse.from(this)
            .choose(MimeType.of(MimeType.JPEG, MimeType.PNG))
            .maxSelectable(1)
            .gridExpectedSize(resources.getDimensionPixelSize(R.dimen.gridSizeGallery))
            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            .thumbnailScale(0.85f)
            .imageEngine(GlideEngine())
            .theme(R.style.Matisse_Dracula)
            .forResult(imagePickCode)
    }

    /**
     * The pixels are copied and the bitmap is then recycled, so the caller must not reuse it; for
     * a 100 by 50 image the array holds 5000 ints. When no code is found, decode throws, and the
     * exception goes to the scope's exception handler.
     */
    suspend fun getResultFromBitmap(bitmap: Bitmap?): Result? {
        return withContext(Dispatchers.Default) {
            if (bitmap == null) {
                return@withContext null
            }

            val width = bitmap.width
            val height = bitmap.height
            val pixels = IntArray(width * height)

            bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
            bitmap.recycle()

            val source = RGBLuminanceSource(width, height, pixels)
            val binaryBitmap = BinaryBitmap(HybridBinarizer(source))
            val reader = MultiFormatReader()
            return@withContext reader.decode(binaryBitmap)
        }
    }

    /**
     * Returns null when the stream cannot be opened or the data cannot be decoded; use closes the
     * stream.
     */
    suspend fun getBitMapFromUri(uri: Uri): Bitmap? {
        return withContext(Dispatchers.IO) {
            var bitmap: Bitmap? = null

            contentResolver?.let {
                val imageStream = it.openInputStream(uri)

                imageStream?.use { stream ->
                    bitmap = BitmapFactory.decodeStream(stream)
                }
            }

            return@withContext bitmap
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == imagePickCode) {
            if (resultCode != Activity.RESULT_OK || data == null)  {
                return
            }

            // Only the first URI is read, which matches maxSelectable(1).
            val selectedImages = Matisse.obtainResult(data)
            if (selectedImages == null || selectedImages.isEmpty()) {
                return
            }

            val imageUri = selectedImages[0]

            // These steps run one after another: the image is read on IO, decoded on Default, and
            // handleResult runs back on Main.
            coroutineScope.launch(Dispatchers.Main) {
                val bitmap = getBitMapFromUri(imageUri)
                val result = getResultFromBitmap(bitmap)
                handleResult(result)
            }
        } else if (requestCode == readStorageAppSettingsCode) {
            // On return from app settings the permission is checked again, because the user may
            // not have changed it.
            if (isReadWriteStoragePermissionEnable(this@ScannerActivity)) {
                pickImageFromGallery()
            }
        } else if (requestCode == cameraAppSettingsCode) {
            if (isCameraPermissionEnabled(this@ScannerActivity)) {
                updateTextVisibleQRFragment()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Storage flow: if granted, the picker opens. If either permission is permanently denied,
        // a dialog offers app settings, whose return is handled in onActivityResult. Otherwise a
        // toast explains the need.
        if (requestCode == readWritePermissionCode) {
            if (isReadWriteStoragePermissionEnable(this@ScannerActivity)) {
                pickImageFromGallery()
            } else if (PermissionUtils.isPermissionPermanentlyDenied(
                    this@ScannerActivity,
                    readStoragePermission
                ) || PermissionUtils.isPermissionPermanentlyDenied(
                    this@ScannerActivity,
                    writeStoragePermission
                )
            ) {
                AlertUtils.showYesNoDialogAlert(
                    this@ScannerActivity,
                    R.string.alert_notice,
                    R.string.openReadStoragePermissionAppSetting,
                    {
                        LocationUtils.openAppSetting(this@ScannerActivity, readStorageAppSettingsCode)
                    }
                )
            } else {
                Toast.makeText(
                    this@ScannerActivity,
                    R.string.readStoragePermission,
                    Toast.LENGTH_LONG
                ).show()
            }
        } else if (requestCode == cameraPermissionCode) {
            // Camera flow uses the same three outcomes, with cameraAppSettingsCode for the
            // settings return.
            if (PermissionUtils.isPermissionEnabled(
                    this@ScannerActivity,
                    Manifest.permission.CAMERA
                )
            ) {
                updateTextVisibleQRFragment()
            } else if (PermissionUtils.isPermissionPermanentlyDenied(
                    this@ScannerActivity,
                    Manifest.permission.CAMERA
                )
            ) {
                AlertUtils.showYesNoDialogAlert(
                    this@ScannerActivity,
                    R.string.alert_notice,
                    R.string.openCameraPermissionAppSettings,
                    {
                        LocationUtils.openAppSetting(this@ScannerActivity, cameraAppSettingsCode)
                    }
                )
            } else {
                Toast.makeText(
                    this@ScannerActivity,
                    R.string.cameraPermissionNotify,
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Both read and write must be granted before the picker opens.
     */
    private fun isReadWriteStoragePermissionEnable(context: Context): Boolean {
        return PermissionUtils.isPermissionEnabled(
            context,
            readStoragePermission
        ) && PermissionUtils.isPermissionEnabled(context, writeStoragePermission)
    }

    private fun requestReadWriteStoragePermission() {

        PermissionUtils.requestPermissions(
            this@ScannerActivity,
            arrayOf(readStoragePermission, writeStoragePermission),
            readWritePermissionCode
        )
    }

    /**
     * Only the gallery image is routed here; the back button has its own listener.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.availableQRCodeImage -> {
                if (!isReadWriteStoragePermissionEnable(this@ScannerActivity)) {
                    requestReadWriteStoragePermission()
                } else {
                    pickImageFromGallery()
                }
            }
        }
    }
}
