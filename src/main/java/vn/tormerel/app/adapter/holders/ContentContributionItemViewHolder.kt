/*
 * Holds one row of a user's place edit requests. ContentContributionListPresenter fills it through
 * the ContentContributionItemView methods with a name, a request type, a status, a created date, a
 * photo and the model to open on click. Raw type and status values are mapped to localized
 * strings. The photo is loaded with Glide while a progress bar is shown, and the bar is hidden
 * once the load succeeds, fails or is skipped.
 */
package vn.tormerel.app.adapter.holders

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import java.util.Locale
import vn.tormerel.app.R
import vn.tormerel.app.models.Map4DBasePlace
import vn.tormerel.app.models.PhotoDetail
import vn.tormerel.app.presenters.ContentContributionItemView
import vn.tormerel.app.presenters.ContentContributionListPresenter
import vn.tormerel.app.utils.hide
import vn.tormerel.app.utils.show

class ContentContributionItemViewHolder constructor(
    view: View,
    private val contentContributionListPresenter: ContentContributionListPresenter
) : RecyclerView.ViewHolder(view), ContentContributionItemView {

    companion object {

        @JvmStatic
        fun create(
            parent: ViewGroup,
            presenter: ContentContributionListPresenter
        ): ContentContributionItemViewHolder {
            val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.place_edit_list_item_view, parent, false)
            return ContentContributionItemViewHolder(view, presenter)
        }
    }

    private val placeEditImage: ImageView = itemView.findViewById(R.id.placeEditImage)
    /**
     * The text views are nullable, so each update uses a safe call and does nothing when the
     * layout has no view with that id.
     */
    private val placeEditName: TextView? = itemView.findViewById(R.id.placeEditName)
    private val placeEditType: TextView? = itemView.findViewById(R.id.placeEditType)
    private val placeEditStatus: TextView? = itemView.findViewById(R.id.placeEditStatus)
    private val placeEditCreatedDate: TextView? = itemView.findViewById(R.id.placeEditCreatedDate)
    private val progressBar: ProgressBar = itemView.findViewById(R.id.progress_bar)

    override fun updatePlaceEditName(name: String) {
        this.placeEditName?.text = name
    }

    /**
     * Sets a new listener on each bind, so a recycled holder opens the model it currently shows
     * rather than one it showed earlier.
     */
    override fun setOnItemViewClick(placeEditModel: Map4DBasePlace.PlaceEditModel) {
        itemView.setOnClickListener {
            contentContributionListPresenter.onPlaceEditItemClick(placeEditModel)
        }
    }

    override fun updatePlaceEditRequestType(requestType: String) {
        // Matching ignores case, so "DeleteVimap" becomes "deletevimap" and shows the deleteType
        // string; any unrecognised value is shown as create.
        this.placeEditType?.text =
            when (requestType.lowercase(Locale.getDefault())) {
                "create" -> itemView.context.getString(R.string.create)
                "update" -> itemView.context.getString(R.string.update)
                "deletevimap" -> itemView.context.getString(R.string.deleteType)
                else -> itemView.context.getString(R.string.create)
            }
    }

    override fun updatePlaceEditStatus(rawStatus: String) {
        // Unrecognised statuses, like the default, fall back to the waiting label, so only
        // "reject" and "approved" show something else.
        this.placeEditStatus?.text =
            when (rawStatus.lowercase(Locale.getDefault())) {
                "reject" -> itemView.context.getString(R.string.reject)
                "waiting" -> itemView.context.getString(R.string.waiting)
                "approved" -> itemView.context.getString(R.string.approved)
                else -> itemView.context.getString(R.string.waiting)
            }
    }

    override fun updatePlaceEditCreatedDate(createdDate: String) {
        this.placeEditCreatedDate?.text = createdDate
    }

    /**
     * The progress bar is shown before the url is resolved, and each of the three outcomes below
     * hides it.
     */
    override fun updatePlaceEditImage(photo: PhotoDetail?) {
        this.progressBar.show()
        var url = photo?.url
        val urlName = photo?.name

        // A photo url takes priority and gets the key query parameter appended; the file-name path
        // on the backend is used only when there is no url.
        if (url != null) {
            url += "?key=YOUR_API_KEY"
        } else {
            if (urlName != null) {
                url = "https://api.app-backend.example/v2/api/file/image/$urlName"
            }
        }

        if (url != null) {
            Glide
                .with(itemView.context)
                .load(url)
                .addListener(object : RequestListener<Drawable?> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any,
                        target: Target<Drawable?>,
                        isFirstResource: Boolean
                    ): Boolean {
                        progressBar.hide()
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any,
                        target: Target<Drawable?>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        progressBar.hide()
                        return false
                    }
                })
                .error(R.drawable.ic_place_detail_default)
                .into(this.placeEditImage)
        } else {
            // With neither a url nor a name, the previous request is cleared, the default drawable
            // is set directly and no request is made.
            progressBar.hide()
            Glide.with(itemView.context).clear(this.placeEditImage)
            this.placeEditImage.setImageResource(R.drawable.ic_place_detail_default)
        }
    }
}
