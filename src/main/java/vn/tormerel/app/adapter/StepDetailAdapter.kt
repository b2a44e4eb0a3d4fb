/*
 * Shows a route's steps as a RecyclerView list, one row per step inflated from item_step_detail.
 * The adapter holds the current step list, which update swaps out, and hands each step to its
 * holder's bind. bind sets the maneuver icon and instruction text. It shows distance and duration
 * only for steps with a maneuver other than FINISH.
 */
package vn.tormerel.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import vn.tormerel.app.R
import vn.tormerel.app.utils.MapUtils
import vn.tormerel.services.direction.MFManeuver
import vn.tormerel.services.direction.MFRoute

class StepDetailAdapter constructor(private val context: Context,
                                    private var items: ArrayList<MFRoute.Step>)
    : RecyclerView.Adapter<StepDetailAdapter.StepDetailViewHolder>() {

    /**
     * Keeps the caller's list object itself rather than a copy, and redraws every row because no
     * per-item change is worked out.
     */
    fun update(stepDetailList: ArrayList<MFRoute.Step>) {
        items = stepDetailList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StepDetailViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_step_detail, parent, false)
        return StepDetailViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: StepDetailViewHolder, position: Int) {
        holder.bind(items[position])
    }

    class StepDetailViewHolder constructor(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Each view is looked up once per holder and kept nullable, so a layout lacking one of
         * these IDs just leaves that part untouched.
         */
        private val icon: ImageView? = itemView.findViewById(R.id.directionIcon)
        private val instruction: TextView? = itemView.findViewById(R.id.instructionTextView)
        private val distance: TextView? = itemView.findViewById(R.id.distanceTextView)
        private val line: View? = itemView.findViewById(R.id.lineDivider)
        private val duration: TextView? = itemView.findViewById(R.id.durationTextView)

        fun bind(step: MFRoute.Step?) {
            val maneuver = step?.maneuver
            icon?.setImageResource(MapUtils.getIconNavigationFromManeuver(step?.maneuver))
            instruction?.text = step?.instruction
            // The final step has no distance or duration to show
            if (maneuver != null && maneuver != MFManeuver.FINISH) {
                // Visibility is set in both branches because holders are recycled and may still
                // carry GONE from a finish row bound earlier.
                distance?.visibility = View.VISIBLE
                line?.visibility = View.VISIBLE
                duration?.visibility = View.VISIBLE
                distance?.text = step?.distance?.text
                duration?.text = step?.duration?.text
            } else {
                // A step with a null maneuver, or a null step, lands here too, so it is shown like
                // the finish step.
                distance?.visibility = View.GONE
                line?.visibility = View.GONE
                duration?.visibility = View.GONE
            }
        }
    }
}
