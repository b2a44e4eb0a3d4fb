/*
 * Extends BottomSheetBehavior so that a vertical drag starting over a registered scrollable view
 * either scrolls that content or drags the sheet. onInterceptTouchEvent records the first and the
 * previous touch point on ACTION_DOWN. On each move it compares the touch with the previous point,
 * then uses isViewUnder and getScrollableViewScrollPosition to choose; other cases go to the
 * superclass. setScrollableView must be called first for the custom path to apply, and from
 * fetches the behavior from a view's layout params.
 */
package vn.tormerel.app.ui.behaviors

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.ScrollView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior

import kotlin.math.abs

class CustomBottomSheetBehavior<V : View>(context: Context, attrs: AttributeSet) : BottomSheetBehavior<V>(context, attrs) {
    private var scrollableView: View? = null
    /**
     * The last touch point, used to find the direction of each move; -1 marks that no gesture is
     * in progress.
     */
    private var prevMotionX: Float = -1F
    private var prevMotionY: Float = -1F
    /**
     * Where the gesture began; the scrollable view hit test uses this point, not the current one.
     */
    private var initialMotionX: Float = -1f
    private var initialMotionY: Float = -1f

    /**
     * Hit-tests in screen coordinates. x and y are relative to parent, so both views are located
     * on screen and the touch is shifted by the parent's origin. Example: a parent at (0, 300) and
     * a touch at (50, 20) test the point (50, 320). Returns false if either view is null.
     */
    private fun isViewUnder(v: View?, parent: View?, x: Int, y: Int): Boolean {
        if (v == null) return false
        if (parent == null) return false
        val viewLocation = IntArray(2)
        v.getLocationOnScreen(viewLocation)
        val viewRect = Rect(viewLocation[0],
                viewLocation[1],
                viewLocation[0] + v.width,
                viewLocation[1] + v.height)
        val parentLocation = IntArray(2)
        parent.getLocationOnScreen(parentLocation)
        val touchPoint = Point(parentLocation[0] + x,
                parentLocation[1] + y)
        return viewRect.contains(touchPoint.x, touchPoint.y)
    }

    /**
     * Returns how far the content can still scroll: from the top when isSlidingUp is true,
     * otherwise to the bottom. Zero means the content is at that edge, and null views, empty
     * lists, missing adapters and other view types all yield 0.
     */
    private fun getScrollableViewScrollPosition(scrollableView: View?, isSlidingUp: Boolean): Int {
        if (scrollableView == null) return 0 /* if is null then there is no more to scroll so we are at the top position */
        var scrolledY = 0
        when (scrollableView) {
            is ScrollView -> scrolledY = if (isSlidingUp) {
                scrollableView.scrollY
            } else {
                val child = scrollableView.getChildAt(0)
                // The content below the visible window: the child's bottom minus the viewport's
                // bottom in content coordinates.
                child.bottom - (scrollableView.height + scrollableView.scrollY)
            }
            is ListView -> {
                if (scrollableView.childCount > 0) {
                    val child: View?
                    if (isSlidingUp) {
                        child = scrollableView.getChildAt(0)
                        if (scrollableView.adapter == null) return 0
                        // Assumes every row has the height of the first visible row. Example:
                        // first visible position 3, row height 100 and child top -20 give 320.
                        scrolledY = scrollableView.firstVisiblePosition * child.height - child.top
                    } else {
                        child = scrollableView.getChildAt(scrollableView.childCount - 1)
                        if (scrollableView.adapter == null) return 0
                        // Estimates the remaining distance by giving every row after the last
                        // visible one the last child's height.
                        scrolledY = (scrollableView.adapter.count - scrollableView.lastVisiblePosition - 1) * child.height + child.bottom - scrollableView.bottom
                    }
                }
            }
            is RecyclerView -> {
                if (scrollableView.childCount > 0) {
                    val child: View?
                    val layoutManager: RecyclerView.LayoutManager? = scrollableView.layoutManager
                    if (isSlidingUp) {
                        child = scrollableView.getChildAt(0)
                        if (scrollableView.adapter == null) return 0
                        // Uses decorated sizes from the layout manager, so a layout manager must
                        // be set, since the !! fails otherwise.
                        scrolledY = scrollableView.getChildLayoutPosition(child) * layoutManager?.getDecoratedMeasuredHeight(child)!! - layoutManager.getDecoratedTop(child)
                    } else {
                        child = scrollableView.getChildAt(scrollableView.childCount - 1)
                        if (scrollableView.adapter == null) return 0
                        // Multiplies the item count less one by the decorated height of the last
                        // child, then adds that child's decorated bottom and subtracts the view's
                        // bottom.
                        scrolledY =
                                (scrollableView.adapter!!.itemCount - 1) * layoutManager?.getDecoratedMeasuredHeight(child)!! + layoutManager.getDecoratedBottom(child) - scrollableView.bottom
                    }
                }
            }
        }
        return scrolledY
    }

    /**
     * Until this is called, isViewUnder gets null and every vertical move falls through to the
     * superclass.
     */
    fun setScrollableView(scrollableView: View?) {
        this.scrollableView = scrollableView
    }

    override fun onInterceptTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent): Boolean {
        when (event.action) {
            // The initial and previous points both start at the down position.
            MotionEvent.ACTION_DOWN -> {
                prevMotionX = event.x
                prevMotionY = event.y
                initialMotionX = event.x
                initialMotionY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                // Direction comes from the change since the previous event, not since the gesture
                // began.
                val diffX = event.x - prevMotionX
                val diffY = event.y - prevMotionY
                prevMotionX = event.x
                prevMotionY = event.y
                if (abs(diffX) > abs(diffY)) {
                    /* horizontal dragging is left to super */
                    return super.onInterceptTouchEvent(parent, child, event)
                }
                // Only drags that began over the scrollable view get the custom handling.
                if (!isViewUnder(scrollableView, child, initialMotionX.toInt(), initialMotionY.toInt())) {
                    return super.onInterceptTouchEvent(parent, child, event)
                }
                if (diffY > 0F) { /* user is moving down */
                    /* here the user is sliding down */
                    val scrollPosition = getScrollableViewScrollPosition(scrollableView, true)
                    if (scrollPosition > 0) { /* if we are not at the top of the scrollable view then don't intercept so the content scrolls */
                        return false
                    }
                    /* the scrollable view is at the top so if user is dragging down we should drag the modal */
                    return super.onInterceptTouchEvent(parent, child, event)
                } else if (diffY < 0F) { /* user is going up */
                    /* the user is sliding up */
                    if (state != BottomSheetBehavior.STATE_EXPANDED) { /* if bottom sheet isn't fully expanded then we should drag the modal */
                        return super.onInterceptTouchEvent(parent, child, event)
                    }
                    /* the bottom sheet is fully expanded so the scrollable view keeps the motion */
                    val scrollPosition = getScrollableViewScrollPosition(scrollableView, true)
                    // Both branches return false, so an expanded sheet never intercepts an upward
                    // move over the scrollable view, whatever its scroll position.
                    if (scrollPosition > 0) {
                        return false
                    }
                    return false
                }

                /* user not dragging - let super take control */
                return super.onInterceptTouchEvent(parent, child, event)
            }
            // Clears the stored points so the next gesture starts fresh, then lets the superclass
            // finish its own drag handling.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                prevMotionX = -1F
                prevMotionY = -1F
                initialMotionX = -1F
                initialMotionY = -1F
                return super.onInterceptTouchEvent(parent, child, event)
            }
        }
        /* unaccounted for event - let super take control */
        return super.onInterceptTouchEvent(parent, child, event)
    }

    companion object {
        /**
         * Throws IllegalArgumentException through require if the view is not in a
         * CoordinatorLayout or carries another behavior type. Otherwise it returns the behavior
         * typed for View, whatever V is.
         */
        fun <V : View> from(view: V): CustomBottomSheetBehavior<View> {
            val params: ViewGroup.LayoutParams = view.layoutParams
            require(params is CoordinatorLayout.LayoutParams) { "The view is not a child of CoordinatorLayout" }
            val behavior: CoordinatorLayout.Behavior<*>? = params.behavior
            require(behavior is CustomBottomSheetBehavior<*>) { "The view is not associated with BottomSheetBehavior" }
            @Suppress("UNCHECKED_CAST")
            return behavior as CustomBottomSheetBehavior<View>
        }
    }
}
