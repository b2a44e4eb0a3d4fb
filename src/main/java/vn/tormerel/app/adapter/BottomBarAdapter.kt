/*
 * Keeps an ordered list of fragments for a pager. Pages are added with addFragment and served by
 * index, and saveState returns null, so the adapter gives the pager no state to restore.
 */
package vn.tormerel.app.adapter

import android.os.Parcelable
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

class BottomBarAdapter(fragmentManager: FragmentManager): SmartFragmentStatePagerAdapter(fragmentManager) {
    private val fragments: ArrayList<Fragment> = ArrayList()

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    fun addFragment(fragment: Fragment) {
        fragments.add(fragment)
    }

    override fun saveState(): Parcelable? {
        return null
    }
}
