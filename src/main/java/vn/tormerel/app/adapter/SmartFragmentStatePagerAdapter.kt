/*
 * Pager adapter that records each fragment the base adapter creates or restores, keyed by
 * position, and drops the record when that page is destroyed. getRegisteredFragment can then reach
 * the live fragment for a page. Only the current fragment is resumed, per the flag passed to the
 * base class.
 */
package vn.tormerel.app.adapter

import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/**
 * FragmentStatePagerAdapter that keeps track of the fragments currently instantiated per position.
 */
abstract class SmartFragmentStatePagerAdapter(fragmentManager: FragmentManager) :
        FragmentStatePagerAdapter(fragmentManager,
                BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val registeredFragments = SparseArray<Fragment>()

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as Fragment
        registeredFragments.put(position, fragment)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        registeredFragments.remove(position)
        super.destroyItem(container, position, obj)
    }

    /**
     * Returns null for any position whose fragment was never instantiated or has since been
     * destroyed.
     */
    fun getRegisteredFragment(position: Int): Fragment? {
        return registeredFragments[position]
    }

}
