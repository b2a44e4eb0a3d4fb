/*
 * Lets the user edit a weekly list of business hours that arrives as a parcelable array extra, and
 * returns the edited list as the activity result under the same key. The list and a weak reference
 * to this view go to a presenter, and the list adapter is built over that presenter.
 * updateBusinessHours edits the presenter's list and then refreshes the adapter. The done button
 * returns that list with RESULT_OK, while the back button finishes without setting a result.
 */
package vn.tormerel.app.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference
import kotlin.jvm.JvmStatic
import vn.tormerel.app.R
import vn.tormerel.app.adapter.BusinessHoursListAdapter
import vn.tormerel.app.adapter.DayOfWeek
import vn.tormerel.app.fragments.EditBusinessHoursFragment
import vn.tormerel.app.models.BusinessHours
import vn.tormerel.app.models.OpenCloseHours
import vn.tormerel.app.presenters.BusinessHoursPresenter

class BusinessHoursActivity : BaseActivity(), BusinessHoursView {
  companion object {
    const val businessHoursActivityCode = 324
    /**
     * This key is used both to read the incoming list and to return the result.
     */
    const val businessHoursListKey = "businessHoursKey"

    @JvmStatic
    fun newIntent(context: Context): Intent {
      val intent = Intent(context, BusinessHoursActivity::class.java)
      // An instance already on top receives the intent through onNewIntent instead of being
      // created again.
      intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
      return intent
    }
  }

  private lateinit var businessHours: MutableList<BusinessHours>
  private lateinit var presenter: BusinessHoursPresenter

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_business_hours)
    val parcelables = intent?.getParcelableArrayExtra(businessHoursListKey)
    // Elements that are not BusinessHours are dropped, and a missing extra yields an empty list.
    businessHours = parcelables?.filterIsInstance<BusinessHours>()?.toMutableList() ?: mutableListOf()
    // The view is handed over only through a weak reference, so the presenter's reference alone
    // does not keep this activity alive.
    presenter = BusinessHoursPresenter(
      businessHours, WeakReference<BusinessHoursView>(this)
    )
    initBusinessHoursListView(presenter)
    setOnClickListener()
  }

  private fun setOnClickListener() {
    findViewById<ConstraintLayout>(R.id.businessHoursBackButton)?.setOnClickListener(object :
        View.OnClickListener {
      override fun onClick(v: View?) {
        finish()
      }
    })
    findViewById<ConstraintLayout>(R.id.businessHoursDoneButton)?.setOnClickListener(object :
        View.OnClickListener {
      override fun onClick(v: View?) {
        val intent = Intent()
        // The result is built from the presenter's list, which is the one updateBusinessHours
        // edits.
        val businessHours = presenter.businessHours.toTypedArray()
        intent.putExtra(businessHoursListKey, businessHours)
        shutdown(Activity.RESULT_OK, intent)
      }
    })
  }

  private fun shutdown(resultCode: Int, intent: Intent) {
    this.setResult(resultCode, intent)
    finish()
  }

  /**
   * For each selected day, the first entry whose open day matches is removed, or the first whose
   * close day matches when its open has no day. A new entry stamped with that day is then added
   * only if businessHours is non-null, so a null value clears those days. For example, two
   * selected days with open time 0900 each lose their old entry and gain one whose open is that
   * day at 0900.
   */
  fun updateBusinessHours(daySelected: Set<DayOfWeek>, businessHours: BusinessHours?) {
    val listBusinessHours = presenter.businessHours
    daySelected.forEach { dayOfWeek ->
      val lastBusinessHours = listBusinessHours.find { bh ->
        if (bh.open?.day != null) {
          return@find bh.open?.day == dayOfWeek.day
        }
        return@find bh.close?.day == dayOfWeek.day
      }
      if (lastBusinessHours != null) {
        listBusinessHours.remove(lastBusinessHours)
      }
      if (businessHours != null) {
        // This fallback open is used only when businessHours has no open; its time is then 0000.
        val openCloseHours =
          OpenCloseHours(dayOfWeek.day, businessHours.open?.time ?: "0000")
        val open = businessHours.open ?: openCloseHours
        // a copy a day, so stamping this day's close leaves the other days' close alone
        val close = businessHours.close?.copy()
        val newBusinessHours = BusinessHours.from(open, close)
        newBusinessHours.open?.day = dayOfWeek.day
        newBusinessHours.open?.time = businessHours.open?.time ?: "0000"
        newBusinessHours.close?.day = dayOfWeek.day
        listBusinessHours.add(newBusinessHours)
      }
    }
    // The adapter is refreshed once, after all the selected days are processed.
    findViewById<RecyclerView>(R.id.businessHoursListView).let {
      it.adapter?.notifyDataSetChanged()
    }
  }

  private fun initBusinessHoursListView(presenter: BusinessHoursPresenter) {
    findViewById<RecyclerView>(R.id.businessHoursListView)?.let {
      it.layoutManager = LinearLayoutManager(it.context)
      it.adapter =
        BusinessHoursListAdapter(presenter)
    }
  }

  override fun onEditBusinessHourAtDay(day: DayOfWeek, businessHours: BusinessHours?) {
    // The fragment takes an array of days, so the single tapped day is wrapped in one.
    val days = arrayOf(day)
    EditBusinessHoursFragment.newInstance(days, businessHours)
      .show(supportFragmentManager, "editBusinessHoursFragmentTag")
  }
}
