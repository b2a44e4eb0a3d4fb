/*
 * Holds an intro slide view with no bindings or listeners, so whatever it shows comes from the
 * view passed in.
 */
package vn.tormerel.app.adapter.holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class IntroSliderViewholder(
    view: View
) : RecyclerView.ViewHolder(view)
