/*
 * Shows a list of photos, one image row each, and loads every row's image with Glide. The address
 * comes from the item's url, or else from its name, and a placeholder is used when neither is set.
 * The list is held by reference. update swaps in a new list and redraws every row.
 */
package vn.tormerel.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import vn.tormerel.app.R
import vn.tormerel.app.models.PhotoDetail

class PhotoAdapter(
    private val context: Context,
    private var items: List<PhotoDetail>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class PhotoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private var photoView: ImageView = itemView.findViewById(R.id.photo)
        fun bind(photoDetail: PhotoDetail, context: Context) {
            // The url, when set, wins and gets a key query parameter appended. Otherwise the name
            // is appended to a fixed image path. If both are null, the result is null and the else
            // branch below runs.
            val url = if (photoDetail.url != null) "${photoDetail.url}" +
                    "?key=YOUR_API_KEY" else if (photoDetail.name != null) "https://files.example/" +
                    "v2/api/file/image/${photoDetail.name}" else null
            if (url != null) {
                Glide
                    .with(context)
                    .load(url)
                    .error(R.drawable.ic_placeholder_bg).into(photoView)
            } else {
                // Reached only when neither url nor name is set. The previous item's request and
                // image are cleared, and the placeholder is applied as the background.
                Glide.with(context).clear(photoView)
                photoView.setBackgroundResource(R.drawable.ic_placeholder_bg)
            }

        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        val detail = items[pos]

        // Only PhotoViewHolder is handled. onCreateViewHolder creates nothing else, so every row
        // is bound.
        when (holder) {
            is PhotoViewHolder -> {
                holder.bind(detail, context)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return PhotoViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.item_photo,
                parent,
                false
            )
        )
    }

    override fun getItemCount() = items.size

    /**
     * The new list is stored as given, not copied. notifyDataSetChanged then rebinds every visible
     * row against it.
     */
    fun update(photos: List<PhotoDetail>) {
        items = photos
        notifyDataSetChanged()
    }
}
