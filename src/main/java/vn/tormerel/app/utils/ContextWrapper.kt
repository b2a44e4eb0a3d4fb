/*
 * Returns a Context whose configuration carries the locale built from the given language, picking
 * a different update path by API level. As a side effect, it replaces the process-wide default
 * Locale, and on API 24+ also the default LocaleList.
 */
package vn.tormerel.app.utils

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList

import java.util.Locale

class ContextWrapper private constructor(base: Context) : android.content.ContextWrapper(base) {

    companion object {
        private fun isAtLeastVersion(version: Int): Boolean {
            return Build.VERSION.SDK_INT >= version
        }

        fun wrap(
            context: Context,
            language: String,
        ): ContextWrapper {
            // The locale is built from the language code alone, so it has no region. Setting it as
            // default changes formatting process-wide, not just in the returned context.
            val locale = Locale(language)
            Locale.setDefault(locale)

            val resources = context.resources
            val configuration = resources.configuration
            // Working on a copy keeps the original context's configuration untouched on the two
            // createConfigurationContext paths.
            val updatedConfiguration = Configuration(configuration)

            val updateContext: Context
            if (isAtLeastVersion(Build.VERSION_CODES.N)) {
                updatedConfiguration.setLocale(locale)
                val localeList = LocaleList(locale)
                LocaleList.setDefault(localeList)
                updatedConfiguration.setLocales(localeList)
                updateContext = context.createConfigurationContext(updatedConfiguration)
            } else if (isAtLeastVersion(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
                updatedConfiguration.setLocale(locale)
                updateContext = context.createConfigurationContext(updatedConfiguration)
            } else {
                updatedConfiguration.locale = locale
                resources.updateConfiguration(updatedConfiguration, resources.displayMetrics)
                updateContext = context
            }

            return ContextWrapper(updateContext)
        }
    }
}
