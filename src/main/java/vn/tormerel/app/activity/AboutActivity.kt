/*
 * Shows an about screen that fills in a fixed release date and version, plus an update date taken
 * from the installed package file's modification time, and handles taps on the back button and the
 * logo. onCreate sets the layout before updateInformation and the listener lookups, since
 * findViewById finds nothing before the layout is set, and the safe calls would then skip each
 * step silently.
 */
package vn.tormerel.app.activity

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import vn.tormerel.app.R

class AboutActivity : BaseActivity(), View.OnClickListener {
  companion object {
    fun newIntent(context: Context): Intent {
      val intent = Intent(context, AboutActivity::class.java)
      // If an instance of this screen is already in the task, the activities above it are cleared.
      intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
      return intent
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_about)
    updateInformation()
    findViewById<ImageView>(R.id.iotlinkLogo)?.setOnClickListener(this)
    findViewById<ConstraintLayout>(R.id.backButton)?.setOnClickListener(this)
  }

  // The APK's modification time is shown as the last update date.
  private fun getLastUpdateDate(): String {
    // Any exception in the package lookup or file access falls back to the fixed string. A missing
    // file makes lastModified return 0 rather than throw, so the epoch date would be shown in that
    // case.
    return try {
      val packageManager = this.packageManager
      val applicationInfo: ApplicationInfo = packageManager.getApplicationInfo(
        packageName,
        PackageManager.GET_META_DATA
      )
      val apkPath: String = applicationInfo.sourceDir
      val file = File(apkPath)
      val lastModifiedTime: Long = file.lastModified()
      SimpleDateFormat("dd/MM/yyyy").format(Date(lastModifiedTime))
    } catch (throwable: Throwable) {
      return "19/05/2020"
    }
  }

  private fun updateInformation() {
    findViewById<TextView>(R.id.dateRelease)?.let {
      it.text = "30/04/2019"
    }
    findViewById<TextView>(R.id.version)?.let {
      it.text = "1.1.3"
    }
    findViewById<TextView>(R.id.dateUpdate)?.let {
      it.text = getLastUpdateDate()
    }
  }

  override fun onClick(v: View?) {
    // A null view or any other id matches no branch and does nothing.
    when (v?.id) {
      R.id.backButton -> {
        finish()
      }
      R.id.iotlinkLogo -> {
        val uri = Uri.parse("http://company.example")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
      }
    }
  }
}
