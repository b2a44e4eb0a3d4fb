/*
 * Shows a two-column staggered grid of photos passed in as arguments, and opens a full-screen
 * slider for a chosen photo. newInstance stores the array in the arguments Bundle, and initViews
 * reads it back. A PhotoTabPresenter is then built from that array and a weak reference to this
 * fragment as its PhotoTabView, and the grid adapter is driven by that presenter.
 * viewFullscreenPhoto is the view callback that launches ImageSliderActivity with the array and
 * the start position.
 */
package vn.tormerel.app.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import java.lang.ref.WeakReference

import vn.tormerel.app.R
import vn.tormerel.app.activity.ImageSliderActivity
import vn.tormerel.app.adapter.PhotoTabListAdapter
import vn.tormerel.app.models.PhotoDetail
import vn.tormerel.app.presenters.PhotoTabPresenter

/**
 * Bundle key written in newInstance and read in initViews.
 */
private const val photoDetailKey = "photoDetailKey"

class PhotoTabFragment : BaseFragment(), PhotoTabView {
    private var placeImages: Array<PhotoDetail>? = null
    private var photoTabPresenter: PhotoTabPresenter? = null
    companion object {
        @JvmStatic
        fun newInstance(placeImages: Array<PhotoDetail>) =
                PhotoTabFragment().apply {
                    arguments = Bundle().apply {
                        putParcelableArray(photoDetailKey, placeImages)
                    }
                }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_photo_tab
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        super.initViews(view, savedInstanceState)
        arguments?.let {
            // Elements that are not PhotoDetail are dropped. A missing key leaves placeImages
            // null.
            placeImages = it.getParcelableArray(photoDetailKey)?.mapNotNull { e ->
                e as? PhotoDetail
            }?.toTypedArray()
        }
        initPhotoListView()
    }

    private fun initPhotoListView() {
        photoTabPresenter = PhotoTabPresenter(
            placeImages ?: arrayOf(),
            WeakReference(this)
        )
        requireView().findViewById<RecyclerView>(R.id.photoTabListView)?.apply {
            layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
            adapter = PhotoTabListAdapter(photoTabPresenter!!)
        }
    }

    override fun viewFullscreenPhoto(placeImages: Array<PhotoDetail>, position: Int) {
        context?.apply {
            val intent = ImageSliderActivity.newIntent(this)
            intent.putExtra("placeImageKey", placeImages as Array<Parcelable>)
            intent.putExtra("placeImagePositionKey", position)
            // The label picks the fragment's startActivity over the Context's, because the apply
            // block makes the Context the nearer receiver.
            this@PhotoTabFragment.startActivity(intent)
        }
    }
}
