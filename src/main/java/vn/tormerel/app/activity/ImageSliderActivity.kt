/*
 * Shows a place's photos as a swipeable full-screen pager. onCreate reads a PhotoDetail array and
 * a start index from the intent. It wraps the photos in ImageSliderListPresenter, passes that to
 * the ViewPager2 adapter, and then jumps to the index. The close button behaves like Back.
 */
package vn.tormerel.app.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2

import vn.tormerel.app.R
import vn.tormerel.app.adapter.ImageSliderAdapter
import vn.tormerel.app.models.PhotoDetail
import vn.tormerel.app.presenters.ImageSliderListPresenter

class ImageSliderActivity : AppCompatActivity() {

    companion object {

        const val placeImageKey = "placeImageKey"
        const val placeImagePositionKey = "placeImagePositionKey"

        fun newIntent(context: Context) =
            Intent(context, ImageSliderActivity::class.java).apply {
                flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }

    }

    private var placeImages: Array<PhotoDetail>? = null
    private var position: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_slider)
        findViewById<ConstraintLayout>(R.id.imageSliderXButton)?.setOnClickListener {
            onBackPressed()
        }
        // Entries that are not PhotoDetail are dropped. A missing extra leaves null, which becomes
        // an empty list for the presenter below.
        placeImages =
            intent.getParcelableArrayExtra(placeImageKey)?.filterIsInstance<PhotoDetail>()?.toTypedArray()
        // Defaults to 0, the first photo, when no index was passed.
        position = intent.getIntExtra(placeImagePositionKey, 0)
        ImageSliderListPresenter(placeImages ?: emptyArray()).also { imageSliderListPresenter ->
            findViewById<ViewPager2>(R.id.viewPager2)?.apply {
                adapter = ImageSliderAdapter(imageSliderListPresenter)
                // ViewPager2 clamps the index, so for example 7 with three photos shows the last
                // photo, and an empty list is ignored.
                setCurrentItem(position)
            }
        }
    }

}
