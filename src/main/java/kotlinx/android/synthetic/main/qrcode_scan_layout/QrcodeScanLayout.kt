/*
 * Stands in for the view properties the Kotlin Android Extensions plugin generated for
 * qrcode_scan_layout.xml: each one looks its view up by id in the activity's content.
 */
package kotlinx.android.synthetic.main.qrcode_scan_layout

import android.app.Activity
import android.view.View
import android.widget.TextView

import me.dm7.barcodescanner.zxing.ZXingScannerView

import vn.tormerel.app.R

val Activity.scanView: ZXingScannerView get() = findViewById(R.id.scanView)
val Activity.qrCodeBackButton: View get() = findViewById(R.id.qrCodeBackButton)
val Activity.tvScanNotice: TextView get() = findViewById(R.id.tvScanNotice)
val Activity.tvScanTutorial: TextView get() = findViewById(R.id.tvScanTutorial)
val Activity.availableQRCodeImage: View get() = findViewById(R.id.availableQRCodeImage)
