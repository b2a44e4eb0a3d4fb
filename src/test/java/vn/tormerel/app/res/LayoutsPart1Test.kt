package vn.tormerel.app.res

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import vn.tormerel.app.R

/**
 * The layouts of part 1 inflate under the app theme and hold each view the code looks up with the
 * class it casts to. Layouts with the map, navigation, ripple or pager views are left out: those
 * classes are not in this build.
 */
@RunWith(RobolectricTestRunner::class)
class LayoutsPart1Test {
    private val expected: Map<Int, List<Pair<Int, Class<out View>>>> = mapOf(
        R.layout.activity_add_place_note to listOf(R.id.addPlaceNoteAddNote to EditText::class.java, R.id.done to ConstraintLayout::class.java),
        R.layout.activity_business_hours to listOf(R.id.businessHoursListView to RecyclerView::class.java),
        R.layout.activity_content_contribution to listOf(R.id.contentContributionList to RecyclerView::class.java),
        R.layout.activity_edit_group to listOf(R.id.editGroupAddPlaceFAB to FloatingActionButton::class.java, R.id.editGroupDoneText to TextView::class.java),
        R.layout.activity_group_detail to listOf(R.id.appBar to AppBarLayout::class.java, R.id.toolBar to Toolbar::class.java, R.id.groupDetailBackIcon to ImageView::class.java),
        R.layout.activity_html_data_viewer to listOf(R.id.htmlViewer to WebView::class.java),
        R.layout.activity_image_slider to listOf(R.id.viewPager2 to ViewPager2::class.java),
        R.layout.activity_intro_slider to listOf(R.id.viewPager to ViewPager2::class.java, R.id.progressIndicator to LinearLayout::class.java),
        R.layout.activity_language to listOf(R.id.english to TextView::class.java, R.id.save to Button::class.java),
        R.layout.activity_login to listOf(R.id.loginWebView to WebView::class.java),
        R.layout.activity_new_group to listOf(R.id.addPlace to EditText::class.java, R.id.cancel to Button::class.java),
        R.layout.activity_save_to_group to listOf(R.id.addGroup to ConstraintLayout::class.java, R.id.savedToGroup to RecyclerView::class.java),
        R.layout.activity_search_objects to listOf(R.id.searchObjectsSearchTextInput to TextInputLayout::class.java, R.id.searchObjectClearText to ConstraintLayout::class.java),
        R.layout.activity_settings to listOf(R.id.save to Button::class.java),
        R.layout.activity_suggest_delete_place to listOf(R.id.deletePlaceReasonTextInputLayout to TextInputLayout::class.java),
        R.layout.activity_vr360 to listOf(R.id.placeVR360ListView to RecyclerView::class.java),
        R.layout.activity_vr360_viewer to listOf(R.id.vr360Viewer to WebView::class.java),
        R.layout.app_settings_dialog to listOf(R.id.cancel_button to Button::class.java, R.id.confirm_button to Button::class.java),
        R.layout.category_list_item to listOf(R.id.placeTypeName to TextView::class.java),
        R.layout.choose_category_item_view to listOf(R.id.placeTypeCheckBox to CheckBox::class.java),
        R.layout.detail_tab_item_view to listOf(R.id.detailTabWebView to WebView::class.java),
        R.layout.edit_group_place_item_view to listOf(R.id.editGroupPlaceItemDescription to EditText::class.java),
        R.layout.footer_place_view to listOf(R.id.footerView to LinearLayout::class.java),
        R.layout.fragment_choose_address_component to listOf(R.id.addressInfoName to TextView::class.java),
        R.layout.fragment_choose_address_component_list to listOf(R.id.chooseAddressComponentProgressBar to ProgressBar::class.java),
        R.layout.fragment_detail_tab to listOf(R.id.detailTabListView to RecyclerView::class.java),
        R.layout.fragment_direction_more_bottom_sheet_dialog to listOf(R.id.directionShareButton to ConstraintLayout::class.java),
        R.layout.fragment_edit_business_hours to listOf(R.id.editBusinessTimeOpenCloseGroup to Group::class.java, R.id.editBusinessHoursOpenHours to TextInputLayout::class.java),
        R.layout.fragment_edit_place to listOf(R.id.editPlaceFragmentCancelButton to Button::class.java),
        R.layout.fragment_options to listOf(R.id.aboutCircleButton to FloatingActionButton::class.java, R.id.settingsLayout to ConstraintLayout::class.java),
        R.layout.fragment_photo_tab to listOf(R.id.photoTabListView to RecyclerView::class.java),
        R.layout.fragment_saved_list to listOf(R.id.savedList to RecyclerView::class.java),
    )

    @Test
    fun layoutsInflateWithTheViewClassesTheCodeExpects() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.whiteTheme)
        val inflater = LayoutInflater.from(context)
        for ((layout, views) in expected) {
            val root = inflater.inflate(layout, null)
            for ((id, type) in views) {
                val view = root.findViewById<View>(id)
                assertTrue("${context.resources.getResourceEntryName(layout)}: ${context.resources.getResourceEntryName(id)}", type.isInstance(view))
            }
        }
    }
}
