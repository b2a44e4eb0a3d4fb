/*
 * Shows one picked image in a picker list, with a button that asks the presenter to remove it. The
 * presenter is used only inside the clear listener, and the image comes from loadPhoto.
 */
package vn.tormerel.app.adapter.holders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import vn.tormerel.app.R
import vn.tormerel.app.presenters.ImagePickerItemView
import vn.tormerel.app.presenters.ImagePickerPresenter

class ImagePickerViewHolder(
    presenter: ImagePickerPresenter,
    view: View
) : RecyclerView.ViewHolder(view), ImagePickerItemView {
    private val imageView: ImageView = itemView.findViewById(R.id.imagePicker)
    private val clearImageButton: ConstraintLayout = itemView.findViewById(R.id.clearImagePicker)

    init {
        clearImageButton.setOnClickListener {
            // The position is NO_POSITION while the row is being removed or rebound. Such taps are
            // dropped so the presenter never receives an invalid index.
            if (bindingAdapterPosition == RecyclerView.NO_POSITION)
                return@setOnClickListener
            presenter.onClearImageClickAtPosition(bindingAdapterPosition)
        }
    }

    /**
     * On a failed load the default placeholder is shown. No request is cleared first, because
     * every call loads a new uri into the same view.
     */
    override fun loadPhoto(uri: String) {
        Glide.with(itemView.context)
            .load(uri)
            .error(R.drawable.ic_placeholder_default)
            .into(imageView)
    }

    companion object {
        fun create(parent: ViewGroup, presenter: ImagePickerPresenter): ImagePickerViewHolder {
            return ImagePickerViewHolder(
                presenter,
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.image_picker_view_holder, parent, false)
            )
        }
    }
}
