/*
 * Runs a one-time intro. On first launch it pages through the slide layouts in viewsLayout with a
 * ViewPager2, rebuilds a row of dot indicators on each page change, and swaps the skip button for
 * the go-to-home button on the last slide. Either button stores a boolean flag in private shared
 * preferences and opens the home screen. On later launches onCreate reads that flag first and goes
 * straight to the home screen without inflating the layout.
 */
package vn.tormerel.app.activity

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager2.widget.ViewPager2
import kotlinx.android.synthetic.main.activity_intro_slider.*
import vn.tormerel.app.R
import vn.tormerel.app.adapter.IntroSliderAdapter

class IntroSliderActivity : BaseActivity() {

    /**
     * Slide layouts in display order. The adapter receives this array, and its size sets both the
     * number of dots and which position counts as the last slide.
     */
    public val viewsLayout: Array<Int> = arrayOf(
        R.layout.slide_one,
        R.layout.slide_two,
        R.layout.slide_three,
    )

    private val progressIndicatorImageView: MutableList<ImageView> = mutableListOf()

    private val introPrefes = "introPrefes"
    private val shownIntroSlider = "shownIntroSlider"

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and before any layout is inflated, so the
        // inflated views use it.
        setTheme(R.style.whiteTheme);
        super.onCreate(savedInstanceState)


        if (isShownIntroSlider()){
            gotoHomeScreen()
            return
        }

        setContentView(R.layout.activity_intro_slider)

        viewPager?.apply {
            adapter = IntroSliderAdapter(viewsLayout)

            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {

                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // The dot rebuild is posted to the main looper, so it runs after this callback
                    // returns rather than inside it.
                    Handler(Looper.getMainLooper()).post { addBottomDots(position) }
                    // Only the last slide shows the button to the home screen
                    if (position == viewsLayout.size - 1) {
                        gotoHomeScreen?.visibility = View.VISIBLE
                        skip?.visibility = View.GONE
                    } else {
                        gotoHomeScreen?.visibility = View.GONE
                        skip?.visibility = View.VISIBLE
                    }
                }
            })
        }

        gotoHomeScreen?.setOnClickListener {
            saveIsShownIntroSliderToPrefes()
            gotoHomeScreen()
        }

        skip?.setOnClickListener {
            saveIsShownIntroSliderToPrefes()
            gotoHomeScreen()
        }
    }

    private fun gotoHomeScreen(){
        startActivity(HomeActivity.newIntent(this))
    }

    private fun isShownIntroSlider() : Boolean{
        val prefes = getSharedPreferences(introPrefes, Context.MODE_PRIVATE)
        return prefes.getBoolean(shownIntroSlider, false)
    }

    private fun saveIsShownIntroSliderToPrefes(){
        // apply writes in the background; isShownIntroSlider reads the flag back on the next
        // launch to skip the slides.
        getSharedPreferences(introPrefes, Context.MODE_PRIVATE).edit().putBoolean(shownIntroSlider, true).apply()
    }

    /**
     * Discards and recreates every dot on each call, then marks only the one at position. With
     * three slides and position 1, dots 0 and 2 get item_unselected and dot 1 gets item_selected.
     * A position at or past the slide count leaves all dots unselected.
     */
    fun addBottomDots(position: Int) {
        val length = viewsLayout.size
        progressIndicatorImageView.clear()
        progressIndicator?.removeAllViews()
        for (i in 0 until length) {
            val view = ImageView(this).apply {
                setImageResource(R.drawable.item_unselected)
            }
            val width = LinearLayout.LayoutParams.WRAP_CONTENT
            val height = LinearLayout.LayoutParams.WRAP_CONTENT
            val params = LinearLayout.LayoutParams(width, height)
            progressIndicator?.addView(view, params);
            progressIndicatorImageView.add(view)
        }
        if (position < length) {
            progressIndicatorImageView[position].setImageResource(R.drawable.item_selected)
        }
    }
}
