/*
 * Binds one place-type row in a RecyclerView. The presenter fills it through the three update
 * methods, and a tap sends the row's position and its shown type text back to that same presenter.
 */
package vn.tormerel.app.adapter.holders

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import vn.tormerel.app.R
import vn.tormerel.app.presenters.PlaceTypesPresenter

class PlaceTypeViewHolder(
    private val presenter: PlaceTypesPresenter,
    view: View
): RecyclerView.ViewHolder(view) {

    private val iconImageView: ImageView = itemView.findViewById(R.id.icon)
    private val typeTextView: TextView = itemView.findViewById(R.id.type)

    init {
        itemView.setOnClickListener {
            // The name is read back from the text on screen, so it is whatever string
            // updatePlaceTypeName last resolved from its resource.
            val typeName = typeTextView.text.toString()
            // bindingAdapterPosition is RecyclerView.NO_POSITION (-1) if the holder is no longer
            // bound to an adapter item. The value is passed on as is.
            presenter.onItemClickAtPosition(bindingAdapterPosition, typeName)
        }
    }

    fun updateBackgroundColor(color: String){
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        val parsedColor = Color.parseColor(color)
        // SRC_ATOP tints the existing background drawable while keeping its shape and
        // transparency. itemView must have a background for this call.
        itemView.background.setColorFilter(parsedColor, PorterDuff.Mode.SRC_ATOP)
    }

    fun updatePlaceTypeName(nameRes: Int){
        typeTextView.text = itemView.context.getString(nameRes)
    }

    fun updateIcon(iconRes: Int){
        iconImageView.setImageResource(iconRes)
    }
}
