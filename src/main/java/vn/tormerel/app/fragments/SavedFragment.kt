/*
 * Hosts a tab pager with a SavedListFragment as its single page, and forwards location and refresh
 * calls to that page. initViews installs a SavedFragmentAdapter and registers a factory for
 * position 0 that returns the list fragment created along with this fragment. It then attaches a
 * TabLayoutMediator that titles tabs through getTabTitle. The floating button starts
 * NewGroupActivity for a result, and onActivityResult passes the new group name back to the list.
 */
package vn.tormerel.app.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import vn.tormerel.app.R
import vn.tormerel.app.activity.NewGroupActivity
import vn.tormerel.app.adapter.SavedFragmentAdapter
import vn.tormerel.types.MFLocationCoordinate

class SavedFragment : BaseFragment() {
    override fun getLayoutId(): Int {
        return R.layout.save_fragment
    }
    private var savedListAdapter: SavedFragmentAdapter? = null
    /**
     * Created once with the fragment, so the pager page and the forwarding methods below refer to
     * the same instance, even before the view exists.
     */
    private val savedListFragment = SavedListFragment.newInstance();
    private var myLocation: MFLocationCoordinate? = null
    override fun initViews(view: View, savedInstanceState: Bundle?) {
        super.initViews(view, savedInstanceState)
        savedListAdapter = SavedFragmentAdapter(this)
        requireView().findViewById<ViewPager2>(R.id.savedFragmentViewPager).adapter = savedListAdapter
        savedListAdapter?.updateTabFragment(
                mutableMapOf(
                        0 to { savedListFragment }
                )
        )
        val tabLayout = requireView().findViewById<TabLayout>(R.id.savedFragmentTabLayout)
        TabLayoutMediator(tabLayout, requireView().findViewById<ViewPager2>(R.id.savedFragmentViewPager),
                TabLayoutMediator.TabConfigurationStrategy { tab: TabLayout.Tab, position: Int ->
                    tab.text = getTabTitle(position)
                }).attach()
    }

    private fun getTabTitle(position: Int): String? {
        return when (position) {
            // Only position 0 has a title; other positions get null tab text.
            0 -> getString(R.string.savedListTabTitle)
            else -> null
        }
    }

    fun updateMyLocation(location: MFLocationCoordinate?) {
        myLocation = location
        savedListFragment.updateMyLocation(location)
    }

    fun update() {
        savedListFragment.update()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results, and intents without a newGroupKey string, leave the list unchanged.
        if (requestCode == NewGroupActivity.newGroupActivityCode) {
            if (resultCode == Activity.RESULT_OK) {
                data?.getStringExtra("newGroupKey")?.let {
                    savedListFragment.addGroupName(it)
                }
            }
        }
    }

    override fun initListeners(view: View) {
        super.initListeners(view)
        val fab = requireView().findViewById<FloatingActionButton>(R.id.fab)
        fab?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                when (view.id) {
                    R.id.fab -> {
                        context?.apply {
                            val intent = NewGroupActivity.newIntent(this)
                            // Context has no startActivityForResult, so this call resolves to the
                            // fragment's own, which routes the result to onActivityResult above.
                            startActivityForResult(intent, NewGroupActivity.newGroupActivityCode)
                        }
                    }
                }
            }
        })
    }
}
