/*
 * Feeds a ViewPager2 with tab fragments built on demand from a map of position to creator
 * function.
 */
package vn.tormerel.app.adapter

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * Position of the saved-list tab in the pager.
 */
const val SAVED_LIST_INDEX = 0

class SavedFragmentAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

    private val tabFragmentsCreators: MutableMap<Int, () -> Fragment> = mutableMapOf()

    fun updateTabFragment(tabFragment: MutableMap<Int, () -> Fragment>) {
        // Clearing first means positions absent from the new map stop existing.
        tabFragmentsCreators.clear()
        tabFragmentsCreators.putAll(tabFragment)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return tabFragmentsCreators.size
    }

    override fun createFragment(position: Int): Fragment {
        // Builds a new fragment on each call; a position with no creator throws
        // IndexOutOfBoundsException.
        return tabFragmentsCreators[position]?.invoke() ?: throw IndexOutOfBoundsException()
    }

}
