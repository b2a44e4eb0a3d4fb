/*
 * Moves a view in step with a sibling bottom sheet in a CoordinatorLayout. layoutDependsOn picks
 * the sibling whose behavior is a BottomSheetBehavior. On each sheet move, onDependentViewChanged
 * compares the sheet's y with the y stored in previousY. If the child is hidden or the sheet sits
 * at or below its peek line, the child is parked below the parent. Otherwise the child shifts by
 * four times the sheet's movement.
 */
package vn.tormerel.app.ui.behaviors

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.math.MathUtils

import com.google.android.material.bottomsheet.BottomSheetBehavior

class CollapseImageBehavior<V : View>(context: Context, attrs: AttributeSet) : CoordinatorLayout.Behavior<V>(context, attrs) {
    private var previousY: Int = -1

    override fun layoutDependsOn(parent: CoordinatorLayout, child: V, dependency: View): Boolean {
        return isBottomSheet(dependency)
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: V, dependency: View): Boolean {
        if (child.visibility != View.VISIBLE) {
            previousY = parent.height
            child.y = parent.height.toFloat()
            return false
        }
        val params = dependency.layoutParams as CoordinatorLayout.LayoutParams
        // The cast holds because layoutDependsOn only accepts dependencies with a
        // BottomSheetBehavior.
        val behavior = params.behavior as BottomSheetBehavior<*>
        // Example: a parent of 1000 px and a peek of 200 give yLimit 800, so a sheet top of 800 or
        // more counts as collapsed.
        val yLimit = parent.height - behavior.peekHeight
        if (dependency.top >= yLimit) {
            previousY = dependency.y.toInt()
            child.y = parent.height.toFloat()
            return false
        }
        val dy = dependency.y.toInt() - previousY
        previousY = dependency.y.toInt()
        if (dy == 0) {
            return false
        } else if (dy < 0 && (child.y <= 0 || dependency.y <= child.height)) {
            child.y = 0F
            return true
        } else if (dy > 0 && dependency.y <= child.height) {
            previousY = dependency.top
            return false
        }
        // Example: when the sheet rises 10 px, dy is -10 and the translation drops by 40 px before
        // clamping.
        var transY = child.translationY + dy * 4
        transY = MathUtils.clamp(transY, -child.top.toFloat(), child.top.toFloat())
        // When moving up, if the child's bottom would end above the sheet's top, the translation
        // is raised by that gap so the bottom meets the sheet.
        if (dy < 0 && child.top + transY + child.height < dependency.y) {
            transY -= child.top + transY + child.height - dependency.y
        }
        child.translationY = transY
        return true
    }

    private fun isBottomSheet(view: View): Boolean {
        val params = view.layoutParams
        return if (params is CoordinatorLayout.LayoutParams) {
            params.behavior is BottomSheetBehavior<*>
        } else false
    }
}
