/*
 * Provides a ViewPager that the user cannot swipe, so pages change only through code. The
 * one-argument setCurrentItem jumps without animation. Through reflection, the pager's internal
 * scroller is swapped for one that runs every animated scroll, such as setCurrentItem(item, true),
 * for a fixed 350 ms with deceleration.
 */
package vn.tormerel.app

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager
import java.lang.reflect.Field

class NoSwipePager : ViewPager {
    /**
     * With no primary constructor, this runs after the super call in each secondary constructor,
     * so context is already set.
     */
    init {
        setMyScroller()
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun setCurrentItem(item: Int) {
        super.setCurrentItem(item, false)
    }

    private fun setMyScroller() {
        try {
            val viewPagerClass = ViewPager::class.java
            // Reads ViewPager's private field by name. If the field is missing or not accessible,
            // the exception is caught and the stock scroller stays in use.
            val scrollerField: Field = viewPagerClass.getDeclaredField("mScroller")
            scrollerField.isAccessible = true
            scrollerField.set(this, MyScroller(context))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

     /**
      * Never steals touches from child views, so a drag cannot start a page change.
      */
     override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return false
    }

     /**
      * Consumes no touch, so events go on to the parent views.
      */
     override fun onTouchEvent(event: MotionEvent): Boolean {
        return false
    }

    inner class MyScroller(context: Context) :
        Scroller(context, DecelerateInterpolator()) {
        /**
         * Ignores the duration the pager passes in.
         */
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, 350)
        }
    }
}
