package vn.tormerel.app.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText

import androidx.constraintlayout.widget.ConstraintLayout

import vn.tormerel.app.R
import vn.tormerel.app.utils.AlertUtils

/**
 * Asks for a group name. It returns the name under newGroupKey with RESULT_OK, or an empty intent
 * with RESULT_CANCELED.
 */
class NewGroupActivity : BaseActivity(), View.OnClickListener {

    companion object {
        /**
         * Key of the result extra holding the new group name, and the request code
         * used to start this activity.
         */
        const val newGroupKey = "newGroupKey"
        const val newGroupActivityCode = 56

        /**
         * Used to quickly start the launching of a [NewGroupActivity]
         *
         * @param context the same context from where the launch is initiated
         * @return an intent that when used can start the newGroup activity
         */
        fun newIntent(context: Context): Intent {
            val intent = Intent(context, NewGroupActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_group)
        setOnClickListener()
    }

    private fun setOnClickListener() {
        findViewById<ConstraintLayout>(R.id.backButton)?.setOnClickListener(this)
        findViewById<Button>(R.id.save)?.setOnClickListener(this)
        findViewById<Button>(R.id.cancel)?.setOnClickListener(this)
    }

    override fun onBackPressed() {
        shutdown(Activity.RESULT_CANCELED, Intent())
    }

    private fun shutdown(resultCode: Int, intent: Intent?) {
        setResult(resultCode, intent)
        finish()
    }

    override fun onClick(v: View?) {
        val id = v?.id
        if (id == R.id.save) {
            // The name is trimmed, and a missing field counts as empty. For example, "  " shows an
            // alert and keeps the screen open with no result set.
            val newGroupName = findViewById<EditText>(R.id.addPlace)?.text?.toString()?.trim() ?: ""
            if (newGroupName.isEmpty()) {
                AlertUtils.showOkDialogAlert(this, R.string.alert_notice, R.string.emptyError)
                return
            }
            val intent = Intent()
            intent.putExtra(newGroupKey, newGroupName)
            shutdown(Activity.RESULT_OK, intent)
        } else if (id == R.id.cancel) {
            // Cancel and the back button both go through onBackPressed, so every exit except save
            // returns RESULT_CANCELED.
            onBackPressed()
        } else if (id == R.id.backButton) {
            onBackPressed()
        }
    }


}
