package vn.tormerel.app.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import vn.tormerel.app.R
import vn.tormerel.app.models.Map4DBasePlace
import vn.tormerel.app.services.PlaceService
import vn.tormerel.app.services.awaitMain

/** The user's requests as the server holds them, newest first. */
fun myRequests(bearer: String): List<Map4DBasePlace.PlaceEditModel> =
    runBlocking { PlaceService().getPlaceEditList(bearer, 0, 50) }.result!!.data!!.sortedByDescending { it.createdDate }

fun Activity.field(id: Int): TextInputLayout = findViewById(id)

fun Activity.type(id: Int, text: String) = field(id).editText!!.setText(text)

fun Activity.text(id: Int): String = field(id).editText!!.text.toString()

/** The dialog on top, if one shows, and the text of its message. */
fun shownDialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

fun dialogMessage(): String? = shownDialog()?.let {
    (it.findViewById<TextView?>(R.id.contentDialog) ?: it.findViewById<TextView?>(R.id.content))?.text?.toString()
}

/** Row [n] of the list, laid out. */
fun RecyclerView.row(n: Int): View {
    measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
    layout(0, 0, measuredWidth, measuredHeight)
    return findViewHolderForAdapterPosition(n)!!.itemView
}

/** Picks the first category in the form's category picker. */
fun SuggestAddNewPlaceActivity.pickFirstCategory() {
    field(R.id.suggestAddNewPlaceCategoryTextInput).editText!!.performClick()
    answer(ChooseCategoryActivity::class.java) { chooser ->
        val list = chooser.findViewById<RecyclerView>(R.id.chooseCategoryList)
        awaitMain { (list.adapter?.itemCount ?: 0) > 0 }
        list.tapRow(0)
        chooser.findViewById<TextView>(R.id.chooseCategoryDone).performClick()
    }
}

/** Starts the screen [from] asked for, lets [act] work on it, and hands its result back to [from]. */
fun <T : Activity> Activity.answer(screen: Class<T>, act: (T) -> Unit) {
    val started = shadowOf(this).nextStartedActivityForResult
    val controller = Robolectric.buildActivity(screen, started.intent).setup()
    act(controller.get())
    shadowOf(this).receiveResult(started.intent, shadowOf(controller.get()).resultCode, shadowOf(controller.get()).resultIntent ?: Intent())
}
