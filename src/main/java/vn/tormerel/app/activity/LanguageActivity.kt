/*
 * Lets the user pick Vietnamese or English. The stored choice, defaulting to vi, is read and
 * highlighted on open. Tapping a row only changes currentLanguage and the highlight, and save
 * compares it with the language read on open. An unchanged choice just closes the screen, while a
 * changed one is committed to private shared preferences and HomeActivity is started on a cleared
 * task. Cancel and back close without saving.
 */
package vn.tormerel.app.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import kotlinx.android.synthetic.main.activity_language.*
import vn.tormerel.app.R

class LanguageActivity : BaseActivity(), View.OnClickListener {

    private var currentLanguage = "";
    /**
     * Set once in updateDesignForCurrentLanguage, which onCreate runs before initListener attaches
     * the save handler that reads it.
     */
    private lateinit var prevLanguage : String

    companion object {

        fun newIntent(context: Context): Intent {
            val intent = Intent(context, LanguageActivity::class.java)
            intent.apply {
                // Together these flags bring an existing instance of this activity to the top,
                // clearing activities above it and handing it the intent instead of creating a
                // second copy.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            return intent
        }

        const val languagePrefes = "languagePrefes"
        const val languagePrefesKey = "languagePrefesKey"
        const val vi = "vi"
        const val en = "en"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language)
        updateDesignForCurrentLanguage()
        initListener()
    }

    private fun updateDesignForCurrentLanguage(){
        currentLanguage = getPrefesLanguage()
        prevLanguage = currentLanguage
        // A stored value other than en or vi matches neither branch, so no row is highlighted.
        when(currentLanguage){
            en -> selectEnLanguage()
            vi -> selectViLanguage()
        }
    }

    /**
     * Each select function resets the other row's colour, font and check mark before highlighting
     * its own, so only one of the two rows shows as chosen.
     */
    private fun selectViLanguage(){
        resetColor(english)
        resetFont(english)
        showLanguageChecked(engLishChecked, false);

        showHighlightColor(vietnamese)
        setFontHighlight(vietnamese)
        showLanguageChecked(vietnameseChecked, true);
    }

    private fun selectEnLanguage(){
        resetColor(vietnamese)
        resetFont(vietnamese)
        showLanguageChecked(vietnameseChecked, false);

        showHighlightColor(english)
        setFontHighlight(english)
        showLanguageChecked(engLishChecked, true);
    }

    private fun showHighlightColor(languageTextView: TextView){
        languageTextView.setTextColor(ContextCompat.getColor(this, R.color.buttonStrokeYellowColor))
    }

    private fun setFontHighlight(languageTextView: TextView){
        val typeFace = ResourcesCompat.getFont(this, R.font.open_sans_semibold)
        // getFont can return null, in which case the default typeface is used, still in bold.
        languageTextView.setTypeface(typeFace ?: Typeface.DEFAULT, Typeface.BOLD)
    }

    private fun resetFont(languageTextView: TextView){
        languageTextView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
    }

    private fun resetColor(languageTextView: TextView){
        languageTextView.setTextColor(ContextCompat.getColor(this, R.color.language_select_text_color))
    }

    private fun showLanguageChecked(view: View, isShow: Boolean){
        if (isShow)
            view.visibility = View.VISIBLE
        else
            view.visibility = View.GONE
    }

    private fun initListener(){
        backButton?.setOnClickListener(this)
        save?.setOnClickListener(this)
        cancel?.setOnClickListener(this)
        vietnameseLayout?.setOnClickListener(this)
        englishLayout?.setOnClickListener(this)
    }

    private fun getPrefesLanguage() : String{
        val prefes = getSharedPreferences(languagePrefes, Context.MODE_PRIVATE)
        // The ?: vi covers the nullable return type of getString, so callers always receive a
        // non-null code.
        return prefes.getString(languagePrefesKey, vi) ?: vi
    }

    private fun saveLanguagePrefes(language: String){
        // commit writes synchronously, so the new language is stored before restartApp starts the
        // new task.
        getSharedPreferences(languagePrefes, Context.MODE_PRIVATE).edit().putString(languagePrefesKey, language).commit()
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.cancel, R.id.backButton -> {
                finish()
            }
            R.id.vietnameseLayout -> {
                currentLanguage = vi
                selectViLanguage()
            }
            R.id.englishLayout -> {
                currentLanguage = en
                selectEnLanguage()
            }
            R.id.save -> {
                // Restart only when the chosen language actually changed
                if (prevLanguage == currentLanguage){
                    finish()
                } else {
                    saveLanguagePrefes(currentLanguage)
                    restartApp()
                }
            }
        }
    }

    @SuppressLint("NewApi")
    private fun restartApp() {
        val intent = Intent(this@LanguageActivity, HomeActivity::class.java)
        // NEW_TASK with CLEAR_TASK removes every activity of the current task, so HomeActivity
        // becomes the root of a fresh one.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        this@LanguageActivity.startActivity(intent)
    }
}
