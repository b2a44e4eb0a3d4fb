/*
 * Shows one text as the only row of a vertical list. newInstance stores the text in the arguments
 * under descriptionKey. initViews runs after the base class set-up, reads the text back, then
 * gives the RecyclerView a LinearLayoutManager and a DetailTabAdapter.
 */
package vn.tormerel.app.fragments

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import vn.tormerel.app.R
import vn.tormerel.app.adapter.DetailTabAdapter

private const val descriptionKey = "placeDetailKey"

class DetailTabFragment : BaseFragment() {

    private var description: String? = null

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        super.initViews(view, savedInstanceState)
        arguments?.let {
            description = it.getString(descriptionKey)
        }

        requireView().findViewById<RecyclerView>(R.id.detailTabListView)?.let {
            val layoutManager = LinearLayoutManager(it.context)
            it.layoutManager = layoutManager
            // A missing or null description is replaced by an empty string, so the list always
            // gets exactly one row.
            val detailTabItems = arrayListOf(description ?: "")
            it.adapter = DetailTabAdapter(detailTabItems)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_detail_tab
    }

    companion object {
        @JvmStatic
        fun newInstance(description: String) = DetailTabFragment().apply {
            arguments = Bundle().apply {
                putString(descriptionKey, description)
            }
        }
    }
}
