/*
 * Shows other places as rows of first photo, name and address, and calls the listener with the
 * place when a row is tapped. The list is held by reference and replaced as a whole by update. The
 * holder builds an image URL from the first photo and loads it with Glide, falling back to a
 * placeholder.
 */
package vn.tormerel.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import vn.tormerel.app.R
import vn.tormerel.app.models.PhotoDetail
import vn.tormerel.app.models.Place

class OtherPlaceAdapter(
    private val listener: (Place) -> Unit,
    private var items: List<Place>
) : RecyclerView.Adapter<OtherPlaceAdapter.OtherPlaceViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OtherPlaceViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_other_place, parent, false)
        return OtherPlaceViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: OtherPlaceViewHolder, position: Int) {
        holder.bind(items[position], listener)
    }

    fun update(places: List<Place>) {
        items = places
        notifyDataSetChanged()
    }

    class OtherPlaceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val image: ImageView = itemView.findViewById(R.id.otherPlaceImage)
        private val name: TextView = itemView.findViewById(R.id.otherPlaceName)
        private val address: TextView = itemView.findViewById(R.id.otherPlaceAddress)

        fun bind(place: Place?, listener: (Place) -> Unit) {
            // A null place leaves the row's views as they were, including any earlier click
            // listener.
            place?.let { place ->
                var photo: PhotoDetail? = null
                // Only the first photo is used, and a null or empty photo list means no photo.
                if (place.photos?.isNotEmpty() == true) {
                    photo = place.photos!![0]
                }
                // A recycled row drops the previous place's image and pending request first.
                Glide.with(itemView.context).clear(image)
                photo?.let { photo ->
                    var urlString: String? = null
                    // A photo url is preferred over a name. The url gets a key query appended,
                    // while a name is joined onto a fixed file endpoint.
                    if (photo.url != null) {
                        urlString = "${photo.url}?key=YOUR_API_KEY"
                    } else if (photo.name != null) {
                        urlString = "https://api-app.example/v2/api/file/image/" + photo.name
                    }
                    // With no photo, or with neither url nor name, the placeholder is set as the
                    // background instead of being loaded into the image. A failed load shows it
                    // through error.
                    urlString?.let {
                        Glide.with(itemView.context)
                            .load(it)
                            .error(R.drawable.ic_placeholder_bg)
                            .into(image)
                    } ?: image.setBackgroundResource(R.drawable.ic_placeholder_bg)
                } ?: image.setBackgroundResource(R.drawable.ic_placeholder_bg)

                name.text = place.name
                address.text = place.address

                // The listener is set again on each bind, so a recycled row reports its current
                // place.
                itemView.setOnClickListener {
                    listener(place)
                }
            }
        }
    }
}
