package vn.tormerel.app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

/**
 * A fragment built from one layout: the subclass names it in getLayoutId, finds its views in
 * initViews and wires them in initListeners, both called once the view is created.
 */
abstract class BaseFragment : Fragment() {
    @LayoutRes
    abstract fun getLayoutId(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view, savedInstanceState)
        initListeners(view)
    }

    open fun initViews(view: View, savedInstanceState: Bundle?) {
    }

    open fun initListeners(view: View) {
    }
}
