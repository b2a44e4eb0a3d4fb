package vn.tormerel.app.listeners

import android.view.ContextThemeWrapper
import android.view.View
import com.google.android.material.appbar.AppBarLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import vn.tormerel.app.R

@RunWith(RobolectricTestRunner::class)
class AppBarStateChangeListenerTest {
    @Test
    fun reportsOnlyChangesBetweenExpandedIdleAndCollapsed() {
        val appBar = AppBarLayout(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.whiteTheme))
        appBar.addView(View(appBar.context), AppBarLayout.LayoutParams(200, 100).apply {
            scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
        })
        appBar.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        appBar.layout(0, 0, 200, 100)

        val states = mutableListOf<AppBarStateChangeListener.State>()
        val listener = object : AppBarStateChangeListener() {
            override fun onStateChanged(appBarLayout: AppBarLayout, state: State) {
                states.add(state)
            }
        }
        listOf(-50, 0, -40, -60, -100, -100, 0).forEach { listener.onOffsetChanged(appBar, it) }

        assertEquals(
            listOf(
                AppBarStateChangeListener.State.EXPANDED,
                AppBarStateChangeListener.State.IDLE,
                AppBarStateChangeListener.State.COLLAPSED,
                AppBarStateChangeListener.State.EXPANDED
            ),
            states
        )
    }
}
