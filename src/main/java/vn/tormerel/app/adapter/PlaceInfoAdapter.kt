/*
 * Creates the ViewPager2 page fragments from a map of tab index to factory. The pages appear in
 * the order given by a separate tab-order list. The page count comes from the map, while each
 * position is looked up through the order list.
 */
package vn.tormerel.app.adapter

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * These values are both the keys of the factory map and the entries of the tab order.
 */
const val GENERAL_TAB_INDEX = 0
const val DETAIL_TAB_INDEX = 1
const val PHOTO_TAB_INDEX = 2
const val ARTICLE_TAB_INDEX = 3
class PlaceInfoAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
    private val tabFragmentsCreators: MutableMap<Int, () -> Fragment> = mutableMapOf()
    private val tabOrder: MutableList<Int> = mutableListOf()

    fun updateTabFragment(tabFragment: Map<Int, () -> Fragment>) {
        tabFragmentsCreators.clear()
        tabFragmentsCreators.putAll(tabFragment)
        notifyDataSetChanged()
    }

    /**
     * This does not notify. Call it before updateTabFragment, whose notify makes the pager rebuild
     * pages using this order.
     */
    fun updateTabOrder(tabOrder: List<Int>) {
        this.tabOrder.clear()
        this.tabOrder.addAll(tabOrder)
    }

    override fun getItemCount() = tabFragmentsCreators.size

    override fun createFragment(position: Int): Fragment {
        // The pager position maps through tabOrder to a tab index, then to its factory. Example:
        // with order [0, 2] and factories for 0 and 2, position 1 creates the fragment for tab 2.
        // A missing factory throws IndexOutOfBoundsException, and so does an order shorter than
        // the map.
        return tabFragmentsCreators[tabOrder[position]]?.invoke() ?: throw IndexOutOfBoundsException()
    }

    /**
     * Turns a pager position back into one of the tab index constants.
     */
    fun getIndexForTab(position: Int): Int {
        return tabOrder[position]
    }
}
