/*
 * Dialog that turns a Location into a QR code image. newInstance puts the Location in the
 * arguments, and onViewCreated reads it back, wires the cancel button and starts a coroutine. That
 * coroutine sends the coordinates to SmartCodeService, builds a place link from the returned smart
 * code, encodes it with MapUtils at size argument 200 and swaps the progress bar for the image.
 * The job is tied to the view lifecycle scope and is also cancelled in onDestroy. A non-ok reply
 * or a thrown error shows an alert instead of the image.
 */
package vn.tormerel.app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import vn.tormerel.app.R
import vn.tormerel.app.models.Location
import vn.tormerel.app.services.SmartCodeService
import vn.tormerel.app.utils.AlertUtils
import vn.tormerel.app.utils.MapUtils

/*
QR Code
*/
class QRCodeDialogFragment : DialogFragment(), View.OnClickListener {
    private var location: Location? = null
    private val smartCodeService = SmartCodeService()
    /**
     * Held so onDestroy can cancel a lookup that is still running.
     */
    private var searchVpostcodeJob: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.qrcode_dialog_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        location = arguments?.getParcelable(locationKey)
        requireView().findViewById<ConstraintLayout>(R.id.cancel)?.setOnClickListener(this)
        searchSmartCode(location)
    }

    private fun searchSmartCode(location: Location?) {
        // Without a location no request is made and no image is set.
        if (location == null) return
        // The view lifecycle scope cancels the job when the dialog's view is destroyed.
        val scope = viewLifecycleOwner.lifecycleScope
        searchVpostcodeJob = scope.launch {
            try {
                // For lat 21.0 and lng 105.8 the term is "21.0,105.8".
                val searchTerm = "${location.lat},${location.lng}"
                val response = smartCodeService.searchLocation(searchTerm)
                // A null code or any code other than ok, in any letter case, is reported as an
                // error.
                if (response.code?.toLowerCase() != "ok") {
                    AlertUtils.showOkDialogAlert(activity ?: return@launch,
                            R.string.alert_notice, R.string.errorWhenCreateBitmap)
                    return@launch
                }
                val result = response.result ?: return@launch
                val code = result.smartCode ?: "null"
                val qrCodeData = "https://app.maps.example/place/detail/${code}"
                val bitmap = MapUtils.barcodeImageEncode(context ?: return@launch, qrCodeData, 200)
                if (bitmap != null) {
                    // The progress bar is hidden only once a bitmap exists; a null bitmap leaves
                    // the view as it was.
                    requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                    requireView().findViewById<ImageView>(R.id.image)?.setImageBitmap(bitmap)
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that a closed dialog is not reported as a failure.
                if (e is CancellationException) throw e
                AlertUtils.showOkDialogAlert(activity ?: return@launch,
                        R.string.alert_notice, R.string.errorWhenCreateBitmap)
            }
        }

    }

    override fun onDestroy() {
        searchVpostcodeJob?.cancel()
        super.onDestroy()
    }

    override fun getTheme(): Int = R.style.fullScreenDialog

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.cancel -> dismiss()
        }
    }

    companion object {
        const val qrCodeTag = "QRCodeDialogFragment"
        const val locationKey = "locationKey"
        fun newInstance(location: Location) = QRCodeDialogFragment().apply {
            arguments = Bundle().apply {
                putParcelable(locationKey, location)
            }
        }
    }
}
