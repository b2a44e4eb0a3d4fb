package vn.tormerel.app.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.constraintlayout.widget.ConstraintLayout

import vn.tormerel.app.R

/**
 * The back, save and cancel controls all just finish this screen. None of them sets a result, so a
 * caller waiting for one receives RESULT_CANCELED.
 */
class SettingsActivity : BaseActivity() {

    companion object {
        /**
         * Used to quickly start the launching of a [SettingsActivity]
         *
         * @param context the same context from where the launch is initiated
         * @return an intent that when used can start the settings activity
         */
        fun newIntent(context: Context): Intent {
            val intent = Intent(context, SettingsActivity::class.java)
            // With CLEAR_TOP and SINGLE_TOP, an existing instance in the task is brought forward
            // and the activities above it are cleared.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setOnClickListener()
    }

    private fun setOnClickListener() {
        val backButton = findViewById<ConstraintLayout>(R.id.backButton)
        backButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })

        findViewById<Button>(R.id.save)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })

        findViewById<Button>(R.id.cancel)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })
    }
}
