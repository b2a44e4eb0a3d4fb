/*
 * Every activity extending this class has its base context wrapped with a language read from
 * private preferences, which is "vi" when nothing is stored.
 */
package vn.tormerel.app.activity

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import vn.tormerel.app.utils.ContextWrapper

open class BaseActivity : AppCompatActivity() {
  override fun attachBaseContext(newBase: Context?) {
    newBase?.let {
      val language = getPrefesLanguage(it)
      val wrapper = ContextWrapper.wrap(it, language)
      super.attachBaseContext(wrapper)
    }
  }

  private fun getPrefesLanguage(context: Context): String {
    return context.getSharedPreferences("languagePrefes", Context.MODE_PRIVATE)
      .getString("languagePrefesKey", "vi")
      ?: "vi"
  }
}
